package com.bw.classes;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES and RSA helpers for the data the app sends.
 */
public class SimpleCrypto {

    private static final String HEX = "0123456789ABCDEF";

    private static final SecureRandom sRandom = new SecureRandom();

    public static byte[] generateSalt(int length) {
        byte[] salt = new byte[length];
        sRandom.nextBytes(salt);
        return salt;
    }

    public static byte[] generateIv(int length) {
        return generateSalt(length);
    }

    /** A random AES key of the given size in bits, its generator seeded with the salt. */
    public static byte[] getRawKey(int bits, byte[] salt) throws Exception {
        SecureRandom random = new SecureRandom();
        random.setSeed(salt);
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(bits, random);
        return generator.generateKey().getEncoded();
    }

    /** Encrypts with the RSA public key built from the unsigned big-endian exponent and modulus. */
    public static byte[] RSAEncryptData(byte[] data, byte[] exponent, byte[] modulus) throws Exception {
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, exponent));
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(spec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /** AES/CBC with PKCS7 padding, the same cipher as the trip upload. */
    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    public static String toHex(byte[] buffer) {
        StringBuilder result = new StringBuilder(2 * buffer.length);
        for (byte b : buffer) {
            result.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
        }
        return result.toString();
    }
}
