/*
 * Computes SHA-512 over a string's UTF-8 bytes and renders digests as uppercase hex.
 */
package de.evnelia;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class HashUtil {

    public static String sha512Hex(String input) {
        // Null or empty input gives null, while any failure during hashing gives an empty string.
        if (input == null || input.isEmpty())
            return null;
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.update(input.getBytes(Charset.forName("UTF-8")));
            return toHex(digest.digest());
        } catch (final Throwable e) {
            return "";
        }
    }

    public static String toHex(byte[] data)
    {
        if( data == null ) return "";
        final StringBuilder result = new StringBuilder( 2 * data.length );
        // The mask undoes sign extension, so byte -1 yields F and F, giving FF.
        for (byte b : data)
            result.append( DIGITS.charAt( (b >> 4) & 0x0f ) ).append( DIGITS.charAt( b & 0x0f ) );
        return result.toString();
    }

    private static final String DIGITS = "0123456789ABCDEF";
}
