/*
 * Helpers for strings.
 */
package it.quariza.treenewsstand.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

	private StringUtils() {
	}

	/**
	 * MD5 of the UTF-8 bytes, as 32 lowercase hex digits. Null gives null.
	 */
	public static String MD5Encode(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// b & 0xff maps the signed byte to 0–255, so byte -1 prints "ff". %02x pads 0x0a
				// to "0a", keeping the result at 32 digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java platforms must support MD5 and UTF-8, so the checked exceptions become
			// unchecked.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
