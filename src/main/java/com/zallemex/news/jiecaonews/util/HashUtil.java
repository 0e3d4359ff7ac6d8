/*
 * Turns any text into a fixed-length MD5 hex string.
 */
package com.zallemex.news.jiecaonews.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

    /**
     * Lower-case hex MD5 of the UTF-8 text, usable as a file name.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps negative bytes positive, and %02x pads to two digits, so
                // byte -1 becomes "ff" and 5 becomes "05". The result is always 32 characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // MD5 and UTF-8 are standard on the platform, so these are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
