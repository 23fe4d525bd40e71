/*
 * A pure static helper; DownloadService also uses it to name each downloaded file from the item
 * id.
 */
package com.mirabex.tunekast3.utils;

import com.axhive.logging.LogFactory;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes the download id of an episode that has none from its audio url: the MD5 of the url as 32
 * lower-case hex digits, so the same url always gives the same id.
 */
public class DownloadsAudioIdGenerator {

    public static String generateIdFrom(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(url.getBytes("UTF-8"));
            StringBuilder result = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff turns the signed byte into 0 to 255, so -1 prints as ff rather
                // than a negative value. %02x pads to two digits, so 10 becomes 0a.
                result.append(String.format("%02x", b & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            LogFactory.get().e(DownloadsAudioIdGenerator.class, "MD5 is not available", e);
        } catch (UnsupportedEncodingException e) {
            LogFactory.get().e(DownloadsAudioIdGenerator.class, "UTF-8 is not available", e);
        }
        // Reached only when MD5 or UTF-8 is unavailable; the input is then returned unchanged.
        return url;
    }
}
