package IxteNix;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.LoggerFactory;

/**
 * Encrypts the passwords kept in the settings file (AES, a random IV before the cipher text, the
 * whole in Base64), so that they are not stored as plain text.
 */
public class SVTCrypt {

    private static final SecretKeySpec KEY = new SecretKeySpec("IxteNix settings".getBytes(StandardCharsets.UTF_8), "AES");

    /**
     * Returns null when the text can't be encrypted.
     */
    public String Encrypt(String text) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] all = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(all);
        } catch (GeneralSecurityException ex) {
            LoggerFactory.getLogger(SVTCrypt.class).error("Encrypt", ex);
            return null;
        }
    }

    /**
     * Returns "" when the text is not one that Encrypt made.
     */
    public String Decrypt(String text) {
        try {
            byte[] all = Base64.getDecoder().decode(text);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            LoggerFactory.getLogger(SVTCrypt.class).error("Decrypt", ex);
            return "";
        }
    }
}
