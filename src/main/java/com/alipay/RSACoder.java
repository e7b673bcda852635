/*
 * Turns a Base64 public key into an RSA key and encrypts data in one block with PKCS#1 v1.5
 * padding. Callers decode the key and encode the result with the Base64 helpers around
 * encryptByPublicKey.
 */
package com.alipay;

import android.util.Base64;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA helpers for the recharge service's signs: data encrypted with the service's public key
 * (Base64 of an X.509 SubjectPublicKeyInfo), then Base64 for the JSON body.
 */
public class RSACoder {

	public static final String KEY_ALGORITHM = "RSA";

	public static byte[] decryptBASE64(String key) throws Exception {
		return Base64.decode(key, Base64.DEFAULT);
	}

	/** One line, no wrapping: the sign travels inside a JSON string. */
	public static String encryptBASE64(byte[] data) throws Exception {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] encryptByPublicKey(byte[] data, String key) throws Exception {
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decryptBASE64(key));
		Key publicKey = KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(keySpec);
		// A single doFinal takes one block, so the data must fit the key size minus 11 bytes of
		// padding (at most 117 bytes for a 1024-bit key); longer input throws.
		Cipher cipher = Cipher.getInstance(KEY_ALGORITHM + "/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return cipher.doFinal(data);
	}
}
