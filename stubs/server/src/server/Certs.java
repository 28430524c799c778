/*
 * Stand-in for the file-vault service (controller API and storage API) that the app talks to.
 * Written only from the requests this app's own code sends and the replies it parses; it is a
 * small test replacement, not the real service.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keys and certificates: the HTTPS key of the server (self-signed for localhost) and each
 * account's PKCS#12 (an RSA key with a self-signed certificate, locked with the account password).
 * Key pairs are made by the JDK's keytool; the JDK's KeyStore "PKCS12" re-locks them.
 */
final class Certs {

    /** The password of the server's own HTTPS keystore in the data folder. */
    static final String SERVER_STORE_PASSWORD = "stand-in-localhost";

    /** keytool wants six characters or more; the final password is set through KeyStore. */
    private static final String KEYTOOL_PASSWORD = "stand-in-keytool";

    private Certs() {
    }

    /** Loads, and on first start makes, the HTTPS keystore of the data folder. */
    static KeyStore serverKeyStore(Path dataDir) throws IOException, GeneralSecurityException {
        Path f = dataDir.resolve("https-localhost.p12");
        if (!Files.isRegularFile(f)) {
            keytool(f, SERVER_STORE_PASSWORD, "localhost", "CN=localhost, O=Stand-in server",
                    "SAN=dns:localhost,ip:127.0.0.1");
            System.out.println("[stand-in] made HTTPS certificate for localhost in " + f);
        }
        try (InputStream in = Files.newInputStream(f)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, SERVER_STORE_PASSWORD.toCharArray());
            return ks;
        }
    }

    /** A new PKCS#12 for an account, locked with its password. */
    static byte[] newAccountPkcs12(String email, String password, Path tmpDir)
            throws IOException, GeneralSecurityException {
        Path tmp = Files.createTempFile(tmpDir, "keytool", ".p12");
        Files.delete(tmp); // keytool makes the file itself
        try {
            String cn = email.replaceAll("[^A-Za-z0-9@._-]", "_");
            keytool(tmp, KEYTOOL_PASSWORD, "tunnel", "CN=" + cn + ", O=Stand-in account", null);
            return relock(Files.readAllBytes(tmp), KEYTOOL_PASSWORD, password);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /** The same keys and certificates, locked with another password; fails on a wrong old one. */
    static byte[] relock(byte[] pkcs12, String oldPassword, String newPassword)
            throws IOException, GeneralSecurityException {
        char[] oldPw = oldPassword.toCharArray();
        char[] newPw = newPassword.toCharArray();
        KeyStore in = KeyStore.getInstance("PKCS12");
        in.load(new ByteArrayInputStream(pkcs12), oldPw);
        KeyStore out = KeyStore.getInstance("PKCS12");
        out.load(null, null);
        for (String alias : Collections.list(in.aliases())) {
            if (in.isKeyEntry(alias)) {
                Key key = in.getKey(alias, oldPw);
                Certificate[] chain = in.getCertificateChain(alias);
                out.setKeyEntry(alias, key, newPw, chain);
            } else {
                out.setCertificateEntry(alias, in.getCertificate(alias));
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        out.store(b, newPw);
        return b.toByteArray();
    }

    private static void keytool(Path keystore, String password, String alias, String dname, String ext)
            throws IOException {
        String exe = Path.of(System.getProperty("java.home"), "bin",
                System.getProperty("os.name", "").startsWith("Windows") ? "keytool.exe" : "keytool").toString();
        List<String> cmd = new ArrayList<>(List.of(exe, "-genkeypair", "-noprompt",
                "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", dname, "-storetype", "PKCS12", "-keystore", keystore.toString(),
                "-storepass", password, "-keypass", password));
        if (ext != null) {
            cmd.add("-ext");
            cmd.add(ext);
        }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getOutputStream().close();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc;
        try {
            rc = p.waitFor();
        } catch (InterruptedException e) {
            p.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while keytool ran", e);
        }
        if (rc != 0 || !Files.isRegularFile(keystore)) {
            throw new IOException("keytool failed (" + rc + "): " + output.trim());
        }
    }
}
