package com.dalretro.billing.google;

/**
 * Decoder for the standard Base64 alphabet (RFC 4648: A-Z a-z 0-9 + /, '=' padding), as the
 * billing service's public key and signatures use it. Whitespace is skipped.
 */
public class Base64 {
	private static final String ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	private Base64() {
	}

	/**
	 * @throws IllegalArgumentException for a character outside the alphabet, misplaced padding
	 *         or a length that is not a whole number of 4-character groups
	 */
	public static byte[] decode(String s) {
		byte[] out = new byte[s.length() * 3 / 4];
		int n = 0, bits = 0, count = 0, pad = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				continue;
			}
			if (c == '=') {
				pad++;
			} else {
				int v = ALPHABET.indexOf(c);
				if (v < 0 || pad > 0) {
					throw new IllegalArgumentException("Bad Base64 character at " + i);
				}
				bits = (bits << 6) | v;
			}
			if (pad > 0) {
				bits <<= 6;
			}
			if (++count % 4 == 0) {
				if (pad > 2) {
					throw new IllegalArgumentException("Bad Base64 padding");
				}
				out[n++] = (byte) (bits >> 16);
				if (pad < 2) out[n++] = (byte) (bits >> 8);
				if (pad < 1) out[n++] = (byte) bits;
				bits = 0;
			}
		}
		if (count % 4 != 0) {
			throw new IllegalArgumentException("Bad Base64 length");
		}
		byte[] result = new byte[n];
		System.arraycopy(out, 0, result, 0, n);
		return result;
	}
}
