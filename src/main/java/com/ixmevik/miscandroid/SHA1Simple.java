/*
 * Hashes the UTF-8 bytes of a string with SHA-1 and spells the 20-byte digest out as hex; the
 * class only has this static method.
 */
package com.ixmevik.miscandroid;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 of a text as 40 lower-case hex digits.
 */
public class SHA1Simple {

	private SHA1Simple() {
	}

	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {

		MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
		byte[] hash = messageDigest.digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : hash) {
			// Masking keeps negative bytes two digits wide.
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}
}
