/*
 * Part of the stand-in for the PBX device, for runs and tests: turns a plain call description into one
 * record file in the device's binary format (pbx-protocol.md section 3), the same bytes every time.
 *
 * Plain form (one statement a line; '#' starts a comment line; blank lines are ignored):
 *   magic <n>                   file header magic (64-bit; decimal or 0x hex); its low 32 bits are the end magic
 *   runid <n>                   file header runid (64-bit; may be given unsigned)
 *   meta <stream>               a META chunk of stream <stream>; its entries are the indented lines below it:
 *       datetime 2024-05-01 12:00:00   callid 42   codec G711a|GSM610|n   stream_seq n   sos   eos
 *       nr_a|nr_b|nr_fwd <number>   nr_type_a|nr_type_b|nr_type_fwd INTERNAL|COLINE|n
 *       nr_desc_a|nr_desc_b|nr_desc_fwd <text>   recordee <text>   on_demand NORMAL|DISCARD|RETAIN|n
 *       raw <type> [hex bytes]      any entry as given (type = META_TYPE ordinal + 1)
 *   audio <stream> <seq> sine <hz> <bytes> [chunk <n>]   A-law sine (8 kHz), for G711a calls
 *   audio <stream> <seq> bytes <n> [chunk <n>]           deterministic byte pattern (e.g. for GSM610 calls)
 *   audio <stream> <seq> file <path> [chunk <n>]         raw audio bytes of a file (relative to the data folder)
 *                               audio chunks carry <chunk> bytes each (default 800), stream seqs <seq>, <seq>+1, ...
 *                               (24 bits, wrapping to 0 and skipping FFFFFF, the META mark)
 *   endmagic <n>                optional: writes this end magic instead (to make a file that fails its check)
 * Chunks are written in the order of the lines.
 */
package pbxstandin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.clarenceho.crypto.RC4;

final class RecordFiles {

  /** META entry names; the type byte is the index + 1 (the order of the server's META_TYPE). */
  private static final List<String> META = Arrays.asList("datetime", "recordee", "nr_a", "nr_b", "callid", "codec",
      "stream_seq", "sos", "eos", "nr_type_a", "nr_type_b", "nr_desc_a", "nr_desc_b", "nr_type_fwd", "nr_fwd",
      "nr_desc_fwd", "on_demand");
  private static final int MAX_PAYLOAD = 32767 - 5;

  private RecordFiles() {
  }

  /** The record file for seq described by the plain file, encrypted with the per-seq key of the password. */
  static byte[] build(File plain, File dataFolder, String password, BigInteger seq) throws IOException, NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("MD5");
    md.update(PbxStandIn.md5(password.getBytes(StandardCharsets.ISO_8859_1)));
    md.update(le(seq.longValue(), 8));
    RC4 rc4 = new RC4(md.digest(), 256);

    List<String> lines = Files.readAllLines(plain.toPath(), StandardCharsets.UTF_8);
    Long magic = null;
    Long runid = null;
    Long endMagic = null;
    ByteArrayOutputStream chunks = new ByteArrayOutputStream();
    ByteArrayOutputStream meta = null; // entries of the META chunk being read
    int metaStream = 0;
    int lineNo = 0;
    for (String line : lines) {
      lineNo++;
      String where = plain.getName() + ":" + lineNo + ": ";
      if (line.trim().isEmpty() || line.trim().startsWith("#")) {
        continue;
      }
      String[] w = line.trim().split("\\s+");
      try {
        if (Character.isWhitespace(line.charAt(0))) {
          if (meta == null) {
            throw new IllegalArgumentException("entry outside a meta block");
          }
          byte[] data = entryData(w, line.trim());
          boolean raw = w[0].equalsIgnoreCase("raw");
          int type = raw ? Integer.parseInt(w[1]) : META.indexOf(w[0].toLowerCase()) + 1;
          if (!raw && type == 0) {
            throw new IllegalArgumentException("unknown entry " + w[0]);
          }
          meta.write(type);
          meta.write(le(data.length, 2));
          meta.write(data);
          continue;
        }
        if (meta != null) {
          chunk(chunks, metaStream, 0xFFFFFF, meta.toByteArray(), rc4);
          meta = null;
        }
        switch (w[0].toLowerCase()) {
        case "magic":
          magic = number(w[1]);
          break;
        case "runid":
          runid = number(w[1]);
          break;
        case "endmagic":
          endMagic = number(w[1]);
          break;
        case "meta":
          metaStream = Integer.parseInt(w[1]);
          meta = new ByteArrayOutputStream();
          break;
        case "audio":
          int stream = Integer.parseInt(w[1]);
          int streamSeq = Integer.parseInt(w[2]) & 0xFFFFFF;
          byte[] audio = audio(w, dataFolder);
          int size = w.length >= 7 && w[w.length - 2].equals("chunk") ? Integer.parseInt(w[w.length - 1]) : 800;
          if (size < 1 || size > MAX_PAYLOAD) {
            throw new IllegalArgumentException("chunk size out of 1.." + MAX_PAYLOAD);
          }
          for (int off = 0; off < audio.length; off += size) {
            streamSeq = streamSeq == 0xFFFFFF ? 0 : streamSeq; // FFFFFF marks META chunks
            chunk(chunks, stream, streamSeq, Arrays.copyOfRange(audio, off, Math.min(audio.length, off + size)), rc4);
            streamSeq = (streamSeq + 1) & 0xFFFFFF;
          }
          break;
        default:
          throw new IllegalArgumentException("unknown statement " + w[0]);
        }
      } catch (RuntimeException e) {
        throw new IllegalArgumentException(where + e.getMessage(), e);
      }
    }
    if (meta != null) {
      chunk(chunks, metaStream, 0xFFFFFF, meta.toByteArray(), rc4);
    }
    if (magic == null || runid == null) {
      throw new IllegalArgumentException(plain + ": magic and runid are required");
    }
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    file.write(le(magic, 8));
    file.write(le(runid, 8));
    chunks.writeTo(file);
    file.write(new byte[2]);
    file.write(rc4.rc4(le(endMagic != null ? endMagic : magic, 4)));
    return file.toByteArray();
  }

  /** S (5 + payload), stream id, 24-bit stream seq in clear; the payload encrypted. */
  private static void chunk(ByteArrayOutputStream out, int stream, int seq, byte[] payload, RC4 rc4) throws IOException {
    if (payload.length > MAX_PAYLOAD || (seq == 0xFFFFFF && payload.length < 3)) {
      throw new IllegalArgumentException("chunk of stream " + stream + " has " + payload.length + " payload bytes");
    }
    out.write(le(5 + payload.length, 2));
    out.write(le(stream, 2));
    out.write(le(seq, 3));
    out.write(rc4.rc4(payload));
  }

  private static byte[] entryData(String[] w, String line) {
    String name = w[0].toLowerCase();
    String rest = w.length > 1 ? line.substring(w[0].length()).trim() : "";
    switch (name) {
    case "raw":
      String hex = String.join("", Arrays.asList(w).subList(2, w.length));
      byte[] raw = new byte[hex.length() / 2];
      for (int i = 0; i < raw.length; i++) {
        raw[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      }
      return raw;
    case "datetime":
      String[] f = rest.split("[-: ]+");
      byte[] dt = new byte[6];
      for (int i = 0; i < 6; i++) {
        dt[i] = (byte) (i == 0 ? Integer.parseInt(f[0]) % 100 : Integer.parseInt(f[i]));
      }
      return dt;
    case "callid":
    case "stream_seq":
      return le(Long.parseLong(rest), 4);
    case "codec":
      return new byte[] { (byte) choice(rest, "G711a", "GSM610") };
    case "nr_type_a":
    case "nr_type_b":
    case "nr_type_fwd":
      return new byte[] { (byte) choice(rest, "INTERNAL", "COLINE") };
    case "on_demand":
      return new byte[] { (byte) choice(rest, "NORMAL", "DISCARD", "RETAIN") };
    case "sos":
    case "eos":
      return new byte[0];
    default:
      return rest.getBytes(StandardCharsets.UTF_8);
    }
  }

  private static int choice(String value, String... names) {
    for (int i = 0; i < names.length; i++) {
      if (names[i].equalsIgnoreCase(value)) {
        return i;
      }
    }
    return Integer.parseInt(value);
  }

  private static byte[] audio(String[] w, File dataFolder) throws IOException {
    switch (w[3].toLowerCase()) {
    case "sine":
      double hz = Double.parseDouble(w[4]);
      byte[] sine = new byte[Integer.parseInt(w[5])];
      for (int i = 0; i < sine.length; i++) {
        sine[i] = alaw((int) Math.round(8000 * Math.sin(2 * Math.PI * hz * i / 8000.0)));
      }
      return sine;
    case "bytes":
      byte[] pattern = new byte[Integer.parseInt(w[4])];
      for (int i = 0; i < pattern.length; i++) {
        pattern[i] = (byte) (i * 7 + i / 256);
      }
      return pattern;
    case "file":
      File f = new File(w[4]);
      return Files.readAllBytes((f.isAbsolute() ? f : new File(dataFolder, w[4])).toPath());
    default:
      throw new IllegalArgumentException("unknown audio source " + w[3]);
    }
  }

  /** G.711 A-law of a 16-bit linear sample. */
  static byte alaw(int pcm) {
    int mask = 0xD5;
    pcm >>= 3; // 13 bits
    if (pcm < 0) {
      mask = 0x55;
      pcm = -pcm - 1;
    }
    int seg = 0;
    while (seg < 8 && pcm > (0x20 << seg) - 1) {
      seg++;
    }
    if (seg >= 8) {
      return (byte) (0x7F ^ mask);
    }
    int aval = (seg << 4) | ((seg < 2 ? pcm >> 1 : pcm >> seg) & 0x0F);
    return (byte) (aval ^ mask);
  }

  private static long number(String s) {
    return s.toLowerCase().startsWith("0x") ? new BigInteger(s.substring(2), 16).longValue() : new BigInteger(s).longValue();
  }

  private static byte[] le(long value, int n) {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++) {
      b[i] = (byte) (value >>> (8 * i));
    }
    return b;
  }
}
