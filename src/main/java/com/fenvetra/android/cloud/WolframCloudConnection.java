/*
 * Logs into the cloud service with Apache HttpClient, then sends session-carrying GET, PUT, POST
 * and DELETE requests with the same client. Redirects are turned off, so the constructor follows
 * the login hops itself: a GET yields a Location header, the credentials are POSTed there, and a
 * Location on that reply leads to a final GET. The outcome is recorded in two flags that callers
 * read before isConnected or any request. On success the client and its cookie list are handed to
 * the application object. Each request method returns the body only on status 200, returns ""
 * otherwise, and logs and swallows every exception.
 */
package com.fenvetra.android.cloud;

import android.util.Log;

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

public class WolframCloudConnection {
    /**
     * Set only when the credentials POST answers without a Location header, which the constructor
     * reads as a rejected login.
     */
    private boolean mIsWrongWolframIdOrPassword = false;
    /**
     * Set when any step of the login throws; isConnected then returns false without touching the
     * network.
     */
    private boolean mIsNetworkError = false;
    /**
     * Shared by every request method, so each request after login carries the cookies the login
     * gathered.
     */
    private DefaultHttpClient mHttpClient;
    private WolframCloudApplication mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();

    public WolframCloudConnection(String wolframId, String wolframIdPassword) {
        try {
            mIsWrongWolframIdOrPassword = false;
            mIsNetworkError = false;

            mHttpClient = new DefaultHttpClient();
            ClientConnectionManager mgr = mHttpClient.getConnectionManager();
            HttpParams params = mHttpClient.getParams();
            // Builds a thread-safe connection manager from the default client's params and scheme
            // registry, then replaces the client, so several threads can share the one client the
            // application object receives.
            ThreadSafeClientConnManager safeClientConnManager = new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry());
            mHttpClient = new DefaultHttpClient(safeClientConnManager, params);

            // With redirects off, each 3xx reply is returned as is, so the code can read its
            // Location header and the credentials POST can be judged by whether one is present.
            mHttpClient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
            mHttpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);

            HttpGet httpGet = new HttpGet(mWolframCloudApplication.getWolframCloudUrl() + mWolframCloudApplication.getString(R.string.link_login_wolfram_cloud));
            HttpResponse httpResponse = mHttpClient.execute(httpGet);
            Log.i("Wolfram Cloud", "" + httpResponse.getStatusLine().getStatusCode() + ": " + httpGet.getURI().toString());
            // If the login page sends no Location header, getFirstHeader returns null, the
            // NullPointerException lands in the catch, and the result is reported as a network
            // error, not wrong credentials.
            String url = httpResponse.getFirstHeader("location").getValue();
            // Consuming the entity releases the pooled connection before the next execute on the
            // same client.
            httpResponse.getEntity().consumeContent();

            HttpPost httpPost = new HttpPost(url);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("username", wolframId));
            nameValuePairs.add(new BasicNameValuePair("password", wolframIdPassword));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

            httpResponse = mHttpClient.execute(httpPost);
            Log.i("Wolfram Cloud", "" + httpResponse.getStatusLine().getStatusCode() + ": " + httpPost.getURI().toString());
            // A Location on the POST reply is the sign of success; its absence means the server
            // answered the form directly, which is treated as bad credentials.
            if (null != httpResponse.getFirstHeader("location")) {
                url = httpResponse.getFirstHeader("location").getValue();
                httpResponse.getEntity().consumeContent();

                httpGet = new HttpGet(url);
                httpResponse = mHttpClient.execute(httpGet);
                Log.i("Wolfram Cloud", "" + httpResponse.getStatusLine().getStatusCode() + ": " + httpGet.getURI().toString());

                // Cookies are captured only after the final GET, so they include any set during
                // the redirect that followed the credentials POST.
                mWolframCloudApplication.setCookies(mHttpClient.getCookieStore().getCookies());
                mWolframCloudApplication.setHttpClient(mHttpClient);

                httpResponse.getEntity().consumeContent();
            } else {
                // No cookies or client are stored on this path, and mIsNetworkError stays false.
                mIsWrongWolframIdOrPassword = true;
            }
        } catch (Exception e) {
            mIsNetworkError = true;
            Log.e("Wolfram Cloud", "WolframCloudConnection Exception: " + e);
        }
    }

    public boolean isWrongWolframIdOrPassword() {
        return mIsWrongWolframIdOrPassword;
    }

    public boolean isNetworkError() {
        return mIsNetworkError;
    }

    /**
     * Makes a live probe only when neither flag is set and the client exists; any exception counts
     * as not connected.
     */
    public boolean isConnected() {
        boolean isConnected = false;
        if (!mIsWrongWolframIdOrPassword && !mIsNetworkError) {
            try {
                if (null != mHttpClient) {
                    HttpGet httpGet = new HttpGet(mWolframCloudApplication.getWolframCloudUrl() + "app/");
                    HttpResponse httpResponse = mHttpClient.execute(httpGet);
                    // Because redirects are disabled, a 302 from the app path arrives unfollowed
                    // and is accepted as connected along with 200.
                    if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode() || HttpStatus.SC_MOVED_TEMPORARILY == httpResponse.getStatusLine().getStatusCode()) {
                        isConnected = true;
                    }
                    httpResponse.getEntity().consumeContent();
                }
            } catch (Exception e) {
                Log.e("Wolfram Cloud", "WolframCloudConnection Exception: " + e);
            }
        }
        return isConnected;
    }

    public void disconnect() {
        // Shuts down the connection manager; requests made afterwards fail inside their catch
        // blocks and return "".
        mHttpClient.getConnectionManager().shutdown();
    }

    /**
     * GETs the given full URL and joins the body's lines with no separator, so a body of "a\nb"
     * returns "ab"; any status other than 200 gives "".
     */
    public String requestCloud(String request) {
        String response = "";

        try {
            HttpGet httpGet = new HttpGet(request);
            HttpResponse httpResponse = mHttpClient.execute(httpGet);
            Log.i("Wolfram Cloud", "" + httpResponse.getStatusLine().getStatusCode() + ": " + httpGet.getURI().toString());
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    response += line;
                }
            }
            // Runs on every status, so non-200 bodies are still drained and the connection
            // released.
            httpResponse.getEntity().consumeContent();
        } catch (Exception e) {
            Log.e("Wolfram Cloud", "WolframCloudConnection Request Exception: " + e);
        }

        return response;
    }

    /**
     * Same GET-and-read path as requestCloud; only the log message differs.
     */
    public String sendFeedback(String request) {
        String response = "";

        try {
            HttpGet httpGet = new HttpGet(request);
            HttpResponse httpResponse = mHttpClient.execute(httpGet);
            Log.i("Wolfram Cloud", "" + httpResponse.getStatusLine().getStatusCode() + ": " + httpGet.getURI().toString());
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    response += line;
                }
            }
            httpResponse.getEntity().consumeContent();
        } catch (Exception e) {
            Log.e("Wolfram Cloud", "WolframCloudConnection Sending Feedback Exception: " + e);
        }

        return response;
    }

    /**
     * Sends a PUT with no entity to the given URL and reads the body the same way as requestCloud.
     */
    public String putRenameCloudFileRequest(String request) {
        String response = "";

        try {
            HttpPut httpPut = new HttpPut(request);
            HttpResponse httpResponse = mHttpClient.execute(httpPut);
            Log.i("Wolfram Cloud", "" + httpResponse.getStatusLine().getStatusCode() + ": " + httpPut.getURI().toString());
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    response += line;
                }
            }
            httpResponse.getEntity().consumeContent();
        } catch (Exception e) {
            Log.e("Wolfram Cloud", "WolframCloudConnection Renaming Cloud File Request Exception: " + e);
        }

        return response;
    }

    /**
     * Same as the PUT variant but with the POST method and no entity.
     */
    public String postRenameCloudFileRequest(String request) {
        String response = "";

        try {
            HttpPost httpPost = new HttpPost(request);
            HttpResponse httpResponse = mHttpClient.execute(httpPost);
            Log.i("Wolfram Cloud", "" + httpResponse.getStatusLine().getStatusCode() + ": " + httpPost.getURI().toString());
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    response += line;
                }
            }
            httpResponse.getEntity().consumeContent();
        } catch (Exception e) {
            Log.e("Wolfram Cloud", "WolframCloudConnection Renaming Cloud File Request Exception: " + e);
        }

        return response;
    }

    /**
     * POSTs the JSON object's text as a UTF-8 body labelled application/json; a null jsonObject
     * throws inside the try and yields "".
     */
    public String postLocationRequest(String request, JSONObject jsonObject) {
        String response = "";

        try {
            HttpPost httpPost = new HttpPost(request);
            StringEntity stringEntity = new StringEntity(jsonObject.toString(), HTTP.UTF_8);
            stringEntity.setContentType("application/json");
            httpPost.setEntity(stringEntity);
            HttpResponse httpResponse = mHttpClient.execute(httpPost);
            Log.i("Wolfram Cloud", "" + httpResponse.getStatusLine().getStatusCode() + ": " + httpPost.getURI().toString());
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    response += line;
                }
            }
            httpResponse.getEntity().consumeContent();
        } catch (Exception e) {
            Log.e("Wolfram Cloud", "WolframCloudConnection Location Cloud Request Exception: " + e);
        }

        return response;
    }

    /**
     * Sends a DELETE to the given URL; the body is returned only on 200, joined without line
     * breaks.
     */
    public String deleteCloudFileRequest(String request) {
        String response = "";

        try {
            HttpDelete httpDelete = new HttpDelete(request);
            HttpResponse httpResponse = mHttpClient.execute(httpDelete);
            Log.i("Wolfram Cloud", "" + httpResponse.getStatusLine().getStatusCode() + ": " + httpDelete.getURI().toString());
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    response += line;
                }
            }
            httpResponse.getEntity().consumeContent();
        } catch (Exception e) {
            Log.e("Wolfram Cloud", "WolframCloudConnection Deleting Cloud File Request Exception: " + e);
        }

        return response;
    }
}
