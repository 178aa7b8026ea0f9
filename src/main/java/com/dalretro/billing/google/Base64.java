package com.dalretro.billing.google;

/**
 * Decoder for the standard Base64 encoding, as the billing service's public key and signatures use
 * it. The platform's decoder does the work.
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * @throws IllegalArgumentException for text that is not Base64
	 */
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
