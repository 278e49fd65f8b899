/*
 * Logs into the Wolfram Cloud with a Wolfram ID and password, then sends session-cookie GET, PUT,
 * POST and DELETE requests through one Apache HttpClient. The constructor runs the login chain by
 * hand. A GET must answer with a location header, the credentials are POSTed as a form to that
 * location, and a further redirect from the POST is followed. On that path the cookies and the
 * client are handed to the application object. The outcome is kept in two flags that isConnected
 * checks before probing the cloud. Each request method returns the concatenated body of a 200
 * response, or an empty string for any other status or any exception.
 */
package com.fenvetra.android.cloud.connection;

import android.util.Log;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * Http(s) Connection to the Wolfram Cloud - login and http GET, POST, PUT and DELETE requests
 */
public class WolframCloudConnection {

    // Members of the connection
    private boolean mIsWrongWolframIdOrPassword = false;
    /**
     * Set only in the constructor's catch block, so any thrown step of the login lands here,
     * including a first response without a location header; at most one of the two flags is ever
     * true, because the wrong-password branch is the last statement of the try.
     */
    private boolean mIsNetworkError = false;
    /**
     * Stays null only if the first DefaultHttpClient constructor throws; otherwise it ends up as
     * the client built on the thread-safe manager, whatever the login outcome.
     */
    private DefaultHttpClient mHttpClient = null;

    // Application member
    private WolframCloudApplication mWolframCloudApplication =
            WolframCloudApplication.getWolframCloudApplication();

    // Constructor
    public WolframCloudConnection(String wolframId, String password) {
        // One try around the whole chain, so a failure at any step stops the login and is reported
        // only as a network error.
        try {
            // Creates a connection manager
            mHttpClient = new DefaultHttpClient();
            // This first client is built only to borrow its default parameters and scheme registry
            // for the thread-safe manager, and is then replaced.
            ClientConnectionManager clientConnectionManager = mHttpClient.getConnectionManager();
            HttpParams httpParams = mHttpClient.getParams();
            ThreadSafeClientConnManager threadSafeClientConnManager =
                    new ThreadSafeClientConnManager(httpParams,
                                                    clientConnectionManager.getSchemeRegistry());

            // Sets up the http client
            mHttpClient = new DefaultHttpClient(threadSafeClientConnManager, httpParams);
            // Redirects are turned off because the login reads each location header itself; with
            // automatic handling the 302s, and with them the success test below, would not be
            // visible.
            mHttpClient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
            // Browser-compatible cookie parsing is used so that the cookies set during the login
            // chain are stored in the client's cookie store.
            mHttpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY,
                                                 CookiePolicy.BROWSER_COMPATIBILITY);

            // Makes GET request to get the redirect URL to the login page
            HttpGet httpGet = new HttpGet(mWolframCloudApplication.getWolframCloudUrl() +
                                          mWolframCloudApplication
                                              .getString(R.string.link_login_wolfram_cloud));
            HttpResponse response = mHttpClient.execute(httpGet);
            Log.i("Wolfram Cloud",
                  response.getStatusLine().getStatusCode() + ": " +
                  httpGet.getURI().toString());
            // If this response has no location header, getFirstHeader returns null and getValue
            // throws, so the failure is counted as a network error rather than a wrong password.
            String url = response.getFirstHeader("location").getValue();
            // The entity must be consumed before the next execute so its connection goes back to
            // the manager.
            response.getEntity().consumeContent();

            // Makes POST request to enter the Wolfram ID and password
            HttpPost httpPost = new HttpPost(url);
            // The credentials are sent as a URL-encoded form in UTF-8 under the field names
            // username and password.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("username", wolframId));
            nameValuePairs.add(new BasicNameValuePair("password", password));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            response = mHttpClient.execute(httpPost);
            Log.i("Wolfram Cloud",
                  response.getStatusLine().getStatusCode() + ": " +
                  httpPost.getURI().toString());

            // Follows the redirect if the Wolfram ID and password were accepted
            if (null != response.getFirstHeader("location")) {
                // A location header on the POST answer is the only sign of accepted credentials;
                // any answer without one, whatever its status code, sets the wrong-ID flag
                // instead.
                url = response.getFirstHeader("location").getValue();
                response.getEntity().consumeContent();
                HttpGet httpGet2 = new HttpGet(url);
                response = mHttpClient.execute(httpGet2);
                Log.i("Wolfram Cloud",
                      response.getStatusLine().getStatusCode() + ": " +
                      httpGet2.getURI().toString());
                // The cookies are read only after the final GET, so the stored list includes those
                // set at every step of the chain, and the same client carrying that cookie store
                // is shared with the application.
                mWolframCloudApplication.setCookies(
                        mHttpClient.getCookieStore().getCookies());
                mWolframCloudApplication.setHttpClient(mHttpClient);
                response.getEntity().consumeContent();
            } else {
                // Reached without an exception, so the network-error flag stays false here.
                mIsWrongWolframIdOrPassword = true;
            }
        } catch (Exception e) {
            mIsNetworkError = true;
            Log.e("Wolfram Cloud", "WolframCloudConnection Exception: " + e);
        }
    }

    // Gets the value of Wrong Wolfram Id or Password member
    public boolean isWrongWolframIdOrPassword() {
        return mIsWrongWolframIdOrPassword;
    }

    // Gets the value of Network Error member
    public boolean isNetworkError() {
        return mIsNetworkError;
    }

    // Detects if initial connection is established
    public boolean isConnected() {
        boolean connected = false;
        // If there was a login ID/password error or a network error, the connection is not possible
        // to be established
        if (!mIsWrongWolframIdOrPassword && !mIsNetworkError) {
            // Each call makes a fresh request, so the result reflects the server's current answer
            // and not just the stored login outcome.
            try {
                // Connects to the Wolfram Cloud url
                if (null != mHttpClient) {
                    // Probes the app/ path under the configured cloud URL; a network failure here
                    // is only logged and leaves the result false.
                    HttpGet httpGet = new HttpGet(mWolframCloudApplication.getWolframCloudUrl() +
                                                  "app/");
                    HttpResponse response = mHttpClient.execute(httpGet);
                    // Both a 200 and a 302 response count as connected
                    if ((HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) ||
                        (HttpStatus.SC_MOVED_TEMPORARILY ==
                                response.getStatusLine().getStatusCode())) {
                        connected = true;
                    }
                    // Consumed whatever the status, so the probe never holds a pooled connection.
                    response.getEntity().consumeContent();
                }
            } catch (Exception e) {
                // Can not connect, no action
                Log.e("Wolfram Cloud", "WolframCloudConnection Exception: " + e);
            }
        }
        return connected;
    }

    // Disconnects from the Wolfram Cloud
    public void disconnect() {
        // Shutting down the manager closes its pooled connections, and this object has no way to
        // rebuild it, so further requests need a new connection object.
        mHttpClient.getConnectionManager().shutdown();
    }

    // Sends the given http GET request to the Wolfram Cloud url
    public String requestCloud(String url) {
        // The empty builder doubles as the failure result, so a caller cannot tell a non-200
        // status, an exception and an empty 200 body apart.
        StringBuilder jsonStringBuilder = new StringBuilder();
        try {
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = mHttpClient.execute(httpGet);
            Log.i("Wolfram Cloud",
                    response.getStatusLine().getStatusCode() + ": " + httpGet.getURI().toString());
            // Only a 200 body is read; any other code, including a 302, since redirects are not
            // followed, gives an empty string.
            if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                // Reads the response
                BufferedReader in = new BufferedReader(new InputStreamReader(
                                                           response.getEntity().getContent()));
                String line;
                while ((line = in.readLine()) != null) {
                    // readLine strips line endings, so a body of "{", "\"a\":1" and "}" on three
                    // lines becomes "{\"a\":1}"; this suits JSON but joins text lines with no
                    // separator.
                    jsonStringBuilder.append(line);
                }
            }
            // Consuming after the read also covers non-200 responses, releasing the connection
            // back to the thread-safe manager.
            response.getEntity().consumeContent();
        } catch (Exception e) {
            // no action
            Log.e("Wolfram Cloud", "WolframCloudConnection Request Exception: " + e);
        }
        return jsonStringBuilder.toString();
    }

    // Sends feedback to the Wolfram Cloud url
    public String sendFeedback(String url) {
        // Built the same way as requestCloud: a GET has no body here, so any feedback content must
        // already be encoded in the given URL.
        StringBuilder jsonStringBuilder = new StringBuilder();
        try {
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = mHttpClient.execute(httpGet);
            Log.i("Wolfram Cloud",
                    response.getStatusLine().getStatusCode() + ": " + httpGet.getURI().toString());
            // Any status other than 200 leaves the result empty.
            if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                // Reads the response
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent()));
                String line;
                while ((line = in.readLine()) != null) {
                    jsonStringBuilder.append(line);
                }
            }
            response.getEntity().consumeContent();
        } catch (Exception e) {
            Log.e("Wolfram Cloud", "WolframCloudConnection Sending Feedback Exception: " + e);
        }
        return jsonStringBuilder.toString();
    }

    // Sends the given http PUT request to the Wolfram Cloud url to rename cloud file
    public String putRenameCloudFileRequest(String url) {
        StringBuilder jsonStringBuilder = new StringBuilder();
        try {
            // The PUT carries no entity, so the rename parameters must be part of the URL.
            HttpPut httpPut = new HttpPut(url);
            HttpResponse response = mHttpClient.execute(httpPut);
            Log.i("Wolfram Cloud",
                    response.getStatusLine().getStatusCode() + ": " + httpPut.getURI().toString());
            // Only a 200 is read; other success codes also return an empty string.
            if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                // Reads the response
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent()));
                String line;
                while ((line = in.readLine()) != null) {
                    jsonStringBuilder.append(line);
                }
            }
            // Released whatever the status, so the pool stays free for later requests.
            response.getEntity().consumeContent();
        } catch (Exception e) {
            // no action
            Log.e("Wolfram Cloud",
                  "WolframCloudConnection Renaming Cloud File Request Exception: " + e);
        }
        return jsonStringBuilder.toString();
    }

    // Sends the given http POST request to the Wolfram Cloud url to rename cloud file
    public String postRenameCloudFileRequest(String url) {
        StringBuilder jsonStringBuilder = new StringBuilder();
        try {
            // Same as the PUT variant but with the POST method, again with no request body.
            HttpPost httpPost = new HttpPost(url);
            HttpResponse response = mHttpClient.execute(httpPost);
            Log.i("Wolfram Cloud",
                    response.getStatusLine().getStatusCode() + ": " + httpPost.getURI().toString());
            if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                // Reads the response
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent()));
                String line;
                while ((line = in.readLine()) != null) {
                    jsonStringBuilder.append(line);
                }
            }
            // Released whatever the status, so the pool stays free for later requests.
            response.getEntity().consumeContent();
        } catch (Exception e) {
            // no action
            Log.e("Wolfram Cloud",
                  "WolframCloudConnection Renaming Cloud File Request Exception: " + e);
        }
        return jsonStringBuilder.toString();
    }

    // Sends the given http POST request to the Wolfram Cloud url to get location information
    public String postLocationRequest(String url, JSONObject locationJsonObject) {
        StringBuilder jsonStringBuilder = new StringBuilder();
        try {
            HttpPost httpPost = new HttpPost(url);
            // The JSON object is sent as a UTF-8 body typed application/json; a null object throws
            // inside the try and yields an empty string.
            StringEntity entity = new StringEntity(locationJsonObject.toString(), HTTP.UTF_8);
            entity.setContentType("application/json");
            httpPost.setEntity(entity);
            HttpResponse response = mHttpClient.execute(httpPost);
            Log.i("Wolfram Cloud",
                    response.getStatusLine().getStatusCode() + ": " + httpPost.getURI().toString());
            // A location answer counts only on 200; other codes return an empty string.
            if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                // Reads the response
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent()));
                String line;
                while ((line = in.readLine()) != null) {
                    jsonStringBuilder.append(line);
                }
            }
            // Released whatever the status, so the pool stays free for later requests.
            response.getEntity().consumeContent();
        } catch (Exception e) {
            // no action
            Log.e("Wolfram Cloud",
                    "WolframCloudConnection Location Cloud Request Exception: " +
                    e);
        }
        return jsonStringBuilder.toString();
    }

    // Sends the given http DELETE request to the Wolfram Cloud url to delete the file in the cloud
    public String deleteCloudFileRequest(String url) {
        StringBuilder jsonStringBuilder = new StringBuilder();
        try {
            // No body is sent; a 204 reply, which has no content, also returns an empty string
            // because only 200 is read.
            HttpDelete httpDelete = new HttpDelete(url);
            HttpResponse response = mHttpClient.execute(httpDelete);
            Log.i("Wolfram Cloud",
                    response.getStatusLine().getStatusCode() +
                    ": " + httpDelete.getURI().toString());
            if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                // Reads the response
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent()));
                String line;
                while ((line = in.readLine()) != null) {
                    jsonStringBuilder.append(line);
                }
            }
            // Consuming releases the connection whether or not the body was read.
            response.getEntity().consumeContent();
        } catch (Exception e) {
            Log.e("Wolfram Cloud",
                  "WolframCloudConnection Deleting Cloud File Request Exception: " +
                  e);
        }
        // An empty result means no 200 body was read, or that the request failed with an
        // exception.
        return jsonStringBuilder.toString();
    }
}
