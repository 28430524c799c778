package com.ixnonix.app.crypto;

import com.elvatra.CkCrypt2;

/**
 * The ciphers of the app: AES-256 keyed with the file cache's secret, and MD5 for file names.
 */
public class Encryption {

	private static final String IV = "000102030405060708090A0B0C0D0E0F";

	/** The cache secret given at init, as LocalAuthHelper.getRandomPassword encodes it. */
	private static String secret;

	/**
	 * Call this before getCkCrypt. Crypters made earlier keep no key.
	 */
	public static void init(String cacheSecret) {
		secret = cacheSecret;
	}

	/**
	 * A new AES-256 CBC crypter, keyed with the cache secret once init has run.
	 */
	public static CkCrypt2 getCkCrypt() {
		CkCrypt2 crypt = new CkCrypt2();
		crypt.put_CryptAlgorithm("aes");
		crypt.put_CipherMode("cbc");
		crypt.put_KeyLength(256);
		crypt.put_PaddingScheme(0);
		crypt.put_EncodingMode("base64");
		crypt.SetEncodedIV(IV, "hex");
		// Without init the crypter has no key. The secret is decoded from base64 into the key
		// bytes.
		if (secret != null) {
			crypt.SetEncodedKey(secret, "base64");
		}
		return crypt;
	}

	/**
	 * The MD5 of the text, as lower-case hex.
	 */
	public static String md5(String text) {
		CkCrypt2 crypt = new CkCrypt2();
		crypt.put_HashAlgorithm("md5");
		crypt.put_EncodingMode("hex");
		// Lower-cased so that names made from it compare equal whatever hex case the library
		// returns.
		return crypt.hashStringENC(text).toLowerCase();
	}
}
