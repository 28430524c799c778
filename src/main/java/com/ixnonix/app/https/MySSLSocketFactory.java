package com.ixnonix.app.https;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An SSLSocketFactory that accepts any server certificate, used when allow_selfsigned is set so
 * that a service with a self-signed certificate can be reached.
 */
public class MySSLSocketFactory extends SSLSocketFactory {

	/**
	 * getInstance can throw NoSuchAlgorithmException, which is why the constructor declares it.
	 */
	private final SSLContext sslContext = SSLContext.getInstance("TLS");

	public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		// Sockets made below take their trust from this context, not from the truststore handed to
		// the superclass. With no key managers no client certificate is sent, and a null random
		// means the default source.
		sslContext.init(null, new TrustManager[] { trustAll() }, null);
	}

	static X509TrustManager trustAll() {
		return new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
	}

	/**
	 * Both create methods use the context built above instead of the one the superclass built from
	 * the truststore.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
