/*
 * Turns a string into its MD5 digest written as hex. The only shared state is a constant table of
 * lower-case digits.
 */
package com.tencent.qpaint.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5摘要工具
 */
public class Md5Util {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * The MD5 digest of the string's UTF-8 bytes as 32 lower-case hex digits, e.g. md5("") gives
	 * "d41d8cd98f00b204e9800998ecf8427e".
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// MD5 always yields 16 bytes, so the builder is sized for exactly 32 characters.
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// High nibble first, then low. The & 0x0f drops the sign extension, so byte 0xAB
				// (-85) gives 'a' and then 'b'.
				sb.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5 and UTF-8.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			// Both checked exceptions are wrapped as unchecked, so callers need no try block; a
			// null text still fails earlier, in getBytes.
			throw new IllegalStateException(e);
		}
	}
}
