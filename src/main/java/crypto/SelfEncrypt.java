/*
 * Encrypts request bodies with a key derived from a string that init can extend with the app key
 * and secret. encrypt hashes the current key material on every call, so init has to run before
 * encrypt to change the key. Each output is a fresh random 16-byte IV followed by the CBC cipher
 * text.
 */
package crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The body cipher: AES-128-CBC with a random IV sent before the cipher text. The AES key is the
 * first 16 bytes of the SHA-256 of the key, mixed with the app key and secret once init runs.
 */
public class SelfEncrypt {
    private String keyMaterial;

    public SelfEncrypt(String key) {
        // String.valueOf turns a null key into the text "null" instead of failing.
        keyMaterial = String.valueOf(key);
    }

    public SelfEncrypt() {
        this(SelfEncryptConfig.key);
    }

    public void init(String appKey, String appSecret) {
        // Each call appends again, so calling init twice gives a different key than calling it
        // once.
        keyMaterial = keyMaterial + "|" + appKey + "|" + appSecret;
    }

    public byte[] encrypt(byte[] plain) {
        try {
            // SHA-256 gives 32 bytes; keeping the first 16 yields an AES-128 key.
            byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest(keyMaterial.getBytes(StandardCharsets.UTF_8)), 16);
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain);
            // The output is 16 bytes longer than the padded body; for example, a 20-byte input
            // pads to 32 bytes, which gives 48 bytes in all.
            byte[] out = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return out;
        } catch (GeneralSecurityException e) {
            // Missing algorithms or bad keys come out as an unchecked exception, so callers need
            // no checked handling.
            throw new IllegalStateException(e);
        }
    }
}
