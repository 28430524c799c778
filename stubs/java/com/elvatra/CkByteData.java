package com.elvatra;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

/*
 * Stand-in for the Chilkat CkByteData class: a growable byte buffer held in Java, with base64/hex
 * decoding and file load/save done with the JDK. Also holds the encoding helpers of the other
 * stand-ins.
 */
public class CkByteData {
  byte[] data = new byte[0];

  /** No native object behind it, so the address is always 0 (only CkOmaDrm passes it on). */
  protected static long getCPtr(CkByteData obj) {
    return 0;
  }

  /** Appends the decoded bytes; text that cannot be decoded appends nothing. */
  public void appendEncoded(String str, String encoding) {
    try {
      append(decode(str, encoding));
    } catch (IllegalArgumentException e) {
      // malformed base64: nothing to append
    }
  }

  public int getSize() {
    return data.length;
  }

  /** Replaces the contents with the file's bytes; false (contents kept) if it cannot be read. */
  public boolean loadFile(String path) {
    try {
      data = Files.readAllBytes(Paths.get(path));
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public boolean saveFile(String path) {
    try {
      Files.write(Paths.get(path), data);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public byte[] toByteArray() {
    return data.clone();
  }

  void append(byte[] more) {
    byte[] all = Arrays.copyOf(data, data.length + more.length);
    System.arraycopy(more, 0, all, data.length, more.length);
    data = all;
  }

  /**
   * "hex" skips every character that is not a hex digit (and a final odd digit); any other
   * encoding is base64, skipping characters outside the base64 alphabet. null gives no bytes.
   */
  static byte[] decode(String s, String encoding) {
    if (s == null) return new byte[0];
    if (!"hex".equalsIgnoreCase(encoding)) return Base64.getMimeDecoder().decode(s);
    String digits = s.replaceAll("[^0-9a-fA-F]", "");
    return HexFormat.of().parseHex(digits.substring(0, digits.length() & ~1));
  }

  /** Lower-case hex for "hex", base64 otherwise. */
  static String encode(byte[] b, String encoding) {
    return "hex".equalsIgnoreCase(encoding) ? HexFormat.of().formatHex(b) : Base64.getEncoder().encodeToString(b);
  }
}
