// Stand-in for Facebook Conceal: AES-GCM on javax.crypto with the key chain's key and IV, the
// entity name as associated data. Output: IV length byte, IV, ciphertext with tag.
package com.facebook.crypto;

import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    private final KeyChain keyChain;

    public Crypto(KeyChain keyChain, SystemNativeCryptoLibrary library) {
        this.keyChain = keyChain;
    }

    /**
     * This is always true, whatever the native library, whereas Conceal reports whether its native
     * code loaded.
     */
    public boolean isAvailable() {
        return true;
    }

    public byte[] encrypt(byte[] plain, Entity entity) throws KeyChainException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        OutputStream out = getCipherOutputStream(bytes, entity);
        out.write(plain);
        out.close();
        return bytes.toByteArray();
    }

    public byte[] decrypt(byte[] data, Entity entity) throws KeyChainException, IOException {
        InputStream in = getCipherInputStream(new ByteArrayInputStream(data), entity);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    public OutputStream getCipherOutputStream(OutputStream out, Entity entity) throws KeyChainException, IOException {
        byte[] iv = keyChain.getNewIV();
        // The header here is one IV-length byte followed by the IV, unlike Conceal's version and
        // cipher-id header bytes, so data written by either one cannot be read by the other.
        out.write(iv.length);
        out.write(iv);
        return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, iv, entity));
    }

    public InputStream getCipherInputStream(InputStream in, Entity entity) throws KeyChainException, IOException {
        int length = in.read();
        if (length <= 0) {
            throw new IOException("no IV");
        }
        byte[] iv = new byte[length];
        new DataInputStream(in).readFully(iv);
        return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, iv, entity));
    }

    private Cipher cipher(int mode, byte[] iv, Entity entity) throws KeyChainException, IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(keyChain.getCipherKey(), "AES"), new GCMParameterSpec(128, iv));
            cipher.updateAAD(entity.getBytes());
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
