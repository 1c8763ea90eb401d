package it.selretra.app.framework.encoding;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns the device id into the anonymous id sent with analytics events (hex SHA-1), so the raw id
 * never leaves the device.
 */
public final class IdEncoder {

    public static String encode(String id) {
        if (id == null)
            id = "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(id.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
