/*
 * Sends form-encoded HTTP POST requests to one fixed server, attaching Basic credentials to the
 * first request instead of waiting for the server to ask for them. The constructor builds an
 * SSL-capable client from SslClient and registers the username and password under a scope keyed by
 * scheme, host and port. It also stores a BasicScheme in a local context shared by all requests
 * and installs PreemptiveAuth as the first request interceptor. Each doBasicAuthentication call
 * executes against the same target host and context, where the interceptor picks up the scheme and
 * credentials. shutdown releases the connection manager once the caller is done.
 */
package com.ixnonix.app.https;

import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.R;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class BasicAuthentication {

	/**
	 * The constructor replaces this with the client from SslClient, so the default client created
	 * here never sends a request.
	 */
	private DefaultHttpClient httpclient = new DefaultHttpClient();
	private HttpPost httpPost;
	/**
	 * Passed to every execute call; it carries the BasicScheme to PreemptiveAuth under the
	 * "preemptive-auth" key.
	 */
	private BasicHttpContext localcontext = new BasicHttpContext();
	private BasicScheme basicAuth = new BasicScheme();
	private HttpHost targetHost;
	
	/**
	 * Class constructor that set up basic authentication parameters and SSL configuration.
	 * @param username
	 * @param password
	 * @param server
	 */
	public BasicAuthentication(String username, String password, String server){

		// The cast requires SslClient to hand back a DefaultHttpClient; anything else throws
		// ClassCastException here.
		httpclient = (DefaultHttpClient)SslClient.getNewHttpClient();

		String strPort = IxnonixApplication.getContext().getApplicationContext().getResources().getString(R.string.ssl_port);
		// The port comes from a string resource, so a non-numeric value makes parseInt throw
		// NumberFormatException and construction fails.
		int port = Integer.parseInt(strPort);

		String scheme_name = IxnonixApplication.getContext().getApplicationContext().getResources().getString(R.string.scheme_name);
		targetHost = new HttpHost(server,port,scheme_name);

		// The scope host is the scheme name joined to the host name with "://", not the bare host.
		// PreemptiveAuth builds its lookup scope in the same form and reads the port from the same
		// resource, so both sides must stay in step or no credentials are found.
		httpclient.getCredentialsProvider().setCredentials(
				new AuthScope(targetHost.getSchemeName()+"://"+targetHost.getHostName(), targetHost.getPort()),
				new UsernamePasswordCredentials(username, password));

		// The "preemptive-auth" key is how PreemptiveAuth finds this scheme; without it the
		// interceptor attaches nothing.
		localcontext.setAttribute("preemptive-auth", basicAuth);
		// Index 0 puts this interceptor ahead of the client's own request interceptors, so the
		// auth state is filled in before they run.
		httpclient.addRequestInterceptor(new PreemptiveAuth(), 0);

	}
	
	/**
	 * Shutdown connection manager.
	 */
	public void shutdown(){
		// After shutdown the client's connections are closed, so this instance should not be used
		// for further requests.
		if(httpclient!=null)
			httpclient.getConnectionManager().shutdown();
	}

	/**
	 * Execute a SSL call with basic authentication and return the response from the Restful server.
	 * @param nameValuePairs Parameters to be passed to the Restful server for the HTTP Post.
	 * @param apiURL URL where to hit the request.
	 * @return The response from the Restful server.
	 */
	public HttpResponse doBasicAuthentication(List <NameValuePair> nameValuePairs,String apiURL ) 
			throws ClientProtocolException, IOException{
		// Because execute below is given targetHost, the request goes to the configured server and
		// port, with apiURL naming the resource.
		httpPost = new HttpPost(apiURL); 
		// Parameters are form-encoded as UTF-8; an empty list gives an empty body.
		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

		// Passing localcontext is what lets PreemptiveAuth see the stored scheme during this
		// request.
		return httpclient.execute(targetHost, httpPost, localcontext);
	}

	/**
	 * Runs before each request and, when no scheme has been chosen yet, attaches the stored
	 * BasicScheme and its credentials so they go out with the first request.
	 */
	private class PreemptiveAuth implements HttpRequestInterceptor {

		@Override
		public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {

			// The client puts the target auth state into the context before interceptors run; when
			// it already has a scheme, the request is left as it is.
			AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
			if (authState.getAuthScheme() == null) {
				AuthScheme authScheme = (AuthScheme) context.getAttribute("preemptive-auth");
				CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
				HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);


				// The constructor took the target port from this same resource, so the scope built
				// below equals the one registered there.
				String strPort = IxnonixApplication.getContext().getApplicationContext().getResources().getString(R.string.ssl_port);
				int port = Integer.parseInt(strPort);

				
				// With no stored scheme in the context, nothing is attached and the request is
				// sent without credentials.
				if (authScheme != null) {
					AuthScope authScope = new AuthScope(targetHost.getSchemeName()+"://"+targetHost.getHostName(), port);
					Credentials creds = credsProvider.getCredentials(authScope);
					if (creds == null) {
						// Aborts the request instead of sending it without credentials when no
						// entry matches the scope built here.
						throw new HttpException("No credentials for preemptive authentication");
					}
					authState.setAuthScheme(authScheme);
					authState.setCredentials(creds);
				}
			}

		}

	}

}
