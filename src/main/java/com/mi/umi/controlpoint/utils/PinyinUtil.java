package com.mi.umi.controlpoint.utils;

import java.nio.charset.Charset;

/**
 * Initial letter of a name for sorting: the upper-case letter itself, or for a common Chinese
 * character the first letter of its pinyin. GB2312 orders its level-1 characters by pinyin, so the
 * character's area/position code falls between the first codes of two initials.
 */
public class PinyinUtil {
	private static final int[] FIRST_CODES = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212,
			3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};
	private static final char[] INITIALS = "ABCDEFGHJKLMNOPQRSTWXYZ".toCharArray();

	public static char toPinyinInitial(char c) {
		if (c < 0x80) {
			return Character.toUpperCase(c);
		}
		byte[] gb = String.valueOf(c).getBytes(Charset.forName("GB2312"));
		if (gb.length == 2) {
			int code = ((gb[0] & 0xff) - 160) * 100 + ((gb[1] & 0xff) - 160);
			for (int i = 0; i < INITIALS.length; i++) {
				if (code >= FIRST_CODES[i] && code < FIRST_CODES[i + 1]) {
					return INITIALS[i];
				}
			}
		}
		return c;
	}
}
