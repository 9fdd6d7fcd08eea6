/*
 * Computes a SHA-256 digest of a string's default-charset bytes and returns it as 64 lowercase hex
 * digits.
 */
package jp.lorsabex.fraud.sdk;

import java.math.BigInteger;
import java.security.MessageDigest;

public class SHA {

    public String getHashValue(String s) throws  Exception {

        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        byte[] digest = messageDigest.digest(s.getBytes());
        return String.format("%064x", new BigInteger(1, digest));
    }

}
