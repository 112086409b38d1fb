/*
 * Encrypts a byte array under a string key and returns Base64 text. The one method keeps no state,
 * so a new instance serves as well as a kept one.
 */
package com.tencent.qpaint.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密反馈页面的账号数据。The feedback server's own scheme is not known here, so this uses a
 * standard JDK cipher: AES/ECB/PKCS5Padding with a 128-bit key that is the MD5 digest of the
 * key string's UTF-8 bytes (so a key of any length fits). The result is the cipher text in
 * Base64 without line breaks.
 */
public class Crypto {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public String encrypt(byte[] data, String key) {
		try {
			// MD5 always yields 16 bytes, whatever the key string's length.
			byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
			// PKCS5 padding fills the input to the next 16-byte block: 10 bytes give 16 bytes of
			// cipher text, or 24 Base64 characters; 16 bytes give 32, or 44 characters.
			return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// AES/ECB/PKCS5Padding and MD5 are on every Java platform.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support.
			throw new IllegalStateException(e);
		}
	}
}
