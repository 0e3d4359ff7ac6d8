/*
 * Encrypts and decrypts strings, files and streams with a lazily created Crypto, whose key
 * StreamKeyChain reads from the bundled asset lollipop.jc. Each method first calls initCrypto,
 * then passes an Entity built from the caller's key or file id. Decryption needs that same value,
 * or it fails. Encrypted strings are Base64 text. On failure the string methods return their input
 * unchanged, while decryptStream returns null.
 */
package com.zallemex.news.jiecaonews.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;
import com.zallemex.news.jiecaonews.JieCaoApplication;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CryptoUtils {
    /**
     * Shared by every method and created on first use. It stays null if the key asset cannot be
     * opened; each later call then fails inside its own try block and takes its fallback path.
     */
    private static Crypto crypto;

    private static void initCrypto() {
        // Builds a new Crypto when there is none yet or when isAvailable reports false. An
        // unavailable instance is therefore replaced on every call until one becomes available.
        if (crypto == null || !crypto.isAvailable()) {
            Context context = JieCaoApplication.getAppContext();
            try {
                crypto = new Crypto(new StreamKeyChain(context.getAssets().open("lollipop.jc")),
                        new SystemNativeCryptoLibrary());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String encryptString(String string, String key) {
        String encryptedString = null;
        // Null and empty input both return null rather than the input, because encryptedString
        // takes the input's value only inside this branch.
        if (string != null && !TextUtils.isEmpty(string)) {
            // 加密失败时返回原字符串
            encryptedString = string;
            initCrypto();
            try {
                // Both getBytes here and new String in decryptString use the platform default
                // charset. Text therefore round-trips only when both sides run with the same
                // default.
                byte[] data = crypto.encrypt(string.getBytes(), new Entity(key));
                encryptedString = Base64.encodeToString(data, Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return encryptedString;
    }

    public static void encryptToFile(String plain, File file, String fileId) {
        initCrypto();
        if (file != null) {
            OutputStream out = null;
            try {
                // Replaces the file's contents. The ciphertext is complete only once out is
                // closed, which the finally block does even after a failed write, so a failure can
                // leave a short or empty file behind.
                out = crypto.getCipherOutputStream(
                        new BufferedOutputStream(new FileOutputStream(file)), new Entity(fileId));
                out.write(plain.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static String decryptString(String string, String key) {
        String decryptedString = null;
        if (string != null && !TextUtils.isEmpty(string)) {
            // 解密失败时返回原字符串
            decryptedString = string;
            initCrypto();
            try {
                // Expects Base64 text as produced by encryptString. Anything else fails either
                // here or in decrypt, and the original string is returned.
                byte[] data = Base64.decode(string.getBytes(), Base64.DEFAULT);
                decryptedString = new String(crypto.decrypt(data, new Entity(key)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return decryptedString;
    }

    public static byte[] decryptStream(InputStream inputStream, String key) {
        byte[] decryptedBytes = null;
        initCrypto();
        if (inputStream != null) {
            InputStream in = null;
            ByteArrayOutputStream out = null;
            try {
                out = new ByteArrayOutputStream();
                in = crypto.getCipherInputStream(inputStream, new Entity(key));
                // Copies the plaintext in 1 KB chunks into memory, so the whole result ends up in
                // one array. Any exception along the way discards it, and the method returns null.
                byte[] buffer = new byte[1024];
                int n = 0;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                decryptedBytes = out.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return decryptedBytes;
    }
}
