/*
 * Turns strings into uppercase hexadecimal digests. sha512 first runs the input through md5 and
 * then hashes that 32-character hex string with SHA-512, so both share md5's handling of null
 * input and errors. toHex converts the digest bytes to text for both.
 */
package de.evnelia;

import java.security.MessageDigest;

public final class Hashes {
    /**
     * Input rejected by FileUtils.isNullOrEmpty returns null. Any digest or encoding failure returns
     * the literal "HASH_ERROR" instead of throwing.
     */
    public static String md5(String input) {
        if (FileUtils.isNullOrEmpty(input)) {
            return null;
        }

        final MessageDigest md;

        try {
            md = MessageDigest.getInstance("MD5");

            md.update(input.getBytes(FileUtils.UTF8));
            return toHex(md.digest());
        }
        catch(Throwable e) {
            Logger.error("FXtoolsCrypt", e);
            return "HASH_ERROR";
        }
    }

    public static String sha512(String input) {
        if (FileUtils.isNullOrEmpty(input))
            return null;
        try {
            // Chaining makes the result depend only on the MD5 digest; if md5 itself fails, the
            // literal HASH_ERROR is what gets hashed.
            input = md5(input);
            final MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(input.getBytes(FileUtils.UTF8));
            return toHex(md.digest());
        } catch (Throwable e) {
            Logger.error("FXtoolsCrypt", e);
            return "HASH_ERROR";
        }
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null)
            return "";
        // Each byte becomes two characters, so an MD5 digest gives 32 characters and a SHA-512
        // digest 128.
        final StringBuilder result = new StringBuilder(bytes.length*2);
        final String digits = "0123456789ABCDEF";
        for (byte b: bytes)
            result.append(digits.charAt((b>>4)&15)).append(digits.charAt(b&15));
        return result.toString();
    }
}
