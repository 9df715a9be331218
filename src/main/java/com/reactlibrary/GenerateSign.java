/*
 * Builds a request signature from an API key, a secret and two timestamps, with a fresh random
 * nonce on each call so two calls with equal arguments still differ.
 */
package com.reactlibrary;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The FaceID API signature (sign_version hmac_sha1): the text "a=key&b=expire&c=now&d=random" signed
 * with HMAC-SHA1 under the secret, the digest followed by that text, in Base64.
 */
public class GenerateSign {

    public static String appSign(String apiKey, String secret, long currentTime, long expireTime) {
        // The nonce lies in 0 to Integer.MAX_VALUE - 1 and is never negative, so the text never
        // holds a minus sign.
        int rdm = new SecureRandom().nextInt(Integer.MAX_VALUE);
        String plainText = "a=" + apiKey + "&b=" + expireTime + "&c=" + currentTime + "&d=" + rdm;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
            byte[] digest = mac.doFinal(plainText.getBytes("UTF-8"));
            byte[] text = plainText.getBytes("UTF-8");
            // The output is the 20-byte HMAC-SHA1 digest followed by the plain text, so key, times
            // and nonce stay readable after the first 20 bytes.
            byte[] signBytes = new byte[digest.length + text.length];
            System.arraycopy(digest, 0, signBytes, 0, digest.length);
            System.arraycopy(text, 0, signBytes, digest.length, text.length);
            // NO_WRAP keeps the Base64 output on one line, with no line breaks inside the form
            // field.
            return Base64.encodeToString(signBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("HMAC-SHA1 unavailable", e);
        }
    }
}
