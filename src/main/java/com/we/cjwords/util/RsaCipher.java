/*
 * Builds an RSA public key from X.509 bytes on every call and encrypts with PKCS#1 v1.5 padding,
 * so the data must fit one block: at most the key's byte length minus 11.
 */
package com.we.cjwords.util;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption with a public key given in its X.509 encoding.
 */
public class RsaCipher {
    public static byte[] encrypt(byte[] data, byte[] x509PublicKey) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(x509PublicKey));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }
}
