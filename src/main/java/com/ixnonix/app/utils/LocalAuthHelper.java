package com.ixnonix.app.utils;

import android.content.Context;

import com.elvatra.CkByteData;
import com.elvatra.CkCert;
import com.elvatra.CkCrypt2;
import com.elvatra.CkPrivateKey;
import com.elvatra.CkPublicKey;
import com.elvatra.CkRsa;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.GetAccountInfoResponse;
import com.ixnonix.app.crypto.Encryption;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.settings.AuthenticationMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Helper class to manage encryption credentials.
 *
 */
public class LocalAuthHelper {

    /**
     * The folder where the certificates are stored.
     */
    private static String STORAGE_DIR = "certs";

    /**
     * Shared by every lookup through accountToHash; change it before any certificate or secret
     * read or write.
     */
    private static String APPENDIX = "";

    /**
     * Generates the hash for the given account. Makes sure to add the appendix if Basic Auth is used.
     *
     * @param account   the account to be hashed
     * @param extension the extension to be appended
     * @return the hash value of the account
     */
    private static String accountToHash(String account, String extension) {
        // Basic Auth appends the appendix before hashing, so the same account maps to different
        // file names per auth method and appendix.
        if (SessionManager.getInstance().getStoredAuthMethod().equals(AuthenticationMethod.BasicAuthentication.toString())) {
            account += getAppendix();
        }
        // File names are the MD5 of the account plus the extension, keeping the raw account out of
        // the file name.
        return Encryption.md5(account) + extension;
    }

    /**
     * Downloads the certificate.
     *
     * @param account the account to download the certificate for
     * @param token   the security token to access the API
     */
    public static void downloadCertificate(String account, String token, Context context) {
        final GetAccountInfoResponse resp = APIController.GetAccountInfo(token);

        // Only status 1 stores the certificate; any other status leaves the existing file
        // untouched.
        if (resp.getStatus() == 1) {
            // responded it's successful
            String certificate = resp.getSecurityInfo().getSSLTunnelCert();
            storeCertificate(account, certificate, context);
        }

    }

    /**
     * Checks if the certificate for the given account is valid.
     *
     * @param account  the account to check the certificate for
     * @param password the password for the account
     * @return true, if the certificate is valid for the password
     */
    public static boolean validateCertificate(final String account, final String password, final Context context) {
        final String pkcs12 = getCertificatePKCS(account, context);
        final boolean validCertificate;
        final CkCert cert = new CkCert();

        // No stored certificate means no password can be valid.
        if (pkcs12 == null) {
            return false;
        } else {

            CkByteData ckbytedata = new CkByteData();
            ckbytedata.appendEncoded(pkcs12, "base64");

            // LoadPfxData succeeds only when the password opens the stored PKCS#12 data, so this
            // doubles as a password check.
            validCertificate = cert.LoadPfxData(ckbytedata, password);
        }
        return validCertificate;
    }

    /**
     * Reads the certificate for the given account.
     *
     * @param account the account to read the certificate from.
     * @return the certificate or null if not present.
     */
    public static String getCertificatePKCS(final String account, final Context context) {

        final String fileName = accountToHash(account, ".p12");
        final FileInputStream fis;
        char[] inputBuffer;
        // Same directory and name rule as storeCertificate, so reads find what was written.
        final File certFile = new File(context.getDir(STORAGE_DIR, Context.MODE_PRIVATE), fileName);
        String content = null;
        try {
            fis = new FileInputStream(certFile);
            InputStreamReader isr = new InputStreamReader(fis);

            // The buffer is sized by available(), and one read call fills it; the text is expected
            // to be base64, so char and byte counts match.
            inputBuffer = new char[fis.available()];
            isr.read(inputBuffer);
            isr.close();
            fis.close();
            content = new String(inputBuffer);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return content;
    }

    /**
     * Stores the given certificate.
     *
     * @param account       the account to store the certificate
     * @param certificate   the certificate to be stored
     */
    private static void storeCertificate(final String account, final String certificate, final Context context) {

        final FileOutputStream fos;
        final OutputStreamWriter osw;
        final String fileName = accountToHash(account, ".p12");
        final File certFile = new File(context.getDir(STORAGE_DIR, Context.MODE_PRIVATE), fileName);
        try {
            // Overwrites any certificate already stored for this account.
            fos = new FileOutputStream(certFile);
            osw = new OutputStreamWriter(fos);
            osw.write(certificate);
            osw.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the encrypted secret from the local storage.
     * @param account   the account to retrieve the secret for
     * @param context   the application context
     * @return  the encrypted secret
     */
    public static CkByteData getEncryptedSecret(final String account, final Context context) {
        boolean success;
        final String fileName = accountToHash(account, ".pbe");
        CkByteData encryptedSecret = null;

        final File secretFile = new File(context.getDir(STORAGE_DIR, Context.MODE_PRIVATE), fileName);
        encryptedSecret = new CkByteData();
        // A missing file leaves an empty CkByteData rather than null, which getSecret reads as a
        // first run.
        success = encryptedSecret.loadFile(secretFile.getAbsolutePath());
        if (!success) {
            System.out.println("Could not load secret key from " + secretFile.getAbsolutePath());
        }

        return encryptedSecret;


    }

    private static void storeEncryptedSecret(String account, CkByteData encryptedSecret, Context context) {

        // Save the encoded secret key..
        final String fileName = accountToHash(account, ".pbe");
        boolean success;
        final File secretFile;
        secretFile = new File(context.getDir(STORAGE_DIR, Context.MODE_PRIVATE), fileName);
        success = encryptedSecret.saveFile(secretFile.getAbsolutePath());
        if (!success) {
            System.out.println("Could not write secret key to " + secretFile.getAbsolutePath());
        }


    }

    public static String getSecret(final String account, final String password, final Context context) {

        // Get the encoded secret key from the .pbe file. (Empty on the 1st run.)
        CkByteData ckencrypted = LocalAuthHelper.getEncryptedSecret(account, context);

        // getCertificate returns null on a wrong password or missing file, so the calls below
        // throw NullPointerException then.
        CkCert cert = getCertificate(account, password, context);
        CkPrivateKey privateKey = cert.ExportPrivateKey();
        CkPublicKey publicKey = cert.ExportPublicKey();

        // -----------------------------------------------------------------------------
        // Create a Rsa object, which does the RSA encryption and decryption.
        // -----------------------------------------------------------------------------
        CkRsa ckrsa = new CkRsa();

        // Unlock the Chilkat RSA component.
        boolean btemp = ckrsa.UnlockComponent("YOUR_CHILKAT_UNLOCK_CODE");
        // Failing to unlock stops every path, since neither branch can run without RSA.
        if (btemp != true) {
            throw new RuntimeException(ckrsa.lastErrorText());
        }

        String plainSecret = "";

        // Empty data means no secret was stored yet; a new one is generated, encrypted with the
        // public key and saved.
        if ((ckencrypted == null) || (ckencrypted.getSize() == 0)) {
                // The secret key was not read from the file, so this must be the 1st run.
                // Create a secret key and store it.

            // Get the random password
            plainSecret = LocalAuthHelper.getRandomPassword();

            // Let's encrypt the secret and store it in the .pbe file...

            // Set our RSA public key:
            ckrsa.ImportPublicKey(publicKey.getXml());

            // Use the public key to encrypt the plaintext, so that the corresponding
            // private key can decrypt it later.
            btemp = ckrsa.EncryptString(plainSecret, false, ckencrypted);
            if (!btemp) {
                throw new RuntimeException(ckrsa.lastErrorText());
            }

            // Save the encoded encrypted secret key.
            LocalAuthHelper.storeEncryptedSecret(account, ckencrypted, context);

        } else {
            // Let's decrypt the secret.

            // Set our RSA private key:
            ckrsa.ImportPrivateKey(privateKey.getXml());

            // The recipient (us) now uses our private key to decrypt.
            plainSecret = ckrsa.decryptString(ckencrypted, true);
        }

        return plainSecret;
    }

    public static CkPrivateKey getPrivateKey(String account, String password, Context context) {
        // Null on a missing certificate or wrong password.
        String pkcs12 = getCertificatePKCS(account, context);
        CkPrivateKey key = null;
        final CkCert cert = new CkCert();

        if (pkcs12 != null) {

            CkByteData ckbytedata = new CkByteData();
            ckbytedata.appendEncoded(pkcs12, "base64");

            boolean success = cert.LoadPfxData(ckbytedata, password);

            if (success) {
                key = cert.ExportPrivateKey();
            }
        }

        return key;
    }

    public static CkCert getCertificate(String account, String password, Context context) {
        String pkcs12 = getCertificatePKCS(account, context);
        final CkCert cert = new CkCert();

        if (pkcs12 == null) {
            return null;
        } else {

            CkByteData ckbytedata = new CkByteData();
            ckbytedata.appendEncoded(pkcs12, "base64");

            boolean success = cert.LoadPfxData(ckbytedata, password);

            if (!success) {
                return null;
            }
        }

        return cert;
    }


    /**
     * 32 random bytes, returned in the encoding set on the CkCrypt2 object.
     */
    public static String getRandomPassword() {
        CkCrypt2 crypt = new CkCrypt2();
        return crypt.genRandomBytesENC(32);
    }

    public static void setAppendix(String appendix) {
        LocalAuthHelper.APPENDIX = appendix;
    }

    public static String getAppendix() {
        return APPENDIX;
    }
}
