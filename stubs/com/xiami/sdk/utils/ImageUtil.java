// Replacement for the Xiami SDK image helper, which no package registry serves. Written from the
// calls in XiaMiProvider: it turns a cover URL into the URL of the same cover at a given size.
package com.xiami.sdk.utils;

public class ImageUtil {
    /** The cover at size x size pixels: any size suffix ("@...") is replaced by "@{size}w_{size}h". */
    public static String transferImgUrl(String url, int size) {
        if (url == null) {
            return null;
        }
        int at = url.lastIndexOf('@');
        int slash = url.lastIndexOf('/');
        String base = at > slash ? url.substring(0, at) : url;
        return base + "@" + size + "w_" + size + "h";
    }
}
