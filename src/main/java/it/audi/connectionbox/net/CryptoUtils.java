/*
 * Computes MD5 hex digests: digest feeds each byte array in turn to one MessageDigest and
 * hex-encodes the result. computePassword applies it to a realm's bytes followed by the decoded
 * bytes of a hex password and a hex nonce. The two private helpers convert between byte arrays and
 * lowercase hex text with two characters per byte.
 */
package it.audi.connectionbox.net;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtils {

    private static final String DIGEST_ALGO = "MD5";

    /**
     * Hashing the arrays one after another gives the same result as hashing their concatenation;
     * if MD5 is unavailable the trace is printed and an empty string is returned.
     */
    public static String digest(byte[][] data) {
        try {
            MessageDigest md = MessageDigest.getInstance(DIGEST_ALGO);
            byte[] dataDigest;
            for (byte[] d : data) {
                md.update(d);
            }
            dataDigest = md.digest();
            return byteArrayToHexString(dataDigest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * password and nonce must be hex text because they are decoded pairwise before hashing, while
     * realm is hashed as its raw bytes.
     */
    public static String computePassword(String realm, String password, String nonce) {
        return digest(new byte[][] {
                realm.getBytes(), hexStringToByteArray(password), hexStringToByteArray(nonce)
        });
    }

    private static String byteArrayToHexString(byte[] array) {
        if (array == null)
            return "";
        StringBuffer digest = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            // Masking with 0xFF makes negative bytes positive, e.g. byte -1 becomes 255 and prints
            // as "ff"; a value like 5 prints as "5" and is padded to "05".
            String s = Integer.toHexString(0xFF & array[i]);
            if (s.length() < 2) {
                digest.append('0');
            }
            digest.append(s);
        }
        return digest.toString();
    }

    /**
     * Reads characters two at a time, so "0aff" gives {0x0a, 0xff}; a trailing unpaired character
     * is dropped, and null input yields null.
     */
    private static byte[] hexStringToByteArray(String digestHexa) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (digestHexa != null) {
            StringBuffer ss = new StringBuffer();
            for (int i = 0; i < digestHexa.length(); i++) {
                ss.append(digestHexa.charAt(i));
                if (ss.length() > 1) {
                    baos.write(Integer.parseInt(ss.toString(), 16));
                    ss = new StringBuffer();
                }
            }
            return baos.toByteArray();
        }
        return null;
    }
}
