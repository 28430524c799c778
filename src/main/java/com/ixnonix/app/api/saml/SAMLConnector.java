/*
 * Logs on against the API controller URL with HTTP basic auth through one static synchronous
 * client shared by every instance. If the reply is an HTML page holding a form named hiddenform,
 * its SAMLResponse and RelayState inputs are posted to the form's action, and that reply is parsed
 * as XML. Any other reply is parsed as XML directly. Success and failure both end in the
 * ILogonCallback. Each constructor call reconfigures the shared client's SSL factory and cookie
 * store, so it also affects requests made through other instances.
 */
package com.ixnonix.app.api.saml;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.LogonResponse;
import com.ixnonix.app.https.SslClient;
import com.ixnonix.app.xml.XmlParser;

import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.auth.AuthScope;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class SAMLConnector {

	/**
	 * A synchronous client, so get and post block the calling thread and run their handlers before
	 * returning.
	 */
	public static SyncHttpClient client = new SyncHttpClient();

	/**
	 * Query parameters for the first request; Logon adds Task and Email, and calling it again on
	 * the same instance replaces those keys.
	 */
	public RequestParams params;
	public static final String SAMLRESPONSE = "SAMLResponse";
	public static final String RELAYSTATE = "RelayState";
	/**
	 * Filled from the hidden form during Logon and left set afterwards.
	 */
	public String action;
	public String _sSamlResponse;
	public String _sRelayState;

	public SAMLConnector() {
		params = new RequestParams();
		params.put("AuthMethod", "Saml");
		params.put("Type", "Basic");

		// Both calls change the static client, not just this instance.
		setSSLVerification();
		setPersistentCookieStore();
	}

	private void setPersistentCookieStore() {
		PersistentCookieStore myCookieStore = new PersistentCookieStore(
				IxnonixApplication.getContext());
		// Clearing drops cookies persisted by earlier sessions, so every new connector starts with
		// an empty cookie jar.
		myCookieStore.clear();
		client.setCookieStore(myCookieStore);
	}

	private void setSSLVerification() {
		try {
			client.setSSLSocketFactory(SslClient.getSocketFactory());

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void Logon(final String email,
					  final String username,
					  final String password,
					  final ILogonCallback callback) {
		try {

			params.put("Task", "Logon");
			params.put("Email", email);

			// Redirects are followed so onSuccess receives the body of the final page.
			client.setEnableRedirects(true);
			// The credentials are scoped to the controller's host on port 443 with any realm, so
			// they are offered only to that host and port.
			client.setBasicAuth( 
					username,
					password,
					new AuthScope(
							new URL(APIController.getController()).getHost(), 
							443,
							AuthScope.ANY_REALM));

			client.get(APIController.getController(), params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(final int statusCode, final Header[] headers, final byte[] response) {
							try {
								String _sResponse = new String(response);
								// An empty body becomes an exception, so the catch below reports
								// it through onLogonFailedSAML with this message.
								if (_sResponse.isEmpty()) {
									throw new Exception("Server was unable to respond with your access token.");
								}

								Document d = Jsoup.parse(_sResponse);

								// The presence of this form decides the path: an HTML page
								// triggers the second request, and anything else is treated as the
								// XML logon response.
								if(!d.select("form[name=hiddenform]").isEmpty()) {
									action = d.select("form[name=hiddenform]").attr("action");
									// If either input is missing, first() returns null and val()
									// throws, which ends in the catch and reports failure.
									_sSamlResponse = d.select(String.format("input[name=%s]",SAMLRESPONSE)).first().val();
									_sRelayState = d.select(String.format("input[name=%s]",RELAYSTATE)).first().val();

									RequestParams rp = new RequestParams();
									rp.put(SAMLRESPONSE, _sSamlResponse);
									rp.put(RELAYSTATE, _sRelayState);
									// The second request carries only these two fields, posted to
									// the form's action URL.
									StartSamlLogonWebRequest(action, rp, callback);
								} else {
									org.w3c.dom.Document doc = XmlParser.StringToDocument(_sResponse);
									LogonResponse resp = new LogonResponse(doc);
									callback.onLogonResponseSAML(resp);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
								// Pending requests on the shared client are cancelled before the
								// callback is told of the failure.
								client.cancelAllRequests(true);
								callback.onLogonFailedSAML(ex.getMessage());
							}
						}

						@Override
						public void onFailure(final int statusCode,
								final Header[] headers,
								final byte[] errorResponse, final Throwable e) {
							e.printStackTrace();
							client.cancelAllRequests(true);
							callback.onLogonFailedSAML(e.getMessage());
						}
					});
		} catch (Exception ex) {
			ex.printStackTrace();
			client.cancelAllRequests(true);
			callback.onLogonFailedSAML(ex.getMessage());
		}
	}

	private void StartSamlLogonWebRequest(final String action,
			final RequestParams params, final ILogonCallback callback) {
		client.post(action, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(final int statusCode, final Header[] headers, final byte[] bytes) {
				try {
					// Only ParserConfigurationException is routed to onLogonFailedSAML here; other
					// exceptions from parsing leave the handler.
					org.w3c.dom.Document doc = XmlParser.StringToDocument(new String(bytes));
					callback.onLogonResponseSAML(new LogonResponse(doc));
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
					client.cancelAllRequests(true);
					callback.onLogonFailedSAML(e.getMessage());
				}
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final byte[] bytes,
					final Throwable throwable) {
				throwable.printStackTrace();
				client.cancelAllRequests(true);
				callback.onLogonFailedSAML(throwable.getMessage());
			}
		});
	}
}
