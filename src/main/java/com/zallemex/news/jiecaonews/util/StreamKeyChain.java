/*
 * Gives the Crypto library a fixed cipher key, read once from the Base64 "key" field of a JSON
 * stream, along with an empty MAC key and a fresh random 12-byte IV on each request. Nothing is
 * generated or saved here. If the stream cannot be read or parsed, the cipher key stays null.
 */
package com.zallemex.news.jiecaonews.util;

import android.util.Base64;

import com.facebook.android.crypto.keychain.SecureRandomFix;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import org.json.JSONObject;

public class StreamKeyChain implements KeyChain {
    private static final SecureRandomFix secureRandomFix = new SecureRandomFix();

    static final String KEY_FIELD_NAME = "key";

    protected byte[] cipherKey;
    private final SecureRandom random = new SecureRandom();

    /**
     * Reads the stream to its end during construction but does not close it, so the caller keeps
     * ownership of the stream.
     */
    public StreamKeyChain(InputStream inputStream) {
        loadKey(inputStream);
    }

    @Override
    public byte[] getCipherKey() throws KeyChainException {
        return cipherKey;
    }

    @Override
    public byte[] getMacKey() throws KeyChainException {
        // Returns a new empty array on every call, because no MAC key is kept.
        return new byte[0];
    }

    @Override
    public byte[] getNewIV() throws KeyChainException {
        secureRandomFix.tryApplyFixes();
        byte iv[] = new byte[12];
        random.nextBytes(iv);
        return iv;
    }

    @Override
    public void destroyKeys() {
        // Once the key is wiped, it cannot be reloaded, because the stream was consumed in the
        // constructor. getCipherKey returns null from then on.
        if (cipherKey != null) {
            Arrays.fill(cipherKey, (byte) 0);
        }
        cipherKey = null;
    }

    private void loadKey(InputStream inputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int nread = 0;
            while ((nread = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, nread);
            }
            String json = new String(out.toByteArray());
            JSONObject obj = new JSONObject(json);

            // obj.get throws when "key" is missing. The catch below handles it, leaving cipherKey
            // null.
            cipherKey = decodeKey((String) obj.get(KEY_FIELD_NAME));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private byte[] decodeKey(String key) {
        return key == null ? null : Base64.decode(key, Base64.DEFAULT);
    }
}
