package com.ixnonix.app.https;

import com.ixnonix.app.manager.ApplicationManager;

import java.security.KeyStore;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Makes the HTTP clients of the API calls.
 */
public class SslClient {

	/**
	 * A DefaultHttpClient for http and https. With allow_selfsigned it also accepts a self-signed
	 * certificate; the host name is always checked as a browser does.
	 */
	public static HttpClient getNewHttpClient() {
		try {
			SSLSocketFactory sf = getSocketFactory();

			HttpParams params = new BasicHttpParams();
			// HTTP/1.1 and UTF-8 content apply to every request made through this client.
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// The thread-safe manager lets one client serve several threads at once.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// If setup fails, the client falls back to DefaultHttpClient's own https socket
			// factory, so allow_selfsigned then has no effect.
			e.printStackTrace();
			return new DefaultHttpClient();
		}
	}

	/**
	 * The HTTPS socket factory of every client of the app. With allow_selfsigned it also accepts a
	 * self-signed certificate; the host name is always checked as a browser does.
	 */
	public static SSLSocketFactory getSocketFactory() throws Exception {
		SSLSocketFactory sf;
		if (ApplicationManager.getInstance().getAllowSelfSigned()) {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream makes an empty store, which a KeyStore needs before use.
			// Its contents are not what decides trust in MySSLSocketFactory.
			trustStore.load(null, null);
			sf = new MySSLSocketFactory(trustStore);
		} else {
			sf = SSLSocketFactory.getSocketFactory();
		}
		// When allow_selfsigned is off, getSocketFactory returns the library's shared default, so
		// this verifier is set on that shared instance.
		sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		return sf;
	}
}
