package ralrano.core.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds one static helper that turns a passphrase and a text into an AES ciphertext string.
 */
public class EncryptUtil {

    /**
     * AES/ECB/PKCS5Padding of text; the AES key is MD5(key), 16 bytes.
     * Returns Base64 without line breaks.
     */
    public static String buildECBString(String key, String text) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5, "AES"));
            // PKCS5 padding always adds bytes: 5 bytes of text give one 16-byte block (24 Base64
            // characters), and 16 bytes give two (44).
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Checked algorithm errors become an unchecked exception, so callers need no try
            // block.
            throw new IllegalStateException(e);
        }
    }
}
