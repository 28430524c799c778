package com.ixnonix.app.https;

import com.ixnonix.app.api.APIController;
import com.ixnonix.app.manager.ApplicationManager;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The socket factory of the HttpsURLConnection uploads. It trusts certificates as
 * allow_selfsigned says and lets a connection through only when TrustedDomainHostnameVerifier
 * finds the server's certificate to be one of a trusted host.
 */
public class TrustedDomainsSSLSocketFactory extends SSLSocketFactory {

	/**
	 * Every socket comes from the delegate; this class only adds the check after the handshake.
	 */
	private final SSLSocketFactory delegate;

	/**
	 * Private: only init makes one.
	 */
	private TrustedDomainsSSLSocketFactory(SSLSocketFactory delegate) {
		this.delegate = delegate;
	}

	/**
	 * Trusts the controller's host and makes this factory the one of every HttpsURLConnection.
	 */
	public static void init() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// Null trust managers make the context use the platform's default ones.
			TrustManager[] trust = null;
			if (ApplicationManager.getInstance().getAllowSelfSigned()) {
				trust = new TrustManager[] { MySSLSocketFactory.trustAll() };
			}
			context.init(null, trust, null);
			// The host is added before the factory is installed, so the first connection already
			// finds it trusted.
			TrustedDomainHostnameVerifier.getInstance().add(APIController.getController());
			// Only connections created after this call pick up the new defaults.
			HttpsURLConnection.setDefaultSSLSocketFactory(new TrustedDomainsSSLSocketFactory(context.getSocketFactory()));
			HttpsURLConnection.setDefaultHostnameVerifier(TrustedDomainHostnameVerifier.getInstance());
		} catch (Exception e) {
			// On failure the earlier defaults stay, and the failure is only logged.
			e.printStackTrace();
		}
	}

	/**
	 * A socket that is not an SSLSocket throws ClassCastException here.
	 */
	private Socket verified(Socket socket, String host) throws IOException {
		SSLSocket sslSocket = (SSLSocket) socket;
		// The handshake is forced so the peer chain exists before verify runs. A failed handshake
		// surfaces here as an IOException.
		sslSocket.startHandshake();
		// The host is the name the caller dialed. The verifier gets a ChainView so that it reads
		// the chain in javax.security.cert form.
		TrustedDomainHostnameVerifier.getInstance().verify(host, new ChainView(sslSocket));
		return sslSocket;
	}

	/**
	 * The handshaken socket as the verifier reads it: its session gives the peer chain as
	 * javax.security.cert certificates made from getPeerCertificates(), since runtimes other than
	 * Android (Java 15 and later) no longer make them in getPeerCertificateChain(). Only the
	 * session is read through it.
	 */
	private static class ChainView extends SSLSocket {
		private final SSLSocket socket;
		private final SSLSession session;

		/**
		 * getPeerCertificates throws SSLPeerUnverifiedException when the peer was not
		 * authenticated, so no view is made then. The chain is converted once, here.
		 */
		ChainView(SSLSocket socket) throws SSLPeerUnverifiedException {
			this.socket = socket;
			final SSLSession real = socket.getSession();
			Certificate[] peer = real.getPeerCertificates();
			final javax.security.cert.X509Certificate[] chain = new javax.security.cert.X509Certificate[peer.length];
			for (int i = 0; i < peer.length; i++) {
				chain[i] = new LegacyCertificate((X509Certificate) peer[i]);
			}
			// The proxy answers getPeerCertificateChain from the converted array and forwards
			// every other call to the real session.
			session = (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class<?>[] { SSLSession.class },
					new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							try {
								// Every call returns the same array, so callers share it.
								return method.getName().equals("getPeerCertificateChain") ? chain : method.invoke(real, args);
							} catch (InvocationTargetException e) {
								// Unwrapped so callers see the session's own exception. A checked
								// InvocationTargetException thrown from a proxy would reach them
								// as UndeclaredThrowableException.
								throw e.getCause();
							}
						}
					});
		}

		/**
		 * Getters read the wrapped socket, and setters throw, so the view never changes the socket
		 * it stands for.
		 */
		@Override public SSLSession getSession() { return session; }
		@Override public String[] getSupportedCipherSuites() { return socket.getSupportedCipherSuites(); }
		@Override public String[] getEnabledCipherSuites() { return socket.getEnabledCipherSuites(); }
		@Override public void setEnabledCipherSuites(String[] suites) { throw new UnsupportedOperationException(); }
		@Override public String[] getSupportedProtocols() { return socket.getSupportedProtocols(); }
		@Override public String[] getEnabledProtocols() { return socket.getEnabledProtocols(); }
		@Override public void setEnabledProtocols(String[] protocols) { throw new UnsupportedOperationException(); }
		@Override public void addHandshakeCompletedListener(HandshakeCompletedListener listener) { throw new UnsupportedOperationException(); }
		@Override public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) { throw new UnsupportedOperationException(); }
		/**
		 * Does nothing because verified has already completed the handshake.
		 */
		@Override public void startHandshake() { }
		@Override public void setUseClientMode(boolean mode) { throw new UnsupportedOperationException(); }
		@Override public boolean getUseClientMode() { return socket.getUseClientMode(); }
		@Override public void setNeedClientAuth(boolean need) { throw new UnsupportedOperationException(); }
		@Override public boolean getNeedClientAuth() { return socket.getNeedClientAuth(); }
		@Override public void setWantClientAuth(boolean want) { throw new UnsupportedOperationException(); }
		@Override public boolean getWantClientAuth() { return socket.getWantClientAuth(); }
		@Override public void setEnableSessionCreation(boolean flag) { throw new UnsupportedOperationException(); }
		@Override public boolean getEnableSessionCreation() { return socket.getEnableSessionCreation(); }
	}

	/**
	 * A peer certificate in the javax.security.cert form that the verifier reads.
	 */
	private static class LegacyCertificate extends javax.security.cert.X509Certificate {
		private final X509Certificate cert;

		LegacyCertificate(X509Certificate cert) {
			this.cert = cert;
		}

		@Override
		public byte[] getEncoded() throws javax.security.cert.CertificateEncodingException {
			try {
				return cert.getEncoded();
			} catch (CertificateException e) {
				// Only the message is carried over to the javax exception; the cause is dropped.
				throw new javax.security.cert.CertificateEncodingException(e.getMessage());
			}
		}

		@Override
		public void verify(PublicKey key) throws javax.security.cert.CertificateException, NoSuchAlgorithmException,
				InvalidKeyException, NoSuchProviderException, SignatureException {
			try {
				cert.verify(key);
			} catch (CertificateException e) {
				throw new javax.security.cert.CertificateException(e.getMessage());
			}
		}

		@Override
		public void verify(PublicKey key, String sigProvider) throws javax.security.cert.CertificateException,
				NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
			try {
				cert.verify(key, sigProvider);
			} catch (CertificateException e) {
				throw new javax.security.cert.CertificateException(e.getMessage());
			}
		}

		@Override
		public void checkValidity() throws javax.security.cert.CertificateExpiredException, javax.security.cert.CertificateNotYetValidException {
			// Validity is checked against the current time.
			checkValidity(new Date());
		}

		@Override
		public void checkValidity(Date date) throws javax.security.cert.CertificateExpiredException, javax.security.cert.CertificateNotYetValidException {
			try {
				cert.checkValidity(date);
			} catch (CertificateExpiredException e) {
				throw new javax.security.cert.CertificateExpiredException(e.getMessage());
			} catch (CertificateNotYetValidException e) {
				throw new javax.security.cert.CertificateNotYetValidException(e.getMessage());
			}
		}

		@Override public String toString() { return cert.toString(); }
		@Override public PublicKey getPublicKey() { return cert.getPublicKey(); }
		/**
		 * java.security.cert numbers versions from 1 and javax.security.cert from 0, so a v3
		 * certificate gives 2.
		 */
		@Override public int getVersion() { return cert.getVersion() - 1; }
		@Override public BigInteger getSerialNumber() { return cert.getSerialNumber(); }
		@Override public Principal getIssuerDN() { return cert.getIssuerDN(); }
		@Override public Principal getSubjectDN() { return cert.getSubjectDN(); }
		@Override public Date getNotBefore() { return cert.getNotBefore(); }
		@Override public Date getNotAfter() { return cert.getNotAfter(); }
		@Override public String getSigAlgName() { return cert.getSigAlgName(); }
		@Override public String getSigAlgOID() { return cert.getSigAlgOID(); }
		@Override public byte[] getSigAlgParams() { return cert.getSigAlgParams(); }
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// Here s is already connected, for example through a proxy; host is the name that is
		// verified.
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
		// getHostName may do a reverse lookup when the address was made without a name, and the
		// name it returns is the one verified.
		return verified(delegate.createSocket(host, port), host.getHostName());
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return verified(delegate.createSocket(address, port, localAddress, localPort), address.getHostName());
	}

	/**
	 * The cipher suites are the delegate's, unchanged.
	 */
	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}
}
