/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 16-byte digest as 32 lowercase hex
 * characters.
 */
package zykj.com.translate.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5签名（百度翻译要求32位小写十六进制，按UTF-8计算）
 */
public class MD5Code {

    public static String MD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // The & 0xff turns the signed byte into 0..255 so %02x prints exactly two digits:
                // byte -1 becomes "ff", not "ffffffff", and 10 becomes "0a".
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this is not expected; it is rethrown
            // unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
