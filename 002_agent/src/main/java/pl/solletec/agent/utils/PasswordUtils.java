package pl.solletec.agent.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The hash stored in UserEntity.password: SHA-256 of the UTF-8 text as lower-case hex, the same
 * for the same text every time (logins and the password window compare it with equals).
 */
public class PasswordUtils {

  public static String getHashCode(String password) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
        // %02x keeps leading zeros, so the hash is always 64 characters.
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256.
      throw new IllegalStateException(e);
    }
  }
}
