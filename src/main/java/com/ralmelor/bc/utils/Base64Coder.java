/*
 * Encodes bytes as a single line of Base64 with no line breaks and returns it as a char array.
 */
package com.ralmelor.bc.utils;

import android.util.Base64;

/**
 * Base64 helper on android.util.Base64 (used for the HTTP Basic credentials).
 */
public class Base64Coder {
	public static char[] encode(byte[] in) {
		return Base64.encodeToString(in, Base64.NO_WRAP).toCharArray();
	}
}
