/*
 * Produces lowercase hex digests of strings and streams, a salted two-round signature for tagging
 * and checking strings, and RSA decryption of Base64 text. String hashing and signing share
 * createDigest and bytesToHex, while file hashing opens a stream and hands it to the stream
 * overload, which always uses MD5. sign puts a signature and a semicolon in front of the value,
 * and unsign later splits them off and recomputes the signature to check it.
 */
package com.obrera.library.services;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class Crypt {
    public static final String ALGORITHM_MD5="MD5";
    public static final String ALGORITHM_SHA1="SHA1";
    /**
     * Shared read buffer for every stream hash; hash(InputStream) locks on it so that concurrent
     * callers take turns instead of writing into the same chunk.
     */
    private final static byte[] buffer = new byte[4096];

    public static String hash(String value, String algorithm) {
        MessageDigest digest = createDigest(algorithm);
        // getBytes uses the platform default charset, so the digest of non-ASCII text depends on
        // that charset.
        digest.update(value.getBytes());
        return bytesToHex(digest.digest());
    }

    private static MessageDigest createDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name surfaces as an unchecked exception, so callers need no
            // checked handling.
            throw new RuntimeException(e);
        }
    }

    public static String hash(File file) {
        if (file == null) {
            // A null file or a missing file gives null rather than an exception, and the stream is
            // closed in finally in both the success and error paths.
            return null;
        }

        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(file);
            return hash(inputStream);
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static String hash(InputStream inputStream) {
        MessageDigest digest = createDigest(ALGORITHM_MD5);

        DigestInputStream digestStream = null;

        try {
            digestStream = new DigestInputStream(inputStream, digest);

            // The loop reads only to drive the DigestInputStream, which feeds each byte it reads
            // into the digest; the buffer contents are thrown away.
            synchronized (buffer) {
                //noinspection StatementWithEmptyBody
                while (digestStream.read(buffer) != -1) {

                }
            }

            String result = bytesToHex(digest.digest());

            digestStream.close();

            return result.toLowerCase();
        } catch (Throwable e) {
            // Any read failure, including IOException, is rethrown unchecked, and the stream is
            // still closed in finally.
            throw new RuntimeException(e);
        } finally {
            if (digestStream != null) {
                try {
                    digestStream.close();
                } catch (IOException e2) {

                }
            }
        }
    }

    public static String sign(String value) {
        // A null value is signed as the empty string, so the result is never null: 40 hex
        // characters of signature, a semicolon, then the value.
        if (value == null) {
            value = "";
        }

        return signature(value) + ";" + value;
    }

    private static String signature(String value) {
        // The value gets a fixed suffix and is MD5-hashed; those 32 hex characters get a second
        // fixed suffix and are SHA1-hashed, which yields 40 hex characters.
        return hash(hash(value + "p5_ad5", ALGORITHM_MD5) + "p5_as1", ALGORITHM_SHA1);
    }

    public static String unsign(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        // The split is at the first semicolon, and the hex signature never contains one, so
        // semicolons inside the value survive.
        var separator = value.indexOf(";");
        if (separator == -1) {
            return "";
        }

        var signature = value.substring(0, separator);
        value = value.substring(separator + 1);

        // A wrong signature, an empty input and a missing separator all return the empty string,
        // so a caller cannot tell a rejected value from a signed empty one.
        if (signature.equals(signature(value))) {
            return value;
        }

        return "";
    }

    public static String decrypt(String value) throws Exception {
        // Expects Base64 ciphertext with PKCS#1 padding and decrypts it with the public key built
        // from the embedded X.509 encoding; the plaintext is decoded with the default charset, and
        // any decoding, key or padding failure propagates to the caller.
        var cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
        var keySpec = new X509EncodedKeySpec(
                Base64.decode("MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAw9OxqD0+OFo5mDtDidlZeWQDmjyCERZ7I7YvYXl79wiPFIiXF72lBe+tXzOXMbiRaZpxHE00s15NFXTy7zKuPIAws6yzXurc4V2ySzYj6dms8Za5ZAdqcPqYHDcO6aPDWyVsHBSfCQS33JKXxv6sgLG518z0NnL2w4ZyRfZY4jcfQBrn6YXj5Gjkc7nlSBdZ0y019nFZ1doEUhre9XNEoqyAfa2wMBW9LopeOCh5Xa8oDCIWAJuMqT70i3qvcQVStVyP4+sdecQ1DH8m07DH31SkIV8FpM8yIfov26f6jqErc1sNDuBwOxZzVO1BhLdolIqRwE6d2Vn9yCJEchSqAnL1v3BzX+zkix9DtGsOPmq3fme4zSOGdtTMGa2sZLMvrnU1C9VpPLh21LwWTaFgvEdJ8JKdLrsjMxXGjSZk90j1gMvsMqVKbL0FLp1xs6tt/alU7P5u6fG5cuZQoS9FHtClPF/xAmnIp+3922g2Zl6eWKdmY7zVFDwjtmvnB16XdF2BSRmhsE48Lo7fHupN2mm/R5bXAv4Fe4Q0d7Fza2AMZ5LmBhZm35mGN69byLe6a8GeWc2HrKTKpPP3M7VWNdmh5Yho7uEWTA9xbRq2TrytnkiCU/LZfk1K00hyyUFfN1BJGM4cOpM14d5TAzrL/BwUkSFejIvO9Nh2hMpoN80CAwEAAQ=="
                        , 0));
        var key = KeyFactory.getInstance("RSA").generatePublic(keySpec);

        cipher.init(Cipher.DECRYPT_MODE, key);

        return new String(cipher.doFinal(Base64.decode(value, Base64.DEFAULT)));
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();

        for (byte b : bytes) {
            // Masking with 0xFF maps a negative byte into 0..255, so -1 becomes ff rather than
            // ffffffff, and the loop pads single digits, so 10 becomes a and then 0a.
            String h = Integer.toHexString(0xFF & b);

            while (h.length() < 2) {
                h = "0" + h;
            }

            sb.append(h);
        }

        return sb.toString();
    }
}
