package com.elvatra;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Collections;

/*
 * Stand-in for the Chilkat CkCert class: loads a certificate and its private key from PKCS#12
 * data with java.security.KeyStore and hands out the keys.
 */
public class CkCert {
  private PublicKey publicKey;
  private PrivateKey privateKey;

  /**
   * Loads the PKCS#12 data; false when it cannot be opened with the password (a wrong password)
   * or holds no certificate. An entry with a private key is preferred.
   */
  public boolean LoadPfxData(CkByteData pfx, String password) {
    publicKey = null;
    privateKey = null;
    try {
      char[] pw = password == null ? new char[0] : password.toCharArray();
      KeyStore ks = KeyStore.getInstance("PKCS12");
      ks.load(new ByteArrayInputStream(pfx.data), pw);
      for (String alias : Collections.list(ks.aliases())) {
        Certificate cert = ks.getCertificate(alias);
        if (cert != null && (publicKey == null || privateKey == null && ks.isKeyEntry(alias))) {
          publicKey = cert.getPublicKey();
          privateKey = ks.isKeyEntry(alias) ? (PrivateKey) ks.getKey(alias, pw) : null;
        }
      }
    } catch (Exception e) {
      publicKey = null;
      privateKey = null;
    }
    return publicKey != null;
  }

  /** null when no private key was loaded. */
  public CkPrivateKey ExportPrivateKey() {
    return privateKey == null ? null : new CkPrivateKey(privateKey);
  }

  /** null when no certificate was loaded. */
  public CkPublicKey ExportPublicKey() {
    return publicKey == null ? null : new CkPublicKey(publicKey);
  }
}
