package com.zalbeVio.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * The fingerprint of a video or asset file: the MD5 of its content in 32 lower-case hex digits,
 * as the server and the watermark_md5 strings give it. An unreadable file gives "".
 */
public class MD5 {

    public static String calculateMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.d("MD5 of " + file + " failed", e);
            return "";
        }
    }
}
