package com.obrorix.empalink;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex and digest helpers for device ids and uploaded chunks.
 */
public class HashUtils {

    /**
     * Upper-case hex of the bytes, two digits each; callers lower-case it where they need to.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * @return the lower-case hex MD5 of the file's bytes, or null if it can't be read
     */
    public static String fileMd5(String path) {
        try (InputStream is = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = is.read(buffer)) != -1) {
                md.update(buffer, 0, count);
            }
            return bytesToHex(md.digest()).toLowerCase();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
