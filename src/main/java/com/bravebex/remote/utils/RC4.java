/*
 * Implements the RC4 stream cipher. The constructor turns the key into a 256-entry permutation
 * once. Each encode call XORs the bytes in place with a keystream drawn from a fresh copy of that
 * permutation, so decode is the same operation as encode.
 */
package com.bravebex.remote.utils;

import java.util.Arrays;

public class RC4 {
    private byte[] sbox;

    public RC4(byte[] key) {
        sbox = new byte[256];
        int i;
        // Keys must be 1 to 256 bytes long; an empty or longer key throws.
        if (key.length < 1 || key.length > 256) {
            throw new IllegalArgumentException("Incorrect key");
        }
        for (i = 0; i < 256; i++) {
            sbox[i] = (byte) i;
        }
        i = 0;
        for (int k = 0; k < 256; k++) {
            // Java bytes are signed, so this sum can be negative; masking with 255 keeps i in
            // 0..255.
            i = ((i + sbox[k]) + key[k % key.length]) & 255;
            byte temp = sbox[k];
            sbox[k] = sbox[i];
            sbox[i] = temp;
        }
    }

    public RC4(String key) {
        this(key.getBytes());
    }

    public void encode(byte[] typedData) {
        byte temp;
        // Copying leaves sbox untouched, so every call starts the same keystream.
        byte[] sbox2 = Arrays.copyOf(sbox, sbox.length);
        int i = 0;
        int j = 0;
        for (int t = 0; t < typedData.length; t++) {
            i = (i + 1) & 255;
            j = (j + sbox2[i]) & 255;
            temp = sbox2[i];
            sbox2[i] = sbox2[j];
            sbox2[j] = temp;
            typedData[t] = (byte) (typedData[t] ^ sbox2[(sbox2[i] + sbox2[j]) & 255]);
        }
    }

    public String encode(String typedData) {
        byte[] bytes = typedData.getBytes();
        encode(bytes);
        return new String(bytes);
    }

    public void decode(byte[] typedData) {
        encode(typedData);
    }

    public String decode(String typedData) {
        byte[] bytes = typedData.getBytes();
        encode(bytes);
        return new String(bytes);
    }
}
