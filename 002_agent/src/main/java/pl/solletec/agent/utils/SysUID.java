package pl.solletec.agent.utils;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * The host id that goes into the licence check and the product number: the same for the server
 * and the web client on one machine, taken from the system's machine id (or the host name).
 */
public class SysUID {

  public static String getUniqueSerialNumber() {
    String id = "";
    try {
      File machineId = new File("/etc/machine-id");
      if (machineId.isFile()) {
        // trim removes the trailing line break. ISO-8859-1 maps each byte to one character.
        id = new String(Files.readAllBytes(machineId.toPath()), StandardCharsets.ISO_8859_1).trim();
      }
      if (id.isEmpty()) {
        id = InetAddress.getLocalHost().getHostName();
      }
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(id.getBytes(StandardCharsets.ISO_8859_1))) {
        // Upper-case hex, always 32 characters.
        hex.append(String.format("%02X", b));
      }
      return hex.toString();
    } catch (Exception e) {
      // On failure the raw id (or "") comes back unhashed, so its form differs from the normal
      // result.
      return id;
    }
  }
}
