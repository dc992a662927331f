package com.mi.umi.controlpoint.data;

/**
 * The signed-in account's profile: user id, nick name and avatar URLs from largest to smallest.
 */
public class Firmware {
    public String userId = null;
    public String nickName = null;
    public String avatarUrl = null;
    public String avatarUrlHd = null;
    public String avatarUrlLarge = null;
    public String avatarUrlMiddle = null;
    public String avatarUrlSmall = null;
    public String avatarUrlTiny = null;
}
