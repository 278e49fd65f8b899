package com.fenvetra.android.cloud.connection;

import android.util.Log;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * It initializes the okHttp client and connects to the Wolfram Cloud. It also
 * has functions that need to send requests to the Wolfram Cloud. Note that
 * the isConnected method performs a network request and must not run on the
 * main thread.
 */
public class WolframCloudConnectionOkHttp {
    private OkHttpClient mOkHttpClient;
    private CookieManager mCookieManager;
    private String mCredentialsPostUrl;
    private WolframCloudApplication mWolframCloudApplication;
    private boolean mIsWrongWolframIdOrPassword;
    private boolean mIsNetworkError;
    /* Name of the CSRF form field used by the new authentication system. */
    private final String CSRF_STRING = "_csrf";
    /* Selects which authentication flow the constructor uses. */
    private boolean mUseNewAuthenticationSystem = false;

    public WolframCloudConnectionOkHttp(String wolframId, String password) {
        mCredentialsPostUrl = "";
        mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
        // The flag is false and never changed here, so the constructor always takes the old flow,
        // which still switches to the new one when the login page is the sign-in page.
        if (mUseNewAuthenticationSystem) {
            initializeOkHttpParametersAndConnectUsingNewAuthenticationSystem(wolframId, password);
        } else {
            initializeOkHttpParametersAndConnectUsingOldAuthenticationSystem(wolframId, password);
        }
    }

    /**
     * It initializes the OkHttpClient and connects to the Wolfram Cloud with the the new
     * Authentication System.
     */
    private void initializeOkHttpParametersAndConnectUsingNewAuthenticationSystem(String wolframId, String password) {
        CookieManager cookieManager = initializeOkHttpParameters(wolframId, password);
        connectUsingNewAuthenticationSystem(cookieManager, wolframId, password);
    }

    private void connectUsingNewAuthenticationSystem(CookieManager cookieManager, String wolframId, String password) {
        try {
            Response response = loadLoginPage();
            postInformationToTheCredentialsUrlInNewAuthenticationSystem(wolframId, password, response, cookieManager);
        } catch (IOException e) {
            // Any I/O failure during login counts as a network error, so isConnected will not try
            // the server.
            mIsNetworkError = true;
            Log.e("Wolfram Cloud", "New Authentication System - WolframCloudConnection Exception: " + e);
        }
    }

    /**
     * It initializes the OkHttpClient and the cookie manager.
     *
     * @return it returns the cookie manager.
     */
    private CookieManager initializeOkHttpParameters(String wolframId, String password) {
        // Setup runs only while no client exists. The error flags are reset here and nowhere else.
        if (mOkHttpClient == null) {
            mIsWrongWolframIdOrPassword = false;
            mIsNetworkError = false;
            OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
            // Read timeout of 600 seconds; connect and write timeouts stay at OkHttp defaults.
            okHttpClientBuilder.readTimeout(600, TimeUnit.SECONDS);
            mCookieManager = new CookieManager();
            // ACCEPT_ALL is needed so that cookies from redirect hops on other hosts are kept for
            // the session.
            mCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieJar cookieJar = new JavaNetCookieJar(mCookieManager);
            okHttpClientBuilder.cookieJar(cookieJar);
            // Added as a network interceptor rather than an application interceptor, so it runs
            // once per hop, including each redirect, and the check below can see redirect status
            // codes.
            okHttpClientBuilder.networkInterceptors().add(new LoggingInterceptor());
            mOkHttpClient = okHttpClientBuilder.build();
            // The CA is fetched with the default-trust client. makeWolframCAKnown then replaces
            // mOkHttpClient with a copy that trusts that CA. If the download or parse fails, the
            // client keeps its default trust and only a log entry shows it.
            if (mWolframCloudApplication.isServerDevelOrTest()) {
                Request request = new Request.Builder()
                        .url("https://certificates.example/ca.crt")
                        .build();
                try {
                    Response response = mOkHttpClient.newCall(request).execute();
                    Log.i("Wolfram Cloud", response.toString());
                    InputStream caInput = response.body().byteStream();
                    makeWolframCAKnown(caInput);
                } catch (IOException e) {
                    Log.e("Wolfram Cloud", "Downloading the certificate exception " + e);
                }
            }
        }
        return mCookieManager;
    }

    /**
     * It loads the login page and stores the url it ends up at as the
     * credentials url, which is the url used for sending the Wolfram ID and
     * the password.
     *
     * @return Response of the loaded login page
     * @throws IOException
     */
    private Response loadLoginPage() throws IOException {
        String url = mWolframCloudApplication.getWolframCloudUrl()
                + mWolframCloudApplication.getString(R.string.link_login_wolfram_cloud);
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = mOkHttpClient.newCall(request).execute();
        // This is the URL the request finally reached after redirects, not the one requested. It
        // becomes the input to isNewAuthenticationSystem and, in the old flow, the credentials URL.
        mCredentialsPostUrl = response.request().url().toString();
        Log.i("Wolfram Cloud", response.toString());
        return response;
    }

    /**
     * Posts the information to the credentials url and sets the cookie for the application in the new
     * authentication system.
     *
     * @param wolframId     is the Wolfram ID of the user to get connected to the Wolfram Cloud
     * @param password      is the password of the user to get connected to the Wolfram Cloud
     * @param response      is the Response of the loaded login page
     * @param cookieManager is the CookieManager
     * @throws IOException
     */
    private void postInformationToTheCredentialsUrlInNewAuthenticationSystem(String wolframId, String password,
                                                                             Response response, CookieManager cookieManager)
            throws IOException {
        // The body is parsed only when the final URL is the sign-in page. Anything else is
        // reported as a network error, not as wrong credentials.
        if (isNewAuthenticationSystem(mCredentialsPostUrl)) {
            // string() consumes the body, so this response cannot be read again.
            String body = response.body().string();
            Pattern pattern;
            Matcher matcher;
            pattern = Pattern.compile("<input (.*?)name=[\"']" + CSRF_STRING + "[\"'](.*?)/>", Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(body);
            if (matcher.find()) {
                // The token is located with indexOf from the start of the regex match, so an
                // earlier "_csrf" in the page is skipped. The value is the text between the next
                // two double quotes. For example, with `<input
                // name="_csrf" value="abc"/>` the index lands just past `_csrf"`, the next quote
                // opens "abc", and the one after closes it. If no quote follows, substring(0, -1)
                // throws StringIndexOutOfBoundsException, which the IOException handlers in the
                // callers do not catch.
                int csrfTokenIndex = body.indexOf(CSRF_STRING, matcher.start()) + CSRF_STRING.length() + 1;
                String csrfTokenString = body.substring(csrfTokenIndex);
                int valueIndex = csrfTokenString.indexOf("\"") + 1;
                String valueString = csrfTokenString.substring(valueIndex);
                int tokenEndIndex = valueString.indexOf("\"");
                String csrfToken = valueString.substring(0, tokenEndIndex);
                String credentialsPostUrlWithNoPathSegments = removePathSegmentsFromResponseUrl(response);
                RequestBody requestBody = returnRequestBodyForNewAuthenticationSystem(wolframId, password,
                        csrfToken);
                postInformationToTheCredentialsUrl(requestBody, cookieManager,
                        credentialsPostUrlWithNoPathSegments + "auth/login.do");
            } else {
                handleNetworkErrorInNewAuthenticationSystem();
            }
        } else {
            handleNetworkErrorInNewAuthenticationSystem();
        }
    }

    private RequestBody returnRequestBodyForNewAuthenticationSystem(String wolframId, String password,
                                                                    String csrfToken) {
        FormBody.Builder formBodyBuilder = new FormBody.Builder()
                .add("j_username", wolframId)
                .add("j_password", password)
                .add("j_staySignedIn", "on")
                .add(CSRF_STRING, csrfToken);
        RequestBody requestBody = formBodyBuilder.build();
        return requestBody;
    }

    /**
     * It removes all path segments from the response url, leaving only the
     * scheme, host and port followed by a slash.
     *
     * @param response the response which includes url information.
     * @return url with no path segments.
     */
    private String removePathSegmentsFromResponseUrl(Response response) {
        int credentialsPostUrlPathSegmentsSize = response.request().url().pathSegments().size();
        HttpUrl.Builder httpUrlBuilder = response.request().url().newBuilder();
        for (int i = credentialsPostUrlPathSegmentsSize - 1; i >= 0; i--) {
            httpUrlBuilder.removePathSegment(i).build();
        }
        return httpUrlBuilder.build().url().toString();
    }

    private void handleNetworkErrorInNewAuthenticationSystem() {
        // Both a missing CSRF field and an unexpected login URL end here.
        mIsNetworkError = true;
        Log.e("Wolfram Cloud", "New Authentication System - WolframCloudConnection Exception: " +
                "Suspicious URL detected");
    }

    private void initializeOkHttpParametersAndConnectUsingOldAuthenticationSystem(String wolframId, String password) {
        CookieManager cookieManager = initializeOkHttpParameters(wolframId, password);
        connectUsingOldAuthenticationSystem(cookieManager, wolframId, password);
    }

    private void connectUsingOldAuthenticationSystem(CookieManager cookieManager, String wolframId, String password) {
        try {
            Response response = loadLoginPage();
            // Even with the old flow selected, a login redirect that ends on the sign-in page is
            // handled by the new flow.
            if (isNewAuthenticationSystem(mCredentialsPostUrl)) {
                postInformationToTheCredentialsUrlInNewAuthenticationSystem(wolframId, password, response,
                        cookieManager);
            } else {
                response.close();
                createRequestBodyAndPostInformationToTheCredentialsUrlInOldAuthenticationSystem(wolframId,
                        password, cookieManager);
            }
        } catch (IOException e) {
            mIsNetworkError = true;
            Log.e("Wolfram Cloud", "Old Authentication System - WolframCloudConnection " +
                    "Exception: " + e);
        }
    }

    private boolean isNewAuthenticationSystem(String credentialsPostUrl) {
        // Matches on the final redirected login URL, so the server decides the flow, not
        // mUseNewAuthenticationSystem.
        return credentialsPostUrl.endsWith("/auth/sign-in");
    }

    private void createRequestBodyAndPostInformationToTheCredentialsUrlInOldAuthenticationSystem(String wolframId, String password,
                                                                                                 CookieManager cookieManager)
            throws IOException {
        FormBody.Builder formBodyBuilder = new FormBody.Builder()
                .add("username", wolframId)
                .add("password", password);
        RequestBody requestBody = formBodyBuilder.build();
        postInformationToTheCredentialsUrl(requestBody, cookieManager, mCredentialsPostUrl);
    }

    /**
     * Posts the information to the credentials url and saves the cookies and the client for the
     * application.
     *
     * @param requestBody           is the RequestBody
     * @param cookieManager         is the CookieManager
     * @param credentialsPostUrl    is the credentials post url
     * @throws IOException
     */
    private void postInformationToTheCredentialsUrl(RequestBody requestBody, CookieManager cookieManager,
                                                    String credentialsPostUrl)
            throws IOException {
        mCredentialsPostUrl = credentialsPostUrl;
        Request request = new Request.Builder()
                .url(credentialsPostUrl)
                .post(requestBody)
                .build();
        Response response = mOkHttpClient.newCall(request).execute();
        Log.i("Wolfram Cloud", response.toString());
        response.close();
        // Cookies are stored whatever the response status. The same client, with its cookie jar,
        // is handed over so later requests reuse the session.
        mWolframCloudApplication.setHttpCookies(cookieManager.getCookieStore().getCookies());
        mWolframCloudApplication.setOkHttpClient(mOkHttpClient);
    }

    /**
     * It prints the number and the names of the cookies.
     */
    public void printCookies() {
        Log.i("Wolfram Cloud", "Number of cookies = " + mWolframCloudApplication.getHttpCookies().size());
        for (int i = 0; i < mWolframCloudApplication.getHttpCookies().size(); i++) {
            HttpCookie cookie = mWolframCloudApplication.getHttpCookies().get(i);
            String cookieString = cookie.getName();
            Log.i("Wolfram Cloud", cookieString);
        }
    }

    public boolean isWrongWolframIdOrPassword() {
        return mIsWrongWolframIdOrPassword;
    }

    public boolean isNetworkError() {
        return mIsNetworkError;
    }

    /**
     * Checks whether there is a connection to the Wolfram Cloud or not.
     *
     * @return true if there is a connection to the Wolfram Cloud.
     */
    public boolean isConnected() {
        boolean isConnected = false;
        // No request is made once either flag is set. Success means the "app/" page returned a 2xx
        // status.
        if (!mIsWrongWolframIdOrPassword && !mIsNetworkError) {
            try {
                if (mOkHttpClient != null) {
                    String url = mWolframCloudApplication.getWolframCloudUrl() + "app/";
                    Request request = new Request.Builder()
                            .url(url)
                            .build();
                    Response response = mOkHttpClient.newCall(request).execute();
                    Log.i("Wolfram Cloud", response.toString());
                    isConnected = response.isSuccessful();
                    response.close();
                }
            } catch (Exception e) {
                Log.e("Wolfram Cloud", "WolframCloudConnection Exception: " + e);
            }
        }
        return isConnected;
    }

    /**
     * Contacts the wolfram cloud.
     *
     * @param request the url of the request.
     * @return it returns the response as a String.
     */
    public String requestCloud(String request) {
        // Returns "" on any exception, so callers cannot tell a failure from an empty body.
        String responseStr = "";
        try {
            Request requestVariable = new Request.Builder()
                    .url(request)
                    .build();
            Response response = mOkHttpClient.newCall(requestVariable).execute();
            Log.i("Wolfram Cloud", "" + response);
            responseStr = response.body().string();
        } catch (Exception e) {
            Log.e("Wolfram Cloud", "WolframCloudConnection Request Exception: " + e);
        }
        return responseStr;
    }

    /**
     * Contacts the wolfram cloud.
     *
     * @param renameRequest the request url, which includes the new name of the file.
     * @return it returns the response as a String.
     */
    public String putRenameCloudFileRequest(String renameRequest) {
        Request request = new Request.Builder()
                .url(renameRequest)
                .put(RequestBody.create(null, new byte[0]))
                .build();
        String responseStr = "";
        try {
            Response response = mOkHttpClient.newCall(request).execute();
            Log.i("Wolfram Cloud", response.toString());
            responseStr = response.body().string();
        } catch (Exception e) {
            Log.e("Wolfram Cloud", "WolframCloudConnection Renaming Cloud File Request Exception: " + e);
        }
        return responseStr;
    }

    /**
     * Contacts the wolfram cloud.
     *
     * @param cloudUpdateRequest the request url, which includes the file location in the wolfram
     *                           cloud.
     * @return it returns the response as a String.
     */
    public String postRenameCloudFileRequest(String cloudUpdateRequest) {
        Request request = new Request.Builder()
                .url(cloudUpdateRequest)
                .post(RequestBody.create(null, new byte[0]))
                .build();
        String responseStr = "";
        try {
            Response response = mOkHttpClient.newCall(request).execute();
            Log.i("Wolfram Cloud", response.toString());
            responseStr = response.body().string();
        } catch (Exception e) {
            Log.e("Wolfram Cloud", "WolframCloudConnection Renaming Cloud File Request Exception: " + e);
        }
        return responseStr;
    }

    /**
     * It posts the JSON object to the given url to create a new cloud location.
     *
     * @param cloudRequest the request url which includes the user path in the cloud.
     * @param jsonObject   the JSON content that we want to add to the new location.
     * @return it returns the response as a String.
     */
    public String postLocationRequest(String cloudRequest, JSONObject jsonObject) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // The JSON object's string form is sent as the UTF-8 request body.
        RequestBody body = RequestBody.create(JSON, jsonObject.toString());
        Request request = new Request.Builder()
                .url(cloudRequest)
                .post(body)
                .build();
        String responseString = "";
        try {
            Response response = mOkHttpClient.newCall(request).execute();
            responseString = response.body().string();
            Log.i("Wolfram Cloud", response.toString());
        } catch (Exception e) {
            Log.e("Wolfram Cloud", "WolframCloudConnection Location Cloud Request Exception: " + e);
        }
        return responseString;
    }

    /**
     * Contacts the wolfram cloud.
     *
     * @param deleteRequest the url of the request.
     * @return it returns the response as a String.
     */
    public String deleteCloudFileRequest(String deleteRequest) {
        Request request = new Request.Builder()
                .url(deleteRequest)
                .delete()
                .build();
        String responseStr = "";
        try {
            Response response = mOkHttpClient.newCall(request).execute();
            Log.i("Wolfram Cloud", response.toString());
            responseStr = response.body().string();
        } catch (Exception e) {
            Log.e("Wolfram Cloud", "WolframCloudConnection Deleting Cloud File Request Exception: " + e);
        }
        return responseStr;
    }

    /**
     * It makes the given CA certificate trusted by the OkHttpClient, so that
     * the devel or test connection can be trusted.
     */
    private void makeWolframCAKnown(InputStream caIn) {
        InputStream caInput = null;
        try {
            // Uses the "BC" provider. If it is missing, NoSuchProviderException is caught and the
            // client is left unchanged.
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            caInput = new BufferedInputStream(caIn);
            Certificate ca = cf.generateCertificate(caInput);
            mWolframCloudApplication.setCertificate(ca);
            System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            TrustManagerFactory trustManagerFactory = getTrustManagersOfTheWolframCA(ca);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null,
                    trustManagerFactory.getTrustManagers(),
                    null);
            // newBuilder keeps the cookie jar, timeout and interceptor, so only the SSL settings
            // change.
            mOkHttpClient = mOkHttpClient.newBuilder()
                    .sslSocketFactory(sslContext.getSocketFactory(),
                            (X509TrustManager) trustManagerFactory.getTrustManagers()[0])
                    .build();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } finally {
            if (caInput != null) {
                try {
                    caInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns a trust manager factory whose key store contains only the given certificate.
     *
     * @return the trust manager factory that trusts the given certificate.
     */
    public TrustManagerFactory getTrustManagersOfTheWolframCA(Certificate certificate)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // A KeyStore must be loaded before use. Loading with null creates an empty store.
        keyStore.load(null, null);
        // The key store holds only this certificate, so the rebuilt client accepts only servers
        // whose chain leads to this CA, not the system CAs.
        keyStore.setCertificateEntry("ca", certificate);
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);
        return tmf;
    }

    private class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String requestUrlString = request.url().toString();
            if (WolframCloudApplication.getWolframCloudApplication().isUseGenymotionLocalHostIp()) {
                String newRequestUrlString = requestUrlString
                        .replace("localhost", "10.0.3.2")
                        .replace("index.jsp", "");
                request = request.newBuilder()
                        .url(newRequestUrlString)
                        .build();
            } else if (WolframCloudApplication.getWolframCloudApplication().isUseAndroidEmulatorLocalHostIp()) {
                String newRequestUrlString = requestUrlString
                        .replace("localhost", "10.0.2.2")
                        .replace("index.jsp", "");
                request = request.newBuilder()
                        .url(newRequestUrlString)
                        .build();
            }
            // The User-Agent is replaced rather than added, so only one such header is sent.
            request = request.newBuilder()
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", "Wolfram Cloud Android/" + mWolframCloudApplication.getVersion())
                    .build();
            Response response = chain.proceed(request);
            // Only a request whose URL equals mCredentialsPostUrl is checked. Because this is a
            // network interceptor, it sees the raw 3xx before OkHttp follows it. A credentials
            // POST that is not answered with a redirect therefore marks the ID or password as
            // wrong. The login page GET is not checked on the first load, because loadLoginPage
            // stores the URL only after its call returns.
            if (request.url().toString().equals(mCredentialsPostUrl)) {
                if (!response.isRedirect()) {
                    mIsWrongWolframIdOrPassword = true;
                    Log.i("Wolfram Cloud", "Interceptor " + response.toString());
                }
            }
            return response;
        }
    }

}
