package com.beldavel.LLStoreManager.util;

import android.util.Base64;

import com.beldavel.LLActivity.util.LLCustomDebug;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Security-related methods. 
 *
 */
public class LLSecurity
{
    private static final String TAG = "LLSecurity";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Verifies that the data was signed with the given signature.
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     * @return true if the signature is valid.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
    {
        // Null or empty inputs are reported as a failed verification instead of reaching the
        // Base64 and crypto calls.
        if (base64PublicKey == null || signedData == null || signature == null ||
                base64PublicKey.isEmpty() || signedData.isEmpty() || signature.isEmpty())
        {
            LLCustomDebug.logDebug(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        return verify(base64PublicKey, signedData, signature);
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws InvalidKeySpecException if encodedPublicKey is invalid
     */
    private static PublicKey generatePublicKey(String encodedPublicKey) throws NoSuchAlgorithmException,
            InvalidKeySpecException
    {
        byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
        // The decoded bytes must be an X.509-encoded RSA public key. Any other content raises
        // InvalidKeySpecException.
        return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
    }

    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data.
     *
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     */
    private static boolean verify(String base64PublicKey, String signedData, String signature)
    {
        byte[] decodedSignature;

        try
        {
            // The signature is decoded in its own try so malformed Base64 returns false rather
            // than throwing.
            decodedSignature = Base64.decode(signature, Base64.DEFAULT);
        }
        catch (IllegalArgumentException e)
        {
            LLCustomDebug.logDebug(TAG, "Base64 decoding failed.");
            return false;
        }

        try
        {
            Signature signatureAlg = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlg.initVerify(generatePublicKey(base64PublicKey));
            // The bytes must match exactly what was signed. Any change to the string, including
            // whitespace, makes verify fail. getBytes() uses the platform default charset.
            signatureAlg.update(signedData.getBytes());

            if (!signatureAlg.verify(decodedSignature))
            {
                LLCustomDebug.logDebug(TAG, "Signature verification failed.");
                return false;
            }

            // true is returned only on this path, after verify succeeds. Each checked crypto
            // exception below is logged and falls through to false.
            return true;
        }
        catch (NoSuchAlgorithmException e)
        {
            LLCustomDebug.logDebug(TAG, "NoSuchAlgorithmException.");
        }
        catch (InvalidKeyException | InvalidKeySpecException e)
        {
            LLCustomDebug.logDebug(TAG, "Invalid key specification.");
        }
        catch (SignatureException e)
        {
            LLCustomDebug.logDebug(TAG, "Signature exception.");
        }
        return false;
    }
}
