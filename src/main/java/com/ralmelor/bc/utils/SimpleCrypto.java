/*
 * Encrypts and decrypts UTF-8 text with AES and returns the result as Base64 without line breaks.
 * Both directions build the same 128-bit key from the master key through getKey. The newMode flag
 * must match on both sides because the two formats differ: only the CBC output begins with its
 * 16-byte IV.
 */
package com.ralmelor.bc.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short texts with a key derived from a master key string. newMode: CBC with a
 * random IV stored before the cipher text; otherwise ECB.
 */
public class SimpleCrypto {
	public static String encrypt(String masterKey, String clear, boolean newMode) throws Exception {
		byte[] data = clear.getBytes("UTF-8");
		if (!newMode) {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, getKey(masterKey));
			return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
		}
		// A fresh random IV is drawn on each call, so encrypting the same text twice gives
		// different output.
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, getKey(masterKey), new IvParameterSpec(iv));
		byte[] enc = cipher.doFinal(data);
		// The output is laid out as the IV in bytes 0 to 15, followed by the cipher text. For
		// example, a 5-byte text pads to one 16-byte block, giving 32 bytes before Base64.
		byte[] out = Arrays.copyOf(iv, iv.length + enc.length);
		System.arraycopy(enc, 0, out, iv.length, enc.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String masterKey, String encrypted, boolean newMode) throws Exception {
		byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
		byte[] clear;
		if (!newMode) {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, getKey(masterKey));
			clear = cipher.doFinal(data);
		}
		else {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The IV is taken from the first 16 bytes, and only the bytes after it are decrypted.
			// Input shorter than 16 bytes throws.
			cipher.init(Cipher.DECRYPT_MODE, getKey(masterKey), new IvParameterSpec(data, 0, 16));
			clear = cipher.doFinal(data, 16, data.length - 16);
		}
		return new String(clear, "UTF-8");
	}

	private static SecretKeySpec getKey(String masterKey) throws Exception {
		// Only the first 16 bytes of the SHA-256 hash are kept, which gives an AES-128 key.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(masterKey.getBytes("UTF-8"));
		return new SecretKeySpec(hash, 0, 16, "AES");
	}
}
