/*
 * Encrypts and decrypts strings with AES, taking the key as a hex string and carrying ciphertext
 * as uppercase hex. The two private helpers convert between bytes and hex, so decrypt accepts what
 * encrypt returned when it is given the same key.
 */
package com.quasania;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

	public String encrypt(String data,String keyString) throws GeneralSecurityException {
		Key key = new SecretKeySpec(hexStringToByteArray(keyString), "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, key, cipher.getParameters());
        byte[] encVal = cipher.doFinal(data.getBytes());
        return byteArrayToHexString(encVal);
	}

	public String decrypt(String encrypted,String keyString) throws GeneralSecurityException {
		Key key = new SecretKeySpec(hexStringToByteArray(keyString), "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] encVal = cipher.doFinal(hexStringToByteArray(encrypted));
        return new String(encVal);
	}

	private static String byteArrayToHexString(byte[] b) {
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
	     // Masking with 0xff turns a negative byte such as -1 into 255, which gives "ff" instead
	     // of a sign-extended value. Values below 16 get a leading zero, so 10 becomes "0A".
	     int v = b[i] & 0xff;
	     if (v < 16) {
	       sb.append('0');
	     }
	     sb.append(Integer.toHexString(v));
	  }
	     return sb.toString().toUpperCase();
		}

	private static byte[] hexStringToByteArray(String s) {
		// Integer division halves the length, so an odd trailing character is ignored: "ABC"
		// yields the single byte 0xAB.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int index = i * 2;
			int v = Integer.parseInt(s.substring(index, index + 2), 16);
			b[i] = (byte) v;
		}
		return b;
	}
}
