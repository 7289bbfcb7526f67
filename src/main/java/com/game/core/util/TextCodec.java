/*
 * Encodes bytes as Base64 text and decodes it back, with the standard alphabet A–Z, a–z, 0–9, '+'
 * and '/' and '=' padding. The static block fills two tables: ALPHABET maps each 6-bit value to
 * its character for encode, and DECODE_TABLE is its inverse for decode. In DECODE_TABLE, -1 marks
 * any ASCII character outside the alphabet.
 */
package com.game.core.util;

public final class TextCodec {

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private static char[] ALPHABET = new char[64];
	private static byte[] DECODE_TABLE;
	
	private TextCodec() {
	}

	static {
		char c = 0;
		int i = 0;
		for (c = 'A'; c <= 'Z'; c++) {
			ALPHABET[i++] = c;
		}

		for (c = 'a'; c <= 'z'; c++) {
			ALPHABET[i++] = c;
		}

		for (c = '0'; c <= '9'; c++) {
			ALPHABET[i++] = c;
		}

		ALPHABET[i++] = '+';
		ALPHABET[i++] = '/';

		// There are only 128 entries because decode rejects any character above 0x7f before it
		// looks one up, so every lookup stays in range.
		DECODE_TABLE = new byte[128];

		for (i = 0; i < DECODE_TABLE.length; i++) {
			DECODE_TABLE[i] = -1;
		}

		for (i = 0; i < 64; i++) {
			DECODE_TABLE[ALPHABET[i]] = (byte) i;
		}
	}

	
	public static byte[] decode(String s) {

		char[] base64Data = s.toCharArray();

		final int len = base64Data.length;
		if (len % 4 != 0) {
			throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
		}

		// Strip all trailing padding characters
		int endOffset = len;
		while (endOffset > 0 && base64Data[endOffset - 1] == '=') {
			endOffset--;
		}

		// Each 4 characters carry 3 bytes, so a last group of 2 characters gives 1 byte and one of
		// 3 gives 2. For "QQ==", endOffset is 2 and the result holds 1 byte.
		int requiredLength = endOffset * 3 / 4;
		byte[] result = new byte[requiredLength];


		int resultIndex = 0;
		for (int i = 0; i < endOffset;) {
			char b0 = base64Data[i++];
			char b1 = base64Data[i++];
			// Missing characters of a short final group read as 'A', which decodes to 0. The
			// checks against requiredLength below keep their bits from adding bytes.
			char b2 = (i < endOffset) ? base64Data[i++] : 'A';
			char b3 = (i < endOffset) ? base64Data[i++] : 'A';

			if ((b0 > 0x7f) || (b1 > 0x7f) || (b2 > 0x7f) || (b3 > 0x7f)) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}

			byte d0 = DECODE_TABLE[b0];
			byte d1 = DECODE_TABLE[b1];
			byte d2 = DECODE_TABLE[b2];
			byte d3 = DECODE_TABLE[b3];

			if ((d0 < 0) || (d1 < 0) || (d2 < 0) || (d3 < 0)) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}

			result[resultIndex++] = (byte) ((d0 << 2) | (d1 >>> 4));
			if (resultIndex < requiredLength) {
				result[resultIndex++] = (byte) (((d1 & 0x0f) << 4) | (d2 >>> 2));
			}
			if (resultIndex < requiredLength) {
				result[resultIndex++] = (byte) (((d2 & 0x03) << 6) | d3);
			}
		}
		return result;
	}

	public static char[] encode(byte[] val) {
		// This counts the characters that carry data. One input byte gives (4+2)/3 = 2, so its
		// 4-character group ends with two '=' signs.
		final int requiredLength = (val.length * 4 + 2) / 3;
		final char[] dest = new char[((val.length + 2) / 3) * 4];
		final int end = val.length;

		int i = 0;
		int j = 0;
		while (i < end) {
			int byte0 = val[i++] & 0xff;
			int byte1 = (i < end) ? (val[i++] & 0xff) : 0;
			int byte2 = (i < end) ? (val[i++] & 0xff) : 0;

			int char0 = byte0 >>> 2;
			int char1 = ((byte0 & 0x3) << 4) | (byte1 >>> 4);
			int char2 = ((byte1 & 0xf) << 2) | (byte2 >>> 6);
			int char3 = byte2 & 0x3f;

			dest[j++] = ALPHABET[char0];
			dest[j++] = ALPHABET[char1];

			dest[j] = ((j < requiredLength) ? ALPHABET[char2] : '=');
			j++;
			dest[j] = ((j < requiredLength) ? ALPHABET[char3] : '=');
			j++;
		}

		return dest;
	}

}
