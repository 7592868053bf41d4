/*
 * Encrypts and decrypts strings with DES in CBC mode and PKCS5 padding, using the fixed key and IV
 * constants, and carries ciphertext as Base64 text; md5 gives a lowercase hex digest. encryptDES
 * and decryptDES are inverses only while both use the same constants and default charset. Cipher
 * failures are rethrown unchecked through sneakyThrow.
 */
package com.quatetia.sdk.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil {
	static final String DES_KEY = "YOUR_KEY";
	/**
	 * DES in CBC mode needs an 8-byte IV, which these eight ASCII digits supply through getBytes;
	 * a different length makes cipher.init throw.
	 */
	static final String DES_IV = "19175027";

	public static String encryptDES(String encryptString) {
		try {
			IvParameterSpec ivSpec = new IvParameterSpec(DES_IV.getBytes());
			SecretKeySpec secretKey = new SecretKeySpec(DES_KEY.getBytes(), "DES");
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
			// getBytes uses the platform default charset, and decryptDES builds its String with
			// the same default, so both ends must run with matching charsets.
			byte[] encryptedData = cipher.doFinal(encryptString.getBytes());
			// Base64.DEFAULT breaks long output into lines; Base64.decode in decryptDES accepts
			// those line breaks.
			return Base64.encodeToString(encryptedData, Base64.DEFAULT);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static String decryptDES(String decryptString) {
		try {
			byte[] encryptedData = Base64.decode(decryptString, Base64.DEFAULT);
			IvParameterSpec ivSpec = new IvParameterSpec(DES_IV.getBytes());
			SecretKeySpec secretKey = new SecretKeySpec(DES_KEY.getBytes(), "DES");
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
			return new String(cipher.doFinal(encryptedData));
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Returns "" for null or empty input. Otherwise each of the 16 digest bytes becomes two hex
	 * digits, giving 32 characters: byte 0x0A is padded to "0a", and 0xFF gives "ff".
	 */
	public static String md5(String data) {
		if (TextUtils.isEmpty(data)) {
			return "";
		}
		String hex = "";
		MessageDigest md5 = null;
		StringBuffer sb = new StringBuffer();
		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.update(data.getBytes());
			byte[] digest = md5.digest();
			for (int i = 0; i < digest.length; i++) {
				// Masking with 0xff turns negative bytes into 0..255 before the padding check.
				if ((digest[i] & 0xff) < 0x10) {
					sb.append("0" + Integer.toHexString((0xFF & digest[i])));
				} else {
					sb.append(Integer.toHexString((0xFF & digest[i])));
				}
			}
			hex = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return hex;
	}

	// Rethrows any exception, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
