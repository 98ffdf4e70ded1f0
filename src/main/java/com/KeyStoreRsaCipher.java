/*
 * Encrypts text and decrypts bytes with the Keystore RSA pair under alias "crypto", using PKCS#1
 * padding. The keys are loaded on the first call to either method and kept in fields, and each
 * direction builds its Cipher once and reuses it.
 */
package com;

import android.os.Build;

import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;

public class KeyStoreRsaCipher extends CipherBase {
    private Key publicKey, privateKey;
    private Cipher encryptCipher, decryptCipher;

    /**
     * The whole input goes to a single doFinal with no chunking, so it must fit in one RSA block;
     * the same holds for encrypt.
     */
    public byte[] decrypt(byte[] encryptedBytes) throws Exception {
        ensureKeysLoaded();
        if (decryptCipher == null) {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            decryptCipher = cipher;
        }
        return decryptCipher.doFinal(encryptedBytes);
    }

    public byte[] encrypt(String plainText) throws Exception {
        byte[] bytes = plainText.getBytes(Charset.forName("UTF-8"));
        ensureKeysLoaded();
        if (encryptCipher == null) {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            encryptCipher = cipher;
        }
        return encryptCipher.doFinal(bytes);
    }

    /**
     * From API 28 the key and the certificate are read separately; earlier versions read the whole
     * PrivateKeyEntry. A missing alias or load error is printed and rethrown, and the keys stay
     * null, so the next call tries again.
     */
    private void ensureKeysLoaded() throws Exception {
        if (this.privateKey != null && publicKey != null) {
            return;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                this.privateKey = keyStore.getKey("crypto", null);
                this.publicKey = keyStore.getCertificate("crypto").getPublicKey();
            } else {
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("crypto", null);
                this.privateKey = privateKeyEntry.getPrivateKey();
                this.publicKey = privateKeyEntry.getCertificate().getPublicKey();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
