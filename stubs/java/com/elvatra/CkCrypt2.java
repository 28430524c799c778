package com.elvatra;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Stand-in for the Chilkat CkCrypt2 class: symmetric encryption of strings and files (AES by
 * default, CBC, PKCS#5 padding), hashing and random bytes, done with the JDK. Results are
 * encoded in the EncodingMode ("base64" by default, or "hex").
 */
public class CkCrypt2 {
  private String algorithm = "aes";
  private String mode = "cbc";
  private String encoding = "base64";
  private String hashAlgorithm = "sha1";
  private int keyLength = 256;
  private int paddingScheme = 0;
  private byte[] key = new byte[0];
  private byte[] iv = new byte[0];

  public void put_CryptAlgorithm(String name) {
    algorithm = name;
  }

  public void put_CipherMode(String name) {
    mode = name;
  }

  public void put_KeyLength(int bits) {
    keyLength = bits;
  }

  /** Only scheme 0 (PKCS#5 padding) is done here; with another one every cipher call fails. */
  public void put_PaddingScheme(int scheme) {
    paddingScheme = scheme;
  }

  public void put_EncodingMode(String name) {
    encoding = name;
  }

  public void put_HashAlgorithm(String name) {
    hashAlgorithm = name;
  }

  /** Cut or padded with zero bytes to KeyLength/8 when used. */
  public void SetEncodedKey(String encodedKey, String encoding) {
    key = CkByteData.decode(encodedKey, encoding);
  }

  /** Cut or padded with zero bytes to the block size when used (16 zero bytes by default). */
  public void SetEncodedIV(String encodedIV, String encoding) {
    iv = CkByteData.decode(encodedIV, encoding);
  }

  private Cipher cipher(int opmode) throws Exception {
    if (paddingScheme != 0) throw new IllegalStateException("padding scheme " + paddingScheme + " not supported");
    String alg = algorithm.toUpperCase(Locale.ROOT);
    // Algorithm and mode names go to the JDK exactly as set. A Chilkat name that the JDK does not
    // know makes every cipher call fail here.
    Cipher c = Cipher.getInstance(alg + "/" + mode.toUpperCase(Locale.ROOT) + "/PKCS5Padding");
    SecretKeySpec k = new SecretKeySpec(Arrays.copyOf(key, keyLength / 8), alg);
    if ("ecb".equalsIgnoreCase(mode)) c.init(opmode, k);
    else c.init(opmode, k, new IvParameterSpec(Arrays.copyOf(iv, c.getBlockSize())));
    return c;
  }

  /** The UTF-8 text encrypted and encoded; null on failure. */
  public String encryptStringENC(String text) {
    if (text == null) return null;
    try {
      return CkByteData.encode(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)), encoding);
    } catch (Exception e) {
      return null;
    }
  }

  /** The reverse of encryptStringENC; null for null input or when decryption fails. */
  public String decryptStringENC(String encoded) {
    if (encoded == null) return null;
    try {
      return new String(cipher(Cipher.DECRYPT_MODE).doFinal(CkByteData.decode(encoded, encoding)), StandardCharsets.UTF_8);
    } catch (Exception e) {
      return null;
    }
  }

  public boolean CkEncryptFile(String inPath, String outPath) {
    return cryptFile(Cipher.ENCRYPT_MODE, inPath, outPath);
  }

  public boolean CkDecryptFile(String inPath, String outPath) {
    return cryptFile(Cipher.DECRYPT_MODE, inPath, outPath);
  }

  /** Streams inPath through the cipher into outPath; a half-written outPath is deleted. */
  private boolean cryptFile(int opmode, String inPath, String outPath) {
    Cipher c;
    try {
      c = cipher(opmode);
      if (!new File(inPath).isFile()) return false;
    } catch (Exception e) {
      return false;
    }
    try (InputStream in = new FileInputStream(inPath); OutputStream out = new FileOutputStream(outPath)) {
      byte[] buf = new byte[65536];
      for (int n; (n = in.read(buf)) >= 0; ) {
        byte[] part = c.update(buf, 0, n);
        if (part != null) out.write(part);
      }
      out.write(c.doFinal());
      return true;
    } catch (Exception e) {
      new File(outPath).delete();
      return false;
    }
  }

  /** n bytes from SecureRandom, encoded. */
  public String genRandomBytesENC(int n) {
    byte[] b = new byte[n];
    new SecureRandom().nextBytes(b);
    return CkByteData.encode(b, encoding);
  }

  /** The hash of the UTF-8 text ("md5", "sha1", "sha256" or "sha-256", ...), encoded; null if unknown. */
  public String hashStringENC(String text) {
    String name = hashAlgorithm.toUpperCase(Locale.ROOT);
    if (name.startsWith("SHA") && name.indexOf('-') < 0) name = "SHA-" + name.substring(3);
    try {
      return CkByteData.encode(MessageDigest.getInstance(name).digest(text.getBytes(StandardCharsets.UTF_8)), encoding);
    } catch (Exception e) {
      return null;
    }
  }
}
