/*
 * Encrypts a string with an RSA public key and returns the ciphertext as Base64. The key is parsed
 * from X.509-encoded bytes in a raw resource on first use and then cached in a static field, so
 * later calls reuse it.
 */
package com.bribetor.android.core.security;

import android.content.Context;
import android.util.Base64;

import com.bribetor.android.core.R;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSA {
    private static PublicKey key;

    public static String encryptBytesBase64(Context context, String data) throws Exception {
        if (key == null) {
            key = getKey(context, R.raw.public_key);
        }

        Cipher c = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding");
        c.init(Cipher.ENCRYPT_MODE, key);

        // getBytes uses the platform default charset, and Base64.DEFAULT inserts line breaks into
        // the encoded output.
        return Base64.encodeToString(c.doFinal(data.getBytes()), Base64.DEFAULT);
    }

    public static PublicKey getKey(Context context, int resId) throws Exception {
        InputStream keyStream = context.getResources().openRawResource(resId);

        // The buffer is sized from available(), and a single read is used to fill it.
        byte[] keyBytes = new byte[keyStream.available()];
        keyStream.read(keyBytes);
        keyStream.close();

        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(keyBytes);

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(publicKeySpec);
    }
}
