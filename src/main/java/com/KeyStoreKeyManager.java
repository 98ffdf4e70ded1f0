/*
 * Makes sure the Android Keystore holds an RSA key pair under the alias "crypto", creating it on
 * demand through a lazily built singleton. KeyStoreRsaCipher loads its keys from the same alias
 * and throws if they are absent, so ensureKeyPair should have returned true before that class is
 * used.
 */
package com;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

public class KeyStoreKeyManager {
    private static KeyStoreKeyManager instance;
    private KeyStoreKeyManager() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized KeyStoreKeyManager getInstance() {
        if (instance == null) {
            instance = new KeyStoreKeyManager();
        }
        return instance;
    }

    /**
     * Returns true if a private-key entry already exists or one was just generated, and false if
     * generation failed. A failure while checking for the entry is logged and treated as no entry,
     * so generation is still attempted.
     */
    public boolean ensureKeyPair(Context context) {
        boolean hasEntry = false;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.getEntry("crypto", null) instanceof KeyStore.PrivateKeyEntry) {
                hasEntry = true;
            }
        } catch (Exception e) {
            DeviceNetworkUtils.logger.error(Log.getStackTraceString(e));
        }
        if (hasEntry) {
            return true;
        }
        // The certificate is valid from now until 100 years later.
        Calendar instance = new GregorianCalendar();
        Calendar instance1 = new GregorianCalendar();
        instance1.add(Calendar.YEAR, 100);
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            // Below API 23 the older KeyPairGeneratorSpec is required. From API 23,
            // KeyGenParameterSpec also sets the encrypt and decrypt purposes and PKCS1 padding,
            // matching the RSA/ECB/PKCS1Padding transformation that KeyStoreRsaCipher uses.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias("crypto")
                        .setSubject(new X500Principal("CN=" + "crypto"))
                        .setSerialNumber(BigInteger.valueOf(1337L))
                        .setStartDate(instance.getTime())
                        .setEndDate(instance1.getTime())
                        .build();
                keyPairGenerator.initialize(spec);
            } else {
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("crypto", KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT);
                builder.setCertificateSubject(new X500Principal("CN=" + "crypto"))
                        .setEncryptionPaddings("PKCS1Padding")
                        .setCertificateSerialNumber(BigInteger.valueOf(1337L))
                        .setCertificateNotBefore(instance.getTime())
                        .setCertificateNotAfter(instance1.getTime());
                KeyGenParameterSpec keyGenParameterSpec = builder.build();
                keyPairGenerator.initialize(keyGenParameterSpec);
            }
            keyPairGenerator.generateKeyPair();
            return true;
        } catch (Exception e) {
            DeviceNetworkUtils.logger.error(Log.getStackTraceString(e));
        }
        return false;
    }
}
