package de.priraria.authenticator;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Handler class for de- and encryption
 *
 * Works with {@link KeyStore} and a symmetric key with {@link Cipher#DECRYPT_MODE}
 * and {@link Cipher#ENCRYPT_MODE}
 *
 */

class KeyHandler {
    private static final String HASH_ALGORITHM = "SHA-256";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final Object LOCK = new Object();
    private static KeyStore keyStore;
    private static Cipher cipher;
    private static volatile KeyHandler sInstance;
    private static final char IV_SEPARATOR = ']';

    /**
     * Sets up the keyStore and gets an cipher for AES and Padding
     */
    private KeyHandler() {
        try {
            KeyHandler.keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
            KeyHandler.cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return instance with cipher
     */
    public static KeyHandler getInstance() {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new KeyHandler();
                }
            }
        }
        return sInstance;
    }

    /**
     * Creates a symmetric AndroidKeyStoreKey and returns it.
     *
     * @param keyAlias alias for key
     * @return symmetric AndroidKeyStore key .
     */
    private SecretKey createAndroidKeyStoreSymmetricKey(String keyAlias) {
        SecretKey secretKey = null;
        try {
            if (!keyStore.containsAlias(keyAlias)) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
                KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(keyAlias,
                        KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(false)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build();
                generator.init(spec);
                secretKey = generator.generateKey();
            } else {
                secretKey = (SecretKey) keyStore.getKey(keyAlias, null);
            }
        } catch (NoSuchAlgorithmException | NoSuchProviderException | KeyStoreException | InvalidAlgorithmParameterException | UnrecoverableKeyException e) {
            e.printStackTrace();
        }
        return secretKey;
    }

    /**
     * @param keyAlias alias of key
     * @return creates a symmetric AndroidKeyStore key and returns the SecretKey.
     */
    SecretKey getAndroidKeyStoreSymmetricKey(String keyAlias) {
        return createAndroidKeyStoreSymmetricKey(keyAlias);
    }

    /**
     * Removes the key entry with the given alias from the Android Keystore.
     *
     * @param keyAlias alias of key
     */
    void removeAndroidKeyStoreKey(String keyAlias) {
        try {
            keyStore.deleteEntry(keyAlias);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param keyName alias of the key for the cipher
     * @return true if the key init successes. Otherwise false
     */
    boolean initCipher(String keyName) {
        try {
            keyStore.load(null);
            SecretKey key = getAndroidKeyStoreSymmetricKey(keyName);
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (IOException | CertificateException | NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Default Android Keystore initCipher
     */
    private void defaultInitCipherEncryption(Key key) throws InvalidKeyException {
        cipher.init(Cipher.ENCRYPT_MODE, key);
    }

    /**
     * Default Android Keystore initCipher
     */
    private void defaultInitCipherDecryption(Key key, byte[] iv) throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
    }

    /**
     * @param data for encryption
     * @param key for encryption
     * @return encrypted string with IV
     */
    String encryptString(String data, Key key) {
        String result;
        byte[] encrypted;
        try {
            defaultInitCipherEncryption(key);
            result = "";
            result += Base64.encodeToString(cipher.getIV(),
                    Base64.DEFAULT);
            result += IV_SEPARATOR;
            encrypted = cipher.doFinal(data.getBytes());
            result += Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (BadPaddingException | IllegalBlockSizeException | InvalidKeyException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * @param data IV and encrypted data, separated by {@link #IV_SEPARATOR}
     * @param key for decryption
     * @return decrypted string
     */
    String decryptString(String data, Key key) {
        String result;
        byte[] encrypted;
        try {
            int idx = data.indexOf(IV_SEPARATOR);
            if (idx < 0) {
                return "";
            }
            String ivString = data.substring(0, idx);
            String encryptedString = data.substring(idx);
            defaultInitCipherDecryption(key, Base64.decode(ivString,
                    Base64.DEFAULT));
            encrypted = Base64.decode(encryptedString, Base64.DEFAULT);
            encrypted = cipher.doFinal(encrypted);
            result = new String(encrypted);
        } catch (BadPaddingException | IllegalBlockSizeException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return "";
        }
        return result;
    }

    /**
     * @param string for hashing
     * @return hashed string
     */
    static String hashString(String string) {
        String result;
        try {
            MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
            byte[] hash = digest.digest(string.getBytes());
            result = new String(hash, StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return string;
        }
        return result;
    }

    Cipher getCipher() {
        if (cipher != null) {
            return cipher;
        } else {
            return getInstance().cipher;
        }
    }
}
