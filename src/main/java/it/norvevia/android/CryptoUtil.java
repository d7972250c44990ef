/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a key derived from
 * a fixed passphrase and a fixed IV, and carries ciphertext as Base64 text. Both directions build
 * the key and IV the same way, so decrypt reverses what encrypt produced. Any failure is printed
 * and returns null rather than throwing.
 */
package it.norvevia.android;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    private final static String KEY = "norvevia";

    private final static String IV = "BGXdPbhQYJCnKWng";

    private CryptoUtil() {
    }

    public final static String encrypt(String plainText) {
        String cipherText = null;

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, createKey(), createIV());

            // getBytes() uses the default charset, as does the new String in decrypt, so both
            // sides must run with the same default.
            cipherText = Base64.encodeToString(cipher.doFinal(plainText.getBytes()), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cipherText;
    }

    public final static String decrypt(String cipherText) {
        String plainText = null;

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, createKey(), createIV());

            plainText = new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return plainText;
    }

    private static AlgorithmParameterSpec createIV() {
        IvParameterSpec params = null;

        try {
            // The IV's UTF-8 bytes must number 16, AES's block size, or cipher init fails.
            params = new IvParameterSpec(IV.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return params;
    }

    private static Key createKey() {
        SecretKeySpec key = null;

        try {
            // The AES key is the SHA-256 digest of the passphrase
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            byte[] encoded = digester.digest(KEY.getBytes("UTF-8"));
            // A SHA-256 digest is 32 bytes, giving a 256-bit AES key.
            key = new SecretKeySpec(encoded, "AES");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return key;
    }
}
