/*
 * Verifies a SHA1withRSA signature as used for Play purchase data. It decodes the key, checks
 * signedData's bytes against the decoded signature, and answers false on any failure instead of
 * throwing.
 */
package com.examsnet.commonlibrary;

import android.text.TextUtils;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the key of the app's store account.
 */
public class Security {
    /**
     * True when signature is the base64 SHA1withRSA signature of signedData under
     * base64PublicKey (an X.509 RSA public key); false when any of them is empty or doesn't parse.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            // Empty input is rejected before any key work, so it never reaches KeyFactory.
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // getBytes uses the platform default charset, so the text must encode to the same
            // bytes that were signed.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
