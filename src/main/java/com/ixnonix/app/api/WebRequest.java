/*
 * Sends asynchronous requests to the API controller URL through one shared loopj AsyncHttpClient
 * and turns XML replies into typed responses for callbacks. GetPermissions builds its parameters
 * from the session email and token plus the fileserver name and path. Its handler maps the
 * library's start, finish, success and failure events onto the IGetPermissionsCallBack methods.
 * cancel stops every request on the shared client at once.
 */
package com.ixnonix.app.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ixnonix.app.api.callbacks.IGetPermissionsCallBack;
import com.ixnonix.app.api.response.PermissionResponse;
import com.ixnonix.app.https.SslClient;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.xml.XmlParser;

import org.apache.http.Header;
import org.w3c.dom.Document;

public class WebRequest {

    /**
     * One client is shared by every call, so cancel affects all pending requests. The two numbers
     * are the HTTP and HTTPS ports passed to the library constructor.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(true, 80, 443);
    /**
     * Fixed to GET, so execute takes the get branch and parameters travel in the query string.
     */
    private static final RequestMethod REQUEST_METHOD = RequestMethod.GET;

    private static void execute(final Context pContext, final String pUrl, final RequestParams pParams,
                                final AsyncHttpResponseHandler asyncHttpResponseHandler) {

        //setup a self signed certificate option.
        try {
            // The socket factory is set again before each request. If SslClient throws, the error
            // is only printed and the request still goes out with the client's current factory.
            client.setSSLSocketFactory(SslClient.getSocketFactory());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (REQUEST_METHOD.equals(RequestMethod.GET)) {
            client.get(pContext, pUrl, pParams, asyncHttpResponseHandler);
        } else {
            client.post(pContext, pUrl, pParams, asyncHttpResponseHandler);
        }
    }

    /**
     * Cancels all requests on the shared client, not just one; the flag is passed through and
     * decides whether requests already running may be interrupted.
     */
    public static void cancel(Boolean mayInterruptIfRunning) {
        client.cancelAllRequests(mayInterruptIfRunning);
    }

    public static void GetPermissions(final Context context,
                                      String pFileservername, String pPath,
                                      final IGetPermissionsCallBack permissionCallback) {
        RequestParams params = new RequestParams();
        params.put("Task", "GetPermissions");
        params.put("Email", SessionManager.getInstance().getSessionEmail());
        params.put("Token", SessionManager.getInstance().getSessionToken());
        params.put("FileserverName", pFileservername);
        params.put("Path", pPath);

        // APIController.getController() supplies the endpoint. The library calls onStart first,
        // then onSuccess or onFailure, then onFinish, so beforeStart and onFinish bracket every
        // result callback.
        execute(context, APIController.getController(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                permissionCallback.beforeStart();
            }

            @Override
            public void onFinish() {
                permissionCallback.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytesResponse) {
                // Only status 200 is parsed. Any other success code reaches no result callback, so
                // the caller sees just beforeStart and onFinish.
                if (statusCode == 200) {
                    try {
                        String sResult = new String(bytesResponse, "UTF-8");
                        Document d = XmlParser.StringToDocument(sResult);
                        PermissionResponse pResponse = new PermissionResponse(d);
                        // Status 1 in the parsed reply means success; any other value goes to
                        // onFailed together with the parsed response.
                        if (pResponse.getStatus() == 1) {
                            permissionCallback.onSuccess(pResponse);
                        } else {
                            permissionCallback.onFailed(pResponse);
                        }
                    } catch (Exception ex) {
                        // Decoding errors, XML parsing errors and exceptions thrown by the
                        // callback methods themselves all end up here and are reported through
                        // onException with the exception's message.
                        ex.printStackTrace();
                        permissionCallback.onException(ex.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytesResponse,
                                  Throwable throwable) {
                // Network errors and error status codes arrive here and are reported as an
                // exception message, never through onFailed.
                permissionCallback.onException(throwable.getMessage());
            }

        });
    }
}
