/*
 * Hashes a string's UTF-8 bytes with MD5 and joins ByteUtil's hex text for each of the 16 digest
 * bytes, in order.
 */
package com.evdatix.tol;

import com.evdatix.obj.ByteUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {

    /**
     * The MD5 of the text's UTF-8 bytes as 32 lower-case hex digits.
     */
    public static String getMD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(ByteUtil.byteToHexStr(b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // The Java platform must provide MD5, so this unchecked rethrow is not expected to
            // run, and callers need no checked handling.
            throw new IllegalStateException(e);
        }
    }
}
