package com.dalretro.billing.google;

/**
 * Decoder for the standard Base64 encoding, as the billing service's public key and signatures use
 * it. The platform's decoder does the work.
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * Characters outside the Base64 alphabet, whitespace among them, are skipped.
	 * @throws IllegalArgumentException when what remains is cut off or wrongly padded
	 */
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
