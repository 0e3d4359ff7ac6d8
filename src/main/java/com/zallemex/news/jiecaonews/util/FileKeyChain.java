package com.zallemex.news.jiecaonews.util;

import android.util.Base64;

import com.facebook.android.crypto.keychain.SecureRandomFix;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;
import com.zallemex.news.jiecaonews.JieCaoApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import org.json.JSONObject;

public class FileKeyChain implements KeyChain {
    private static final SecureRandomFix secureRandomFix = new SecureRandomFix();
    static final String CIPHER_KEY_NAME = "cipher_key";
    static final String MAC_KEY_NAME = "mac_key";

    protected boolean hasCipherKey;
    protected byte[] cipherKey;
    protected boolean hasMacKey;
    protected byte[] macKey;

    File keyFile = new File(JieCaoApplication.getContext().getFilesDir(), "jiecao/lollipop.jc");
    private final SecureRandom random = new SecureRandom();
    FileInputStream keyFileStream;

    public FileKeyChain() {
        try {
            keyFileStream = new FileInputStream(keyFile);
            if (keyFileStream != null) {
                loadKeys(keyFileStream);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (keyFileStream != null) {
                try {
                    keyFileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public byte[] getCipherKey() throws KeyChainException {
        if (!hasCipherKey) {
            cipherKey = generateRandomBytes(16);
            hasCipherKey = true;
            saveKeys();
        }

        return cipherKey;
    }

    @Override
    public byte[] getMacKey() throws KeyChainException {
        if (!hasMacKey) {
            macKey = generateRandomBytes(64);
            hasMacKey = true;
            saveKeys();
        }

        return macKey;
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
        hasCipherKey = false;
        hasMacKey = false;

        if (cipherKey != null) {
            Arrays.fill(cipherKey, (byte) 0);
        }
        if (macKey != null) {
            Arrays.fill(macKey, (byte) 0);
        }

        cipherKey = null;
        macKey = null;
    }

    private byte[] generateRandomBytes(int numBytes) throws KeyChainException {
        secureRandomFix.tryApplyFixes();

        byte bytes[] = new byte[numBytes];
        random.nextBytes(bytes);
        return bytes;
    }

    private void loadKeys(InputStream inputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int nread = 0;
            while ((nread = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, nread);
            }
            String json = new String(out.toByteArray());
            JSONObject obj = new JSONObject(json);

            cipherKey = decodeBase64((String) obj.get(CIPHER_KEY_NAME));
            hasCipherKey = cipherKey != null && cipherKey.length > 0;
            macKey = decodeBase64((String) obj.get(MAC_KEY_NAME));
            hasMacKey = macKey != null && macKey.length > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveKeys() {
        JSONObject obj = new JSONObject();
        try {
            if (hasCipherKey) {
                obj.put(CIPHER_KEY_NAME, encodeBase64(cipherKey));
            }
            if (hasMacKey) {
                obj.put(MAC_KEY_NAME, encodeBase64(macKey));
            }

            keyFile.getParentFile().mkdirs();
            FileOutputStream fileOutputStream = new FileOutputStream(keyFile);
            fileOutputStream.write(obj.toString().getBytes());
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private byte[] decodeBase64(String base64) {
        return base64 == null ? null : Base64.decode(base64, Base64.DEFAULT);
    }

    private String encodeBase64(byte[] bytes) {
        return bytes == null ? null : Base64.encodeToString(bytes, Base64.DEFAULT);
    }
}
