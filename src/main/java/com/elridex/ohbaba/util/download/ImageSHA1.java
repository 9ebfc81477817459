package com.elridex.ohbaba.util.download;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digest of downloaded image bytes.
 */
public class ImageSHA1 {

	/**
	 * Lower-case hex SHA-1 of the bytes, null for no bytes.
	 */
	public String getDigestOfString(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}
}
