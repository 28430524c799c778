package com.ixnonix.app.https;

import com.ixnonix.app.api.APIController;
import com.ixnonix.app.manager.ApplicationManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The socket factory of the HttpsURLConnection uploads. It trusts certificates as
 * allow_selfsigned says and lets a connection through only when TrustedDomainHostnameVerifier
 * finds the server's certificate to be one of a trusted host.
 */
public class TrustedDomainsSSLSocketFactory extends SSLSocketFactory {

	private final SSLSocketFactory delegate;

	private TrustedDomainsSSLSocketFactory(SSLSocketFactory delegate) {
		this.delegate = delegate;
	}

	/**
	 * Trusts the controller's host and makes this factory the one of every HttpsURLConnection.
	 */
	public static void init() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			TrustManager[] trust = null;
			if (ApplicationManager.getInstance().getAllowSelfSigned()) {
				trust = new TrustManager[] { MySSLSocketFactory.trustAll() };
			}
			context.init(null, trust, null);
			TrustedDomainHostnameVerifier.getInstance().add(APIController.getController());
			HttpsURLConnection.setDefaultSSLSocketFactory(new TrustedDomainsSSLSocketFactory(context.getSocketFactory()));
			HttpsURLConnection.setDefaultHostnameVerifier(TrustedDomainHostnameVerifier.getInstance());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Socket verified(Socket socket, String host) throws IOException {
		SSLSocket sslSocket = (SSLSocket) socket;
		sslSocket.startHandshake();
		TrustedDomainHostnameVerifier.getInstance().verify(host, sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return verified(delegate.createSocket(s, host, port, autoClose), host);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return verified(delegate.createSocket(host, port), host);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return verified(delegate.createSocket(host, port, localHost, localPort), host);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return verified(delegate.createSocket(host, port), host.getHostName());
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return verified(delegate.createSocket(address, port, localAddress, localPort), address.getHostName());
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}
}
