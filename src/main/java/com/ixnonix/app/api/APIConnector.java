/*
 * Sends one API call as a form-encoded POST and returns the raw HTTP response, or null when there
 * is no active network or any step inside the request block throws. The static execute method
 * first copies the call's parameters. It then appends device fields: the location type, the
 * installation ID unless the call already has a LocationID, the device name, the client version,
 * and latitude and longitude when a location is available. The session's stored auth method picks
 * the transport: basic authentication passes the session username, password and URL host to
 * BasicAuthentication, and every other method posts the pairs through the HttpClient from
 * SslClient. Callers must handle a null result.
 */
package com.ixnonix.app.api;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.api.call.BasicApiCall;
import com.ixnonix.app.api.call.Param;
import com.ixnonix.app.https.BasicAuthentication;
import com.ixnonix.app.https.SslClient;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.InstallationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.manager.TheftguardLocationManager;
import com.ixnonix.app.settings.AuthenticationMethod;
import com.ixnonix.app.utils.ValidatorUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class APIConnector {

    /**
     * Returns null in three cases: no active network, a basic-auth session missing its username,
     * password or host, or any exception while building or sending the request. Errors inside the
     * request block are printed and turned into a null result rather than propagated.
     */
    public static HttpResponse execute(String url, BasicApiCall call) throws ParserConfigurationException {

        HttpResponse response = null;

        ConnectivityManager conMgr = (ConnectivityManager) IxnonixApplication
                .getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        boolean isConnected = false;

        // getActiveNetworkInfo returns null when no network is active, so isConnected stays false
        // and no request is attempted. isConnectedOrConnecting also treats a network that is still
        // coming up as connected.
        if (activeNetwork != null) {
            isConnected = activeNetwork.isConnectedOrConnecting();
        }

        if (isConnected) {
            // Set when the call already carries a parameter keyed exactly "LocationID"
            // (case-sensitive), so the installation ID is not appended as a second LocationID.
            boolean locationID = false;
            HttpClient httpclient = SslClient.getNewHttpClient();
            HttpPost httppost = new HttpPost(url);

            try {
                List<Param> params = call.getParams();
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                for (Param p : params) {
                    if(p.getKey().equals("LocationID"))
                    {
                        locationID = true;
                    }
                    nameValuePairs.add(new BasicNameValuePair(p.getKey(), p.getValue()));
                }

                // Location is optional: any exception from the location manager is only logged,
                // and the request goes on without Lat and Long.
                Location _currentLocation = null;
                try {
                    // Retrieve the location
                    _currentLocation = TheftguardLocationManager.getInstance().getLocation();
                } catch (Exception e) {
                    Log.d("Location Services", "Unable to retrieve location. Location services is off?");
                }

                // Always add the location type, location name and client version; the location ID only if the call has none
                nameValuePairs.add(new BasicNameValuePair("LocationType", "Mobile"));
                if (!locationID)
                {
                    nameValuePairs.add(new BasicNameValuePair("LocationID", InstallationManager.id(IxnonixApplication.getContext())));
                }
                nameValuePairs.add(new BasicNameValuePair("LocationName", InstallationManager.getDeviceName()));
                nameValuePairs.add(new BasicNameValuePair("ClientVersion", ApplicationManager.getVersion()));

                // Coordinates are sent as Double.toString text, so 51.5 becomes "51.5". Without a
                // location both fields are left out rather than sent empty.
                if (_currentLocation != null) {
                    nameValuePairs.add(new BasicNameValuePair("Lat", Double.toString(_currentLocation.getLatitude())));
                    nameValuePairs.add(new BasicNameValuePair("Long", Double.toString(_currentLocation.getLongitude())));
                }

                //Determine if we should use basic auth
                if (SessionManager.getInstance()
                        .getStoredAuthMethod()
                        .equals(AuthenticationMethod.BasicAuthentication.toString())) {
                    IxnonixApplication
                            .getContext().getSharedPreferences("SESSION",
                                    Context.MODE_PRIVATE);
                    // Basic-auth path: the credentials come from the session, and only the host
                    // part of url is handed to BasicAuthentication, while the full url is passed
                    // to doBasicAuthentication separately.
                    String username = SessionManager.getInstance().getSessionUsername();
                    String password = SessionManager.getInstance().getSessionPassword();
                    // new URL throws MalformedURLException for a malformed url. That is an
                    // IOException, so it lands in the IOException handler below and the result is
                    // null.
                    URL server = new URL(url);

                    //Any null or empty values we should not continue
                    if (ValidatorUtil.isEmpty(username)
                            || ValidatorUtil.isEmpty(password)
                            || ValidatorUtil.isEmpty(server.getHost())) {
                        // Throwing here sends control to the generic handler, so no request goes
                        // out with incomplete credentials and null is returned.
                        throw new Exception("Unable to retrieve credentials or server url from session");
                    }

                    BasicAuthentication basicAuthClient = new BasicAuthentication(
                            username, password, server.getHost());
                    // In this branch the httppost built above is not used; the pairs and url go
                    // straight to BasicAuthentication.
                    response = basicAuthClient.doBasicAuthentication(
                            nameValuePairs, url);
                } else {
                    // Parameters go in the POST body, URL-encoded as UTF-8.
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                            "UTF-8"));
                    // Execute HTTP Post Request
                    response = httpclient.execute(httppost);
                }
            } catch (ClientProtocolException cpe) {
                // Each handler aborts the pending post and prints the trace. response is assigned
                // last in the try block, so it stays null after any of these.
                httppost.abort();
                cpe.printStackTrace();
            } catch (IOException ioe) {
                httppost.abort();
                ioe.printStackTrace();
            } catch (Exception e) {
                httppost.abort();
                e.printStackTrace();
            }
        }
        return response;
    }
}
