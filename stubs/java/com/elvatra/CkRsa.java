package com.elvatra;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;

/*
 * Stand-in for the Chilkat CkRsa class: RSA (PKCS#1 v1.5) encryption of strings with keys given
 * as RSA key XML, done with the JDK. The licence check stays: UnlockComponent always refuses.
 */
public class CkRsa {
  private PublicKey publicKey;
  private PrivateKey privateKey;
  private String lastError = "";

  /** The licence check: the component is never unlocked here, whatever the code. */
  public boolean UnlockComponent(String unlockCode) {
    lastError = "UnlockComponent: the RSA component is not unlocked; a licence (a purchased unlock code) is needed.";
    return false;
  }

  public String lastErrorText() {
    return lastError;
  }

  public boolean ImportPublicKey(String xml) {
    try {
      publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(num(xml, "Modulus"), num(xml, "Exponent")));
      return true;
    } catch (Exception e) {
      return fail(e);
    }
  }

  /** Also sets the public key (modulus and exponent) from the same XML. */
  public boolean ImportPrivateKey(String xml) {
    try {
      KeyFactory kf = KeyFactory.getInstance("RSA");
      BigInteger n = num(xml, "Modulus");
      BigInteger e = num(xml, "Exponent");
      privateKey = kf.generatePrivate(new RSAPrivateCrtKeySpec(n, e, num(xml, "D"), num(xml, "P"), num(xml, "Q"),
          num(xml, "DP"), num(xml, "DQ"), num(xml, "InverseQ")));
      publicKey = kf.generatePublic(new RSAPublicKeySpec(n, e));
      return true;
    } catch (Exception e) {
      return fail(e);
    }
  }

  /** Encrypts the UTF-8 text with the private key (true) or the public key (false); appends it to out. */
  public boolean EncryptString(String text, boolean usePrivateKey, CkByteData out) {
    try {
      Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      c.init(Cipher.ENCRYPT_MODE, usePrivateKey ? privateKey : publicKey);
      out.append(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
      return true;
    } catch (Exception e) {
      return fail(e);
    }
  }

  /** Decrypts with the private key (true) or the public key (false); null on failure. */
  public String decryptString(CkByteData data, boolean usePrivateKey) {
    try {
      Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      c.init(Cipher.DECRYPT_MODE, usePrivateKey ? privateKey : publicKey);
      return new String(c.doFinal(data.data), StandardCharsets.UTF_8);
    } catch (Exception e) {
      fail(e);
      return null;
    }
  }

  private boolean fail(Exception e) {
    lastError = e.toString();
    return false;
  }

  /** <name>base64 of the unsigned big-endian value</name> */
  static String tag(String name, BigInteger v) {
    byte[] b = v.toByteArray();
    if (b.length > 1 && b[0] == 0) b = Arrays.copyOfRange(b, 1, b.length);
    return "<" + name + ">" + Base64.getEncoder().encodeToString(b) + "</" + name + ">";
  }

  private static BigInteger num(String xml, String name) {
    Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
    if (!m.find()) throw new IllegalArgumentException("no <" + name + "> in the key XML");
    return new BigInteger(1, Base64.getMimeDecoder().decode(m.group(1)));
  }
}
