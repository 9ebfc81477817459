package com.elridex.ohbaba.util;

import android.util.Base64;

/**
 * Base64 for uploading pictures.
 */
public class Base64Coder {

	/**
	 * Base64 of the bytes in lines of 76 characters, each ended by "\n".
	 */
	public static String encodeLines(byte[] in) {
		return Base64.encodeToString(in, Base64.DEFAULT);
	}
}
