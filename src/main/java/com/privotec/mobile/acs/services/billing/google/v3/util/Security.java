package com.privotec.mobile.acs.services.billing.google.v3.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that the store signed a purchase, with the app's public key from the store's console.
 */
public class Security {
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Missing input, or an empty signature, fails without any attempt to verify.
        if (base64PublicKey == null || signedData == null || signature == null || signature.isEmpty()) {
            return false;
        }
        try {
            // The key is the Base64 of an X.509 SubjectPublicKeyInfo.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // Verified over the UTF-8 bytes of the JSON exactly as the store sent it; any
            // reformatting makes it fail.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Every error, including bad Base64 or a bad key, reads as not verified.
            return false;
        }
    }
}
