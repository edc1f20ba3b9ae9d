/*
 * Encrypts and decrypts strings with AES in CBC mode. The key is the first 16 bytes of a SHA-256
 * hash of the device's ANDROID_ID, the package name and the given app name, so any instance built
 * from the same inputs on the same device decrypts what another encrypted. Each encrypt draws a
 * fresh random 16-byte IV and returns Base64 of the IV followed by the ciphertext, and decrypt
 * splits that layout apart again.
 */
package jp.co.obbetec.konnect;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the account values kept in the DB, with an AES key made from the device, the package
 * and the app name: the same for the same app on the same device.
 */
class PasswordCipher {

    /**
     * PKCS5 padding always adds one to sixteen bytes, so the ciphertext is a whole number of
     * 16-byte blocks.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SecretKeySpec key;

    PasswordCipher(Context context, String appName) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Slash-separated join of the three parts; string concatenation turns a null ANDROID_ID
        // into the text "null".
        String seed = androidId + "/" + context.getPackageName() + "/" + appName;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            // Only the first 16 of the 32 digest bytes are used, which gives a 128-bit AES key.
            key = new SecretKeySpec(hash, 0, 16, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    String encrypt(String src) {
        if (src == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV on every call means the same text encrypts differently each time, so stored
            // values can't be compared for equality.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] enc = cipher.doFinal(src.getBytes(StandardCharsets.UTF_8));
            // Layout: bytes 0 to 15 are the IV and the rest is ciphertext. For example, a 5-byte
            // text pads to 16 bytes, so out is 32 bytes and the Base64 string is 44 characters.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + enc.length);
            System.arraycopy(enc, 0, out, IV_LENGTH, enc.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    String decrypt(String src) throws IllegalBlockSizeException, BadPaddingException {
        if (src == null) {
            return null;
        }
        byte[] in = Base64.decode(src, Base64.NO_WRAP);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Reads the IV back from the first 16 decoded bytes and deciphers only what follows
            // them.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

}
