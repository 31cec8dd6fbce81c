package pl.solletec.agent.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the passwords kept in agentsrv.xml and alerts-config.xml. The server
 * and the web client share this key, so either reads what the other wrote. The output is Base64,
 * safe in a properties XML file; callers add and strip the marker prefix themselves.
 */
public class EncryptionUtils {

  private static final String KEY = "pl.solletec.agent.config";

  private static Cipher cipher(int mode) throws Exception {
    // The MD5 digest of KEY is 16 bytes, an AES-128 key, so the server and the web client derive
    // the same key.
    byte[] key = MessageDigest.getInstance("MD5").digest(KEY.getBytes(StandardCharsets.UTF_8));
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(mode, new SecretKeySpec(key, "AES"));
    return cipher;
  }

  public static String encrypt(String text) {
    try {
      // text must not be null. Equal texts always give equal output, since the key is fixed and no
      // IV is used.
      return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Returns "" for a value that was not written by {@link #encrypt(String)}. */
  public static String decrypt(String text) {
    try {
      return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    } catch (Exception e) {
      // Bad Base64, bad padding or a wrong key all end here instead of throwing.
      return "";
    }
  }
}
