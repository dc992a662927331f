package com.mi.umi.controlpoint.utils.charset;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Guesses the charset of a text (lyrics files): a byte order mark decides, else text that decodes
 * as valid UTF-8 is UTF-8, else it is taken as GBK. detect() returns an index into charsetNames.
 */
public class CharsetDetector {
	public static String[] charsetNames = {"UTF-8", "UTF-16LE", "UTF-16BE", "GBK"};

	public int detect(byte[] bytes) {
		if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xFE) {
			return 1;
		}
		if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xFE && (bytes[1] & 0xff) == 0xFF) {
			return 2;
		}
		try {
			Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
			return 0;
		} catch (CharacterCodingException e) {
			return 3;
		}
	}
}
