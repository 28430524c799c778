/*
 * Decides whether an SSL peer is accepted by combining a list of trusted host names with the
 * library's browser-compatible hostname check. Callers register URLs through the shared instance's
 * add, which keeps only each URL's host. The socket overload accepts a connection only when a
 * certificate in the peer chain has a CN that matches a trusted host, and then still requires the
 * browser-compatible check on the connected host to pass. The other three overloads go straight to
 * the browser-compatible check and do not use the list.
 */
package com.ixnonix.app.https;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.security.cert.X509Certificate;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class TrustedDomainHostnameVerifier implements X509HostnameVerifier {

    /**
     * Created eagerly, so every caller of getInstance shares one host list, and a host added
     * anywhere applies to all later socket checks.
     */
    private static TrustedDomainHostnameVerifier ourInstance = new TrustedDomainHostnameVerifier();
    private List<String> _hostnames;

    public static TrustedDomainHostnameVerifier getInstance() {
        return ourInstance;
    }

    private TrustedDomainHostnameVerifier() {
        _hostnames = new ArrayList<String>();
    }

    public void add(String url) {
        //this may throw an IllegalArgumentException. if it does, simply let the exception handler bubble up
        String host = URI.create(url).getHost();
        // A URL without a scheme, such as "example.com", parses with a null host, and that null is
        // still stored once; matchesTrustedHost never matches it. A host already in the list is
        // not added again.
        if (!_hostnames.contains(host)) {
            _hostnames.add(host);
        }
    }

    @Override
    public boolean verify(String host, SSLSession sslSession) {
        // Does not consult the trusted list; only the browser-compatible rules decide.
        return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, sslSession);
    }

    /*
    Only a certificate whose CN matches a trusted hostname is passed on
    to the default verify method; anything else is rejected
     */
    @Override
    public void verify(String host, SSLSocket sslSocket) throws IOException {
        // The whole peer chain is scanned, and the first CN in any certificate that matches a
        // trusted host ends the search.
        for (X509Certificate cert : sslSocket.getSession().getPeerCertificateChain()) {
            String[] tokens = cert.getSubjectDN().getName().split(",");
            for (String token : tokens) {
                // Example: the subject "CN=api.example.com,O=Org" gives the tokens
                // "CN=api.example.com" and "O=Org"; the limit of 2 keeps any further '=' inside
                // the value.
                String[] keyVal = token.split("=",2);
                if (keyVal.length > 1) {
                    // The key comparison is exact and case-sensitive.
                    if (keyVal[0].equals("CN")) {
                        for (String hostname : this._hostnames) {
                            String certname = keyVal[1];
                            if (matchesTrustedHost(certname, hostname)) {
                                // A match on the list does not accept the peer by itself: the
                                // browser-compatible check runs on the connected host name and
                                // throws SSLException, an IOException, on a mismatch.
                                SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, sslSocket);
                                return;
                            }
                        }
                    }
                }
            }
        }
        // Reached when no certificate has a matching CN, including when the trusted list is empty.
        throw new IOException("Hostname not trusted");
    }

    /**
     * Compares a CN to one trusted host, ignoring case. Example: "*.example.com" against
     * "api.example.com" gives the suffix ".example.com", which has a second dot, is shorter than
     * the host and ends it, so the result is true. "*.com" gives ".com", which has no second dot
     * and never matches. "example.com" is not longer than ".example.com", so the result is false.
     */
    private static boolean matchesTrustedHost(String certname, String hostname) {
        if (certname == null || hostname == null) {
            return false;
        }
        String name = certname.trim().toLowerCase(Locale.ROOT);
        String host = hostname.toLowerCase(Locale.ROOT);
        if (name.startsWith("*.")) {
            String suffix = name.substring(1);
            return suffix.indexOf('.', 1) > 0 && host.length() > suffix.length() && host.endsWith(suffix);
        }
        // A wildcard anywhere but the leading "*." position, or an empty CN, never matches.
        if (name.isEmpty() || name.contains("*")) {
            return false;
        }
        // A plain CN matches the identical host or, if it has a dot after its first character, any
        // subdomain: "example.com" matches "a.example.com", while "localhost" matches only itself.
        return name.equals(host) || (name.indexOf('.') > 0 && host.endsWith("." + name));
    }

    /**
     * Delegates directly, without the trusted-host check.
     */
    @Override
    public void verify(String host, java.security.cert.X509Certificate x509Certificate) throws SSLException {
        SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, x509Certificate);    
    }

    /**
     * Same direct delegation for CN and subject-alternative names that have already been
     * extracted.
     */
    @Override
    public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
        SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, cns, subjectAlts);    
    }
}
