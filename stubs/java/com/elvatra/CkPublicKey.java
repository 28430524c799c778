package com.elvatra;

import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

/*
 * Stand-in for the Chilkat CkPublicKey class: holds a JDK public key and gives it as RSA key XML.
 */
public class CkPublicKey {
  private final PublicKey key;

  CkPublicKey(PublicKey key) {
    this.key = key;
  }

  /** <RSAKeyValue> with Modulus and Exponent; null if the key is not RSA. */
  public String getXml() {
    if (!(key instanceof RSAPublicKey k)) return null;
    return "<RSAKeyValue>" + CkRsa.tag("Modulus", k.getModulus()) + CkRsa.tag("Exponent", k.getPublicExponent())
        + "</RSAKeyValue>";
  }
}
