/*
 * Turns a password into a salted digest and checks a candidate password against a stored digest,
 * using the instance's algorithm and SID.
 */
package palio.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import palio.Instance;

/** Hasła użytkowników: skrót algorytmem instancji (&lt;secure algorithm&gt;, domyślnie SHA-1) z solą &lt;secure sid&gt;. */
public final class Passwords {

    public static byte[] maskPassword(final String password, final Instance instance) {
        try {
            final MessageDigest digest = MessageDigest.getInstance(instance.getAlgorithm() != null
                    ? instance.getAlgorithm() : "SHA-1");
            // With a null SID the digest covers only the password bytes; otherwise the SID's UTF-8
            // bytes go in first as a salt.
            if (instance.getSID() != null) {
                digest.update(instance.getSID().getBytes(StandardCharsets.UTF_8));
            }
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static boolean testPassword(final byte[] masked, final String password, final Instance instance) {
        // A null stored digest or a null password gives false before any hashing; otherwise the
        // candidate is masked the same way and compared with MessageDigest.isEqual.
        return masked != null && password != null && MessageDigest.isEqual(masked, maskPassword(password, instance));
    }
}
