package com.elvatra;

import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;

/*
 * Stand-in for the Chilkat CkPrivateKey class: holds a JDK private key and gives it as RSA key
 * XML.
 */
public class CkPrivateKey {
  private final PrivateKey key;

  CkPrivateKey(PrivateKey key) {
    this.key = key;
  }

  /** <RSAKeyValue> with Modulus, Exponent, P, Q, DP, DQ, InverseQ and D; null if not an RSA (CRT) key. */
  public String getXml() {
    if (!(key instanceof RSAPrivateCrtKey k)) return null;
    return "<RSAKeyValue>" + CkRsa.tag("Modulus", k.getModulus()) + CkRsa.tag("Exponent", k.getPublicExponent())
        + CkRsa.tag("P", k.getPrimeP()) + CkRsa.tag("Q", k.getPrimeQ())
        + CkRsa.tag("DP", k.getPrimeExponentP()) + CkRsa.tag("DQ", k.getPrimeExponentQ())
        + CkRsa.tag("InverseQ", k.getCrtCoefficient()) + CkRsa.tag("D", k.getPrivateExponent())
        + "</RSAKeyValue>";
  }
}
