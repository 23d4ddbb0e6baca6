package unnamed;

import java.security.MessageDigest;

/**
 * The form a password leaves the device in: the lowercase hex SHA-1 of account + ":" + password
 * (UTF-8). The server keeps and compares this hash only.
 */
public class PasswordHasher {
    public static String hash(String account, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest((account + ":" + password).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
