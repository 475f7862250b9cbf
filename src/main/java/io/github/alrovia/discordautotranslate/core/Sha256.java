/*
 * Computes the lowercase hex SHA-256 of two UTF-8 strings joined by one zero byte. The separator
 * keeps ("ab","c") and ("a","bc") from producing the same digest. Null arguments fail when
 * getBytes is called.
 */
package io.github.alrovia.discordautotranslate.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-256 hashing using the Java runtime's standard implementation. */
final class Sha256 {
    private Sha256() {}

    /** SHA-256 of {@code first + '\0' + second}, hex-encoded. */
    static String digestHex(final String first, final String second) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(first.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(second.getBytes(StandardCharsets.UTF_8));
            byte[] hash = digest.digest();
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte value : hash) {
                // Each byte is split into its high and low nibble, and & 0xF removes
                // sign-extension bits from negative bytes. So 0xAB gives "ab", every byte gives
                // exactly two digits, and the result is 64 characters.
                hex.append(Character.forDigit(value >> 4 & 0xF, 16));
                hex.append(Character.forDigit(value & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this path is treated as an illegal
            // runtime state instead of a checked failure.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }
}
