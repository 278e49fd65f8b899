/*
 * Logs into the cloud service with OkHttp and then issues session requests through the same
 * client. OkHttp follows the login page's redirects itself, and the final URL it lands on becomes
 * the target of the credentials form POST. A network interceptor sees every real request: it can
 * rewrite the host, and it flags wrong credentials when the POST to that stored URL gets a
 * non-redirect reply. A failed exchange sets the network-error flag instead. The client and the
 * cookies it collected are then handed to the application object, and the request methods return
 * whole response bodies whatever their status.
 */
package com.fenvetra.android.cloud;

import android.util.Log;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;

import org.json.JSONObject;

public class WolframCloudConnectionOkHttp {
    /**
     * Stays "" until the first login response arrives, so during that request the interceptor's
     * URL check cannot match a real URL.
     */
    private String mCredentialsPostUrl = "";
    private boolean mIsWrongWolframIdOrPassword = false;
    private boolean mIsNetworkError = false;
    private WolframCloudApplication mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();

    private OkHttpClient mOkHttpClient;

    public WolframCloudConnectionOkHttp(String wolframId, String wolframIdPassword) {
        mOkHttpClient = new OkHttpClient();

        CookieManager cookieManager = new CookieManager();
        // Accepting all cookies lets the session cookies from every login hop and redirect be
        // stored and sent on later calls.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        mOkHttpClient.setCookieHandler(cookieManager);

        RequestBody postBody = new FormEncodingBuilder()
                .add("username", wolframId)
                .add("password", wolframIdPassword)
                .build();

        try {
            //First Request
            String firstRequestUrl = mWolframCloudApplication.getWolframCloudUrl() + mWolframCloudApplication.getString(R.string.link_login_wolfram_cloud);
            Request request1 = new Request.Builder()
                    .url(firstRequestUrl)
                    .build();

            // Added as a network interceptor, so it runs once per actual network exchange,
            // including each redirect hop, before the first login call goes out.
            mOkHttpClient.networkInterceptors().add(new LoggingInterceptor());

            Response response1 = mOkHttpClient.newCall(request1).execute();
            // The URL of the request that produced the final response, after redirects, becomes
            // where the credentials are posted.
            mCredentialsPostUrl = response1.request().urlString();
            Log.i("Wolfram Cloud", response1.toString());
            response1.body().close();

            //Second Request
            Request request2 = new Request.Builder()
                    .url(mCredentialsPostUrl)
                    .post(postBody)
                    .build();

            Response response2 = mOkHttpClient.newCall(request2).execute();
            Log.i("Wolfram Cloud", response2.toString());
            response2.body().close();


            // Stored even when the interceptor flagged wrong credentials; only an IOException
            // skips handing over cookies and client.
            mWolframCloudApplication.setHttpCookies(((CookieManager) mOkHttpClient.getCookieHandler()).getCookieStore().getCookies());
            mWolframCloudApplication.setOkHttpClient(mOkHttpClient);
        } catch (IOException e) {
            mIsNetworkError = true;
            Log.e("Wolfram Cloud", "WolframCloudConnection Exception: " + e);
        }
    }

    /**
     * Logs the number of cookies stored on the application object, then one name=value line per
     * cookie.
     */
    public void printCookies() {
        Log.i("Wolfram Cloud", "Number of cookies = " + mWolframCloudApplication.getHttpCookies().size());
        for (int i = 0; i < mWolframCloudApplication.getHttpCookies().size(); i++) {
            HttpCookie cookie = mWolframCloudApplication.getHttpCookies().get(i);
            String cookieString = cookie.getName() + "=" + cookie.getValue();
            Log.i("Wolfram Cloud", cookieString);
        }
    }

    class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            String requestUrl = originalRequest.urlString();

            Request newRequest;

            if (WolframCloudApplication.getWolframCloudApplication().isUseGenymotionLocalHostIp()) {
                String newUrl = requestUrl.replace("localhost", "10.0.3.2");
                newUrl = newUrl.replace("index.jsp", "");
                newRequest = originalRequest.newBuilder().url(newUrl).build();
            } else {
                newRequest = originalRequest;
            }

            Response response = chain.proceed(newRequest);
            String sentUrl = newRequest.urlString();
            // Compares the URL actually sent with the stored credentials URL; a direct answer to
            // that POST, rather than a redirect, marks the login as rejected.
            if (sentUrl.equals(mCredentialsPostUrl)) {
                if (!response.isRedirect()) {
                    mIsWrongWolframIdOrPassword = true;
                    Log.i("Wolfram Cloud", "Interceptor " + response.toString());
                }
            }

            return response;
        }
    }

    public boolean isWrongWolframIdOrPassword() {
        return mIsWrongWolframIdOrPassword;
    }

    public boolean isNetworkError() {
        return mIsNetworkError;
    }

    /**
     * Returns false without a request if either flag is set; since redirects are followed,
     * isSuccessful tests the final status for 2xx.
     */
    public boolean isConnected() {
        boolean isConnected = false;
        if (!mIsWrongWolframIdOrPassword && !mIsNetworkError) {
            try {
                if (null != mOkHttpClient) {
                    String requestUrl = mWolframCloudApplication.getWolframCloudUrl() + "app/";
                    Request request = new Request.Builder().url(requestUrl).build();
                    Response response = mOkHttpClient.newCall(request).execute();
                    Log.i("Wolfram Cloud", response.toString());
                    isConnected = response.isSuccessful();
                    response.body().close();
                }
            } catch (Exception e) {
                Log.e("Wolfram Cloud", "WolframCloudConnection Exception: " + e);
            }
        }
        return isConnected;
    }

    /**
     * Returns the full body text, line breaks kept, for any status code, so error pages come back
     * as content; exceptions give "".
     */
    public String requestCloud(String request) {
        String response = "";

        try {
            Request request1 = new Request.Builder().url(request).build();
            Response response1 = mOkHttpClient.newCall(request1).execute();
            Log.i("Wolfram Cloud", "" + response1);
            response = response1.body().string();
        } catch (Exception e) {
            Log.e("Wolfram Cloud", "WolframCloudConnection Request Exception: " + e);
        }

        return response;
    }

    public String putRenameCloudFileRequest(String request) {
        // Put and post requests need a body, so an empty byte array with no media type is sent.
        RequestBody renameBody = RequestBody.create(null, new byte[]{});

        // The request is built outside the try, so a malformed URL throws to the caller instead of
        // returning "".
        Request request1 = new Request.Builder()
                .url(request)
                .put(renameBody)
                .build();
        String response = "";

        try {
            Response response1 = mOkHttpClient.newCall(request1).execute();
            Log.i("Wolfram Cloud", "" + response1);
            response = response1.body().string();
        } catch (Exception e) {
            Log.e("Wolfram Cloud", "WolframCloudConnection Renaming Cloud File Request Exception: " + e);
        }

        return response;
    }

    /**
     * Same as the PUT variant but with the POST method and an empty body.
     */
    public String postRenameCloudFileRequest(String request) {
        RequestBody renameBody = RequestBody.create(null, new byte[]{});

        Request request1 = new Request.Builder()
                .url(request)
                .post(renameBody)
                .build();
        String response = "";

        try {
            Response response1 = mOkHttpClient.newCall(request1).execute();
            Log.i("Wolfram Cloud", "" + response1);
            response = response1.body().string();
        } catch (Exception e) {
            Log.e("Wolfram Cloud", "WolframCloudConnection Renaming Cloud File Request Exception: " + e);
        }

        return response;
    }

    public String postLocationRequest(String request, JSONObject jsonObject) {
        // Declares the body as UTF-8 JSON, so the object's text is sent with that content type.
        final MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");

        RequestBody jsonBody = RequestBody.create(JSON, jsonObject.toString());

        Request request1 = new Request.Builder()
                .url(request)
                .post(jsonBody)
                .build();
        String response = "";

        try {
            Response response1 = mOkHttpClient.newCall(request1).execute();
            // Reads the body before logging, unlike the other methods; string() reads it fully and
            // closes it.
            response = response1.body().string();
            Log.i("Wolfram Cloud", "" + response1);
        } catch (Exception e) {
            Log.e("Wolfram Cloud", "WolframCloudConnection Location Cloud Request Exception: " + e);
        }

        return response;
    }

    /**
     * Sends a DELETE with no body and returns the full response body for any status.
     */
    public String deleteCloudFileRequest(String request) {
        Request request1 = new Request.Builder()
                .url(request)
                .delete()
                .build();
        String response = "";

        try {
            Response response1 = mOkHttpClient.newCall(request1).execute();
            Log.i("Wolfram Cloud", "" + response1);
            response = response1.body().string();
        } catch (Exception e) {
            Log.e("Wolfram Cloud", "WolframCloudConnection Deleting Cloud File Request Exception: " + e);
        }

        return response;
    }
}
