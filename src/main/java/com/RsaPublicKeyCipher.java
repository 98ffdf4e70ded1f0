/*
 * Encrypts UTF-8 text with an RSA public key supplied as Base64 X.509 bytes, using PKCS#1 padding.
 */
package com;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaPublicKeyCipher extends CipherBase {
    private final byte[] publicKeyBytes;
    private Cipher cipher;

    /**
     * Base64 is decoded here, so bad Base64 fails at construction, while a malformed key fails
     * only on the first encrypt.
     */
    public RsaPublicKeyCipher(String encoded) {
        publicKeyBytes = Base64.decode(encoded, Base64.NO_WRAP);
    }

    public byte[] encrypt(String plainText) throws Exception {
        byte[] input = plainText.getBytes(Charset.forName("UTF-8"));
        // The Cipher is built once and kept; if building it throws, the field stays null and the
        // next call tries again.
        if (cipher != null) {
            return cipher.doFinal(input);
        }
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        this.cipher = cipher;
        return cipher.doFinal(input);
    }
}
