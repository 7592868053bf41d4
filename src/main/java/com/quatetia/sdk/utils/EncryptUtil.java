package com.quatetia.sdk.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil {
	static final String key = "YOUR_KEY";
	static final String iv = "19175027";

	public static String encryptDES(String encryptString) {
		try {
			IvParameterSpec zeroIv = new IvParameterSpec(iv.getBytes());
			SecretKeySpec key2 = new SecretKeySpec(key.getBytes(), "DES");
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key2, zeroIv);
			byte[] encryptedData = cipher.doFinal(encryptString.getBytes());
			return Base64.encodeToString(encryptedData, Base64.DEFAULT);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static String decryptDES(String decryptString) {
		try {
			byte[] byteMi = Base64.decode(decryptString, Base64.DEFAULT);
			IvParameterSpec zeroIv = new IvParameterSpec(iv.getBytes());
			SecretKeySpec key2 = new SecretKeySpec(key.getBytes(), "DES");
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key2, zeroIv);
			return new String(cipher.doFinal(byteMi));
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public static String md5(String data) {
		if (TextUtils.isEmpty(data)) {
			return "";
		}
		String mString = "";
		MessageDigest md5 = null;
		StringBuffer sb = new StringBuffer();
		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.update(data.getBytes());
			byte[] m = md5.digest();
			for (int i = 0; i < m.length; i++) {
				if ((m[i] & 0xff) < 0x10) {
					sb.append("0" + Integer.toHexString((0xFF & m[i])));
				} else {
					sb.append(Integer.toHexString((0xFF & m[i])));
				}
			}
			mString = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return mString;
	}

	// Rethrows any exception, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
