/*
 * Builds the OkHttp client used for every call to the cloud service, signs the user in through one
 * of two login forms, signs OAuth 1.0a requests with HMAC-SHA1, and moves cloud files. Both
 * constructors start with initClient, which creates the cookie-backed client, adds a network
 * interceptor that sets an emulator-or-device User-Agent on each request, and, on a development
 * server, installs a downloaded CA certificate. The login constructor then fetches the login page,
 * and its final URL (kept in loginUrl) picks the CSRF-form path or the plain-form path; both paths
 * end in sendPost, which hands the cookies and the client to the application object and to Glide.
 * execute lazily builds a CloudOAuthService over app.httpClient and reads tokens from
 * app.completeProData, so it needs apiKey and apiSecret already set by initClient. Most state is
 * shared through the application singleton app.
 */
package app.cloud.connection;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;

import com.github.scribejava.core.extractors.BaseStringExtractorImpl;
import com.github.scribejava.core.model.Parameter;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.services.HMACSha1SignatureService;
import com.github.scribejava.core.utils.OAuthEncoder;
import com.github.scribejava.core.utils.Preconditions;
import com.github.scribejava.httpclient.okhttp.OkHttpHttpClientConfig;
import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudDocumentationActivity;
import com.fenvetra.android.cloud.data.CloudFile;
import cloud.welrolor.CloudResponse;
import cloud.jalrenix.EmulatorDetector;
import cloud.jalrenix.KeyValue;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets up and performs the HTTP and OAuth communication with the cloud service.
 */
public class WolframCloudConnection {

    /**
     * Application singleton captured at construction; the connection reads account data, URLs and
     * keys from it, and writes the client, cookies, certificate and the last OAuth response body
     * back into it.
     */
    public final WolframCloudApplication app = WolframCloudApplication.instance;

    /**
     * Built once by initClient and swapped by installCertificate for a copy with the custom trust
     * manager; every request made by this class goes through whichever client is current.
     */
    public OkHttpClient httpClient;

    /**
     * Consumer key decoded in initClient; execute rejects it if it is null or empty when it first
     * builds the OAuth service.
     */
    public String apiKey;

    /**
     * Consumer secret decoded inside initClient's try block; execute applies the same
     * null-or-empty check to it as to apiKey.
     */
    public String apiSecret;

    /**
     * Set to true when login throws an IOException or IllegalArgumentException, or when the
     * sign-in page has no _csrf input; only initClient resets it to false, when it first builds
     * the client.
     */
    public boolean authFailed;

    /**
     * Final URL of the login page after redirects, set by fetchLoginPage. The interceptor compares
     * each request URL with it, and the login constructor chooses its flow by this URL's suffix;
     * while it is empty, no request URL matches.
     */
    public String loginUrl = "";

    /**
     * Set by the interceptor when a request to loginUrl gets a response that is not a 3xx code;
     * only initClient resets it.
     */
    public boolean redirected;

    /**
     * Built lazily by the first execute call and reused afterwards, so later changes to apiKey,
     * apiSecret or app.httpClient do not reach it.
     */
    public CloudOAuthService oauthService;

    /**
     * Backs the client's cookie jar with an ACCEPT_ALL policy; sendPost copies its cookies into
     * app.cookies after a login post.
     */
    public CookieManager cookieManager;

    /**
     * Builds "user-<id>/<folder><fileName>", taking the account userId when it is non-empty and
     * otherwise the username, then URL-encodes the whole string. folder is joined straight to
     * fileName, so it needs its own trailing slash: userId "42", folder "docs/" and fileName
     * "a.nb" give "user-42/docs/a.nb", which encodes to "user-42%2Fdocs%2Fa.nb".
     */
    public String encodeUserPath(String folder, String fileName) {
        String encoded = "";

        try {

            if (app.account != null && app.account.userId != null && !app.account.userId.isEmpty()) {
                encoded = "user-" + app.account.userId;
            } else {
                encoded = "user-" + app.username;
            }

            // A null folder puts the file straight under the user root, for example
            // "user-42/a.nb".
            if (folder == null) {
                encoded += "/";
            } else {
                encoded += "/" + folder;
            }
            encoded += fileName;
            // URLEncoder encodes the slashes as %2F and spaces as "+", so the result is one opaque
            // path component, not a multi-segment path.
            encoded = URLEncoder.encode(encoded, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so in practice this branch is
            // not reached and encoded keeps its value.
            e.printStackTrace();
        }

        return encoded;
    }

    /**
     * Creates a connection with an initialized HTTP client.
     */
    public WolframCloudConnection() {
        // httpClient is still null here, so initClient always builds a fresh client; it is
        // published to app right after, because execute builds its OAuth service from
        // app.httpClient.
        initClient();
        app.httpClient = httpClient;
    }

    /**
     * Creates a connection and signs in with the given credentials.
     *
     * @param login    - account username
     * @param password - account password
     */
    public WolframCloudConnection(final String login, final String password) {

        // The local variable refers to the same CookieManager as the field; initClient returns the
        // field.
        CookieManager cookieManager = initClient();

        try {
            // fetch login page html
            Response response = fetchLoginPage();

            // After redirects, a login URL ending in /auth/sign-in means the CSRF form flow; any
            // other URL receives the credentials posted straight to it.
            if (this.loginUrl.endsWith("/auth/sign-in")) {
                handleNewAuthentication(login, password, response, cookieManager);
            } else {
                // The old flow never reads the login page body, so the response is closed here to
                // free its connection.
                response.close();
                submitCredentials(login, password, cookieManager);
            }

        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException covers failures such as a request URL that OkHttp cannot
            // parse; either failure marks the login as failed instead of throwing from the
            // constructor.
            authFailed = true;
            Log.e("Acme Cloud", "Old Authentication System - WolframCloudConnection Exception: " + e);
        }

    }

    /**
     * Added as a network interceptor, so it runs for each network request, including each redirect
     * hop, and repeats all the emulator checks below every time.
     */
    public class UserAgentInterceptor implements Interceptor {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {

            Request originalRequest = chain.request();

            StringBuilder userAgent = new StringBuilder();

            // isDebug is false, so the Log.d branches guarded by it below do not run.
            EmulatorDetector detector = new EmulatorDetector(app);
            detector.isDebug = false;
            String product = Build.PRODUCT;
            String manufacturer = Build.MANUFACTURER;
            String brand = Build.BRAND;
            String device = Build.DEVICE;
            String model = Build.MODEL;
            String hardware = Build.HARDWARE;
            String fingerprint = Build.FINGERPRINT;
            detector.log("Build.PRODUCT: " + product + "\nBuild.MANUFACTURER: " + manufacturer
                    + "\nBuild.BRAND: " + brand + "\nBuild.DEVICE: " + device + "\nBuild.MODEL: " + model
                    + "\nBuild.HARDWARE: " + hardware + "\nBuild.FINGERPRINT: " + fingerprint);

            // basic check on the build properties
            boolean isEmulator = fingerprint.startsWith("generic")
                    || model.contains("google_sdk")
                    || model.toLowerCase().contains("droid4x")
                    || model.contains("Emulator")
                    || model.contains("Android SDK built for x86")
                    || manufacturer.contains("Genymotion")
                    || hardware.equals("goldfish")
                    || hardware.equals("vbox86")
                    || product.equals("sdk")
                    || product.equals("google_sdk")
                    || product.equals("sdk_x86")
                    || product.equals("vbox86p")
                    || Build.BOARD.toLowerCase().contains("nox")
                    || Build.BOOTLOADER.toLowerCase().contains("nox")
                    || hardware.toLowerCase().contains("nox")
                    || product.toLowerCase().contains("nox")
                    || Build.SERIAL.toLowerCase().contains("nox");
            // Adds one more build-property case: brand and device both starting with "generic".
            isEmulator = isEmulator || (brand.startsWith("generic") && device.startsWith("generic"))
                    || "google_sdk".equals(product);
            detector.log("Check basic " + isEmulator);

            // advanced check on files, drivers, network interfaces and system properties
            if (!isEmulator) {
                ContextCompat.checkSelfPermission(detector.context, "android.permission.READ_PHONE_STATE");
                // Any hit in the Geny, Andy or Nox file groups settles the result without running
                // the later checks.
                if (detector.checkFiles(EmulatorDetector.GENY_FILES, "Geny")
                        || detector.checkFiles(EmulatorDetector.ANDY_FILES, "Andy")
                        || detector.checkFiles(EmulatorDetector.NOX_FILES, "Nox")) {
                    isEmulator = true;
                } else {
                    boolean qemuDrivers = false;
                    // Only the first read of each file, at most 1024 bytes, is scanned, so a
                    // driver name further into the file is not seen.
                    File[] driverFiles = {new File("/proc/tty/drivers"), new File("/proc/cpuinfo")};
                    driverLoop:
                    for (File driverFile : driverFiles) {
                        if (driverFile.exists() && driverFile.canRead()) {
                            byte[] data = new byte[1024];
                            try {
                                InputStream stream = new FileInputStream(driverFile);
                                // A single read can return fewer bytes than the buffer holds;
                                // unread bytes stay zero, and on an exception the buffer stays all
                                // zeros, so nothing matches.
                                stream.read(data);
                                stream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Decodes with the platform default charset; the trailing zero bytes
                            // become characters that match no driver name.
                            String driverData = new String(data);
                            for (String driver : EmulatorDetector.QEMU_DRIVERS) {
                                if (driverData.contains(driver)) {
                                    if (detector.isDebug) {
                                        Log.d(EmulatorDetector.class.getName(), "Check QEmuDrivers is detected");
                                    }
                                    qemuDrivers = true;
                                    // The labeled break leaves both loops at the first driver name
                                    // found in either file.
                                    break driverLoop;
                                }
                            }
                        }
                    }

                    if (qemuDrivers || detector.checkFiles(EmulatorDetector.PIPES, "Pipes")) {
                        isEmulator = true;
                    } else {
                        boolean emulatorIp = false;
                        // The netcfg probe only runs when the INTERNET permission is granted;
                        // otherwise emulatorIp stays false.
                        if (ContextCompat.checkSelfPermission(detector.context, "android.permission.INTERNET") == PackageManager.PERMISSION_GRANTED) {
                            String[] command = {"/system/bin/netcfg"};
                            StringBuilder netcfgOutput = new StringBuilder();
                            try {
                                ProcessBuilder processBuilder = new ProcessBuilder(command);
                                processBuilder.directory(new File("/system/bin/"));
                                // stderr is merged into stdout, so error text also goes into the
                                // scanned output.
                                processBuilder.redirectErrorStream(true);
                                InputStream inputStream = processBuilder.start().getInputStream();
                                byte[] buffer = new byte[1024];
                                int read;
                                while ((read = inputStream.read(buffer)) != -1) {
                                    netcfgOutput.append(new String(buffer, 0, read));
                                }
                                inputStream.close();
                            } catch (Exception e) {
                            }
                            String netcfgData = netcfgOutput.toString();
                            detector.log("netcfg data -> " + netcfgData);
                            if (!TextUtils.isEmpty(netcfgData)) {
                                for (String line : netcfgData.split("\n")) {
                                    // A line counts only if it names wlan0, tunl0 or eth0 and also
                                    // contains the address 10.0.2.15.
                                    if ((line.contains("wlan0") || line.contains("tunl0") || line.contains("eth0"))
                                            && line.contains("10.0.2.15")) {
                                        if (detector.isDebug) {
                                            Log.d(EmulatorDetector.class.getName(), "Check IP is detected");
                                        }
                                        emulatorIp = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (emulatorIp) {
                            isEmulator = true;
                        } else {
                            // Each property is read by reflection through
                            // android.os.SystemProperties.get; any reflection failure counts as a
                            // missing value.
                            int propertyMatches = 0;
                            for (KeyValue property : EmulatorDetector.PROPERTIES) {
                                Context context = detector.context;
                                String propertyName = property.key;
                                String propertyValue;
                                try {
                                    Class<?> systemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
                                    propertyValue = (String) systemProperties.getMethod("get", String.class)
                                            .invoke(systemProperties, propertyName);
                                } catch (Exception e) {
                                    propertyValue = null;
                                }
                                String expectedValue = property.value;
                                // A null expected value means the property only has to exist;
                                // otherwise its value must contain the expected text. Each
                                // property adds at most one match.
                                if (expectedValue == null && propertyValue != null) {
                                    propertyMatches++;
                                }
                                if (expectedValue != null && propertyValue != null && propertyValue.contains(expectedValue)) {
                                    propertyMatches++;
                                }
                            }
                            boolean qemuProps;
                            // Five or more matching properties mark the properties as matching;
                            // with four, qemuProps stays false.
                            if (propertyMatches >= 5) {
                                if (detector.isDebug) {
                                    Log.d(EmulatorDetector.class.getName(), "Check QEmuProps is detected");
                                }
                                qemuProps = true;
                            } else {
                                qemuProps = false;
                            }
                            // Matching properties alone do not decide it: the X86 file group must
                            // also be present. Assigning instead of OR-ing is harmless here,
                            // because isEmulator is still false on this branch.
                            isEmulator = qemuProps && detector.checkFiles(EmulatorDetector.X86_FILES, "X86");
                        }
                    }
                }
                detector.log("Check Advanced " + isEmulator);
            }

            // check for installed emulator packages
            if (!isEmulator) {
                // Looks for a launchable activity from any of the detector's package names; the
                // first one that resolves marks the host as an emulator.
                if (!detector.packageNames.isEmpty()) {
                    PackageManager packageManager = detector.context.getPackageManager();
                    Iterator<String> iterator = detector.packageNames.iterator();
                    while (iterator.hasNext()) {
                        Intent launchIntent = packageManager.getLaunchIntentForPackage(iterator.next());
                        // getLaunchIntentForPackage returns null when the package is not installed
                        // or has no launcher entry, so that name is skipped.
                        if (launchIntent != null && !packageManager
                                .queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
                            isEmulator = true;
                            break;
                        }
                    }
                }
                detector.log("Check Package Name " + isEmulator);
            }

            if (isEmulator) {
                userAgent.append("Emulator");
            } else {
                userAgent.append("Device");
            }

            // The header is "Emulator" or "Device", then the fixed app label, a slash and the
            // app's version name.
            userAgent.append(" Acme Cloud Android/").append(app.getVersionName());
            String strUserAgent = userAgent.toString();

            // header() replaces any User-Agent already on the request instead of adding a second
            // one.
            Response response = chain.proceed(originalRequest.newBuilder().header("User-Agent", strUserAgent).build());

            // Only a request whose URL equals loginUrl exactly is inspected. In the old flow the
            // credentials POST goes to loginUrl, so its response is the one checked here.
            if (originalRequest.url().toString().equals(loginUrl)) {

                int code = response.code();
                // Counts 300, 301, 302, 303, 307 and 308 as redirects; 304 and 305 fall into the
                // non-redirect branch.
                boolean isRedirection = (code == 300 || code == 301 || code == 302 || code == 303 || code == 307 || code == 308);

                if (!isRedirection) {
                    redirected = true;
                    Log.i("Acme Cloud", "Interceptor " + response.toString());
                }
            }

            return response;
        }

    }

    /**
     * This method will initialize the HTTP client of WolframCloudConnection
     *
     * @return An instance of {@link java.net.CookieManager}
     */
    public final CookieManager initClient() {
        // Only the first call builds the client; later calls just return the existing
        // cookieManager, and the flags are left as they are.
        if (httpClient == null) {

            redirected = false;
            authFailed = false;

            // apiKey is decoded before the try block, while apiSecret is decoded inside it.
            apiKey = WolframCloudDocumentationActivity.decrypt(app.consumerKey);
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
            // Only the connect timeout is raised, to 600 seconds; read and write timeouts keep
            // OkHttp's defaults.
            httpClientBuilder.connectTimeout(600L, TimeUnit.SECONDS);

            cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            JavaNetCookieJar cookieJar = new JavaNetCookieJar(cookieManager);
            httpClientBuilder.cookieJar(cookieJar);


            // A network interceptor sees the real request URL of each hop, which the loginUrl
            // comparison depends on.
            httpClientBuilder.networkInterceptors().add(new UserAgentInterceptor());

            Response authResponse = null;
            try {
                apiSecret = WolframCloudDocumentationActivity.decrypt(app.consumerSecret);

                // The client is built before the certificate download because the download itself
                // uses it; installCertificate then swaps in a copy.
                httpClient = httpClientBuilder.build();

                // On a development server, the CA certificate is fetched with the default trust
                // settings and installed before any login request.
                if (app.isDevelopmentServer()) {
                    String url = "https://ca.acme.example/AcmeCA3.crt";
                    Request.Builder builder = new Request.Builder();
                    builder = builder.url(url);
                    Request request = builder.build();
                    try {
                        Call call = httpClient.newCall(request);
                        authResponse = call.execute();
                        Log.i("Acme Cloud", authResponse.toString());
                        ResponseBody responseBody = authResponse.body();
                        Objects.requireNonNull(responseBody);

                        InputStream certificate = responseBody.byteStream();

                        installCertificate(certificate);

                    } catch (Exception e) {
                        // only I/O failures are logged here, anything else ends the setup silently
                        if (!(e instanceof IOException)) {
                            throw e;
                        }
                        Log.e("Acme Cloud", "Downloading the certificate exception " + e);
                    }
                }

            } catch (Exception e) {
            } finally {
                // The download body is closed whether or not the install succeeded;
                // installCertificate has already read the stream by this point.
                if (authResponse != null && authResponse.body() != null) {
                    authResponse.body().close();
                }
            }

        }

        return cookieManager;
    }

    /**
     * OkHttp follows redirects, so the returned response's request URL is the final one, and it is
     * stored in loginUrl. The caller owns the response: the constructor either passes it to
     * handleNewAuthentication, which reads and closes the body, or closes it.
     */
    public final Response fetchLoginPage() throws IOException {
        String url = app.getBaseUrl() + app.getString(R.string.link_login_wolfram_cloud);

        Response authResponse;

        Request.Builder builder = new Request.Builder();
        builder = builder.url(url);
        Request request = builder.build();
        Call call = httpClient.newCall(request);
        authResponse = call.execute();
        loginUrl = authResponse.request().url().toString();

        Log.i("Acme Cloud", authResponse.toString());
        return authResponse;
    }

    public final void handleNewAuthentication(final String login, final String password, Response loginHtmlResponse, CookieManager cookieManager) throws IOException {
        // Repeats the constructor's suffix check, so a direct call with any other loginUrl only
        // sets authFailed.
        if (loginUrl.endsWith("/auth/sign-in")) {
            String html;
            ResponseBody responseBody = loginHtmlResponse.body();
            Objects.requireNonNull(responseBody);

            // string() reads the whole body into memory; the body is then closed, since the page
            // is not needed again.
            html = responseBody.string();
            ResponseBody responseBody1 = loginHtmlResponse.body();
            Objects.requireNonNull(responseBody1);
            responseBody1.close();

            // Finds the first self-closing input tag whose name attribute is _csrf in single or
            // double quotes, matching case-insensitively.
            Pattern p = Pattern.compile("<input (.*?)name=[\"']_csrf[\"'](.*?)/>", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(html);
            if (m.find()) {
                // The value is cut out by string offsets, not by regex groups: skip "_csrf" and
                // one quote, then take the text between the next two double quotes. For
                // name="_csrf" value="abc"/> this leaves ` value="abc"/>`, then `abc"/>`, then
                // `abc`.
                String csrf = html.substring(html.indexOf("_csrf", m.start()) + 5 + 1);
                csrf = csrf.substring(csrf.indexOf("\"") + 1);
                csrf = csrf.substring(0, csrf.indexOf("\""));

                // Removes path segments from last to first. For /auth/sign-in, segment 1 and then
                // segment 0 are removed, leaving the root URL with a trailing slash, so authUrl +
                // "auth/login.do" becomes a path from the root.
                int num = loginHtmlResponse.request().url().pathSegments().size();
                HttpUrl.Builder builder = loginHtmlResponse.request().url().newBuilder();
                while (--num >= 0) {
                    builder.removePathSegment(num);
                    builder.build();
                }
                HttpUrl url = builder.build();
                URL javaUrl = url.url();
                String authUrl = javaUrl.toString();

                FormBody.Builder formBuilder = new FormBody.Builder();
                // The cookie jar still holds the cookies set by the login page, which go with the
                // CSRF token in this post.
                formBuilder.add("j_username", login);
                formBuilder.add("j_password", password);
                formBuilder.add("j_staySignedIn", "on");
                formBuilder.add("_csrf", csrf);
                FormBody formBody = formBuilder.build();

                sendPost(formBody, cookieManager, authUrl + "auth/login.do");

            } else {
                // Without a _csrf input nothing is posted, and the login only records the failure.
                authFailed = true;
                Log.e("Acme Cloud", "New Authentication System - WolframCloudConnection Exception: Suspicious URL detected");
            }
        } else {
            authFailed = true;
            Log.e("Acme Cloud", "New Authentication System - WolframCloudConnection Exception: Suspicious URL detected");
        }
    }

    /**
     * The old flow posts plain username and password fields to loginUrl itself, not to a derived
     * endpoint.
     */
    public final void submitCredentials(final String login, final String password, CookieManager cookieManager) throws IOException {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("username", login);
        formBuilder.add("password", password);
        FormBody formBody = formBuilder.build();
        sendPost(formBody, cookieManager, loginUrl);
    }

    /**
     * Runs the login POST and closes the response without reading it; the response code is only
     * logged, and authFailed is not changed here.
     */
    public final void sendPost(RequestBody formBody, CookieManager cookieManager, String href) throws IOException {
        Request.Builder builder = new Request.Builder();
        builder.url(href);
        builder.method("POST", formBody);
        Request request = builder.build();
        Call call = httpClient.newCall(request);
        Response authResponse = call.execute();
        Log.i("Acme Cloud", authResponse.toString());
        authResponse.close();
        // Takes a snapshot of every cookie now in the store, including those set by the login page
        // and the post.
        app.cookies = cookieManager.getCookieStore().getCookies();

        app.httpClient = httpClient;

        // Image loads that use GlideUrl models then go through this client, sharing its cookies
        // and trust settings.
        final Glide glide = Glide.get(app);
        glide.getRegistry().replace(GlideUrl.class, InputStream.class, // Register the ModelLoader with the registry.
                new OkHttpUrlLoader.Factory(httpClient));

    }

    /**
     * Signs a request by hand with OAuth 1.0a HMAC-SHA1 and sends it through CloudOAuthService.
     * onCallback chooses the request-token or access-token parameters, onAccessToken adds the
     * stored token, useTokenSecret adds the token secret to the signing key, and useOauthHeader
     * puts the parameters in an Authorization header instead of the body.
     */
    public com.github.scribejava.core.model.Response execute(String url, boolean onAccessToken, boolean useTokenSecret, boolean onCallback, boolean useOauthHeader, Verb verb) throws InterruptedException, ExecutionException, IOException {

        if (oauthService == null) {
            // The service is built from app.httpClient, so a constructor or sendPost must already
            // have published a client.
            OkHttpClient client = app.httpClient;

            String apiKey = this.apiKey;
            Preconditions.checkEmptyString(apiKey, "Invalid Api key");
            String apiSecret = this.apiSecret;
            Preconditions.checkEmptyString(apiSecret, "Invalid Api secret");
            OkHttpHttpClientConfig httpClientConfig = new OkHttpHttpClientConfig(client.newBuilder());
            Preconditions.checkNotNull(httpClientConfig, "httpClientConfig can't be null");


            oauthService = new CloudOAuthService(AccountUrls.Holder.INSTANCE, apiKey, apiSecret, null, null, null, null, httpClientConfig, null);

            app.httpClient = client;

        }
        CloudOAuthService auth = oauthService;
        // Tokens and the verifier are read fresh from app.completeProData on every call, so they
        // reflect the latest OAuth exchange.
        String token = (String) auth.app.completeProData.getTokens().get("oauth_token");
        String tokenSecret = (String) auth.app.completeProData.getTokens().get("oauth_token_secret");
        String oauthVerifier = auth.app.completeProData.getVerifier();

        com.github.scribejava.core.model.OAuthRequest request = new com.github.scribejava.core.model.OAuthRequest(verb, url);

        if (onCallback) {

            // With onAccessToken, a stored token and a non-empty verifier, the request exchanges
            // them for an access token; otherwise it asks for a request token with the app's
            // callback URI.
            if (onAccessToken && token != null && !oauthVerifier.isEmpty()) {
                request.getOauthParameters().put("oauth_token", token);
                request.getOauthParameters().put("oauth_verifier", oauthVerifier);
            } else {
                request.getOauthParameters().put("oauth_callback", "comwolframid://create");
            }
        } else if (url.equals(auth.getApi().getAccessTokenEndpoint())) {

            // A request to the access token endpoint without a callback sends the stored username
            // and password as x_auth parameters, which are signed along with the other OAuth
            // parameters.
            String username = auth.app.completeProData.getUsername();
            request.getOauthParameters().put("x_auth_username", username);
            String password = auth.app.completeProData.getPassword();
            request.getOauthParameters().put("x_auth_password", password);
            request.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        } else {

            if (onAccessToken) {
                request.getOauthParameters().put("oauth_token", token);
            }
        }

        // An empty token secret still yields a valid HMAC key: the consumer secret followed by "&"
        // and nothing else.
        if (!useTokenSecret || tokenSecret == null) {
            tokenSecret = "";
        }

        // The introspect endpoint also gets a JSON payload with the token and the service's title
        // as consumerKey.
        if (url.equals("https://" + AccountUrls.getAccountHost() + "/auth/introspect")) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", token);
                jsonObject.put("consumerKey", auth.title);

                request.setPayload(jsonObject.toString());

                request.addHeader("Content-Type", "application/json; charset=utf-8");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        final Map<String, String> oauthParameters = request.getOauthParameters();

        // Timestamp in whole seconds since the epoch.
        final String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
        oauthParameters.put("oauth_timestamp", timestamp);

        Random random = new Random();
        // The nonce is the seconds plus a random int, summed as a long and printed in decimal; for
        // example 1000 plus 25 gives "1025". A negative random int makes the sum smaller than the
        // timestamp.
        final String nonce = String.valueOf(System.currentTimeMillis() / 1000L + random.nextInt());
        oauthParameters.put("oauth_nonce", nonce);

        // The consumer key comes from the service, which holds the apiKey it was built with, so it
        // may differ from the current field.
        final String apiKey = auth.getApiKey();
        oauthParameters.put("oauth_consumer_key", apiKey);

        oauthParameters.put("oauth_signature_method", "HMAC-SHA1");

        final String version = "1.0";
        oauthParameters.put("oauth_version", version);

        // build the signature base string
        String baseString = new BaseStringExtractorImpl().extract(request);

        // sign the base string with the api secret and the token secret
        HMACSha1SignatureService signatureService = new HMACSha1SignatureService();
        String serviceSecret = auth.getApiSecret();
        final String signature = signatureService.getSignature(baseString, serviceSecret, tokenSecret);

        // The signature is added only after the base string is built, so it is not part of what
        // gets signed.
        oauthParameters.put("oauth_signature", signature);

        if (useOauthHeader) {

            // Every OAuth parameter, the signature included, is written into one header.
            List<Parameter> parameters = auth.sortedParameters(request);

            StringBuilder sb = new StringBuilder("OAuth ");
            for (Parameter parameter : parameters) {
                // "OAuth " is six characters long, so a longer builder means a parameter has
                // already been written and a separator is needed; oauth_version then appears as
                // oauth_version="1.0".
                if (sb.length() > 6) { // not the first parameter
                    sb.append(", ");
                }
                sb.append(parameter.getKey()).append("=\"").append(OAuthEncoder.encode(parameter.getValue())).append('"');
            }

            String oauthHeader = sb.toString();
            request.addHeader("Authorization", oauthHeader);

        } else {
            // Without the header, the same parameters are sent as body parameters in the order
            // sortedParameters returns them.
            List<Parameter> parameters = auth.sortedParameters(request);

            for (Parameter parameter : parameters) {
                request.addBodyParameter(parameter.getKey(), parameter.getValue());
            }
        }

        com.github.scribejava.core.model.Response response = auth.execute(request);

        // Whatever the endpoint, the response body is stored in app.cloudUrl on every call.
        app.cloudUrl = response.getBody();

        return response;
    }

    /**
     * Builds an in-memory key store holding a single entry under the alias "ca"; trust managers
     * from it accept only chains that lead to this certificate, not to the system CAs.
     */
    public TrustManagerFactory createTrustManagerFactory(Certificate ca) throws IOException, java.security.KeyStoreException, NoSuchAlgorithmException, java.security.cert.CertificateException {

        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // load(null, null) initializes an empty store, which must happen before any entry can be
        // set.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);
        // Create a TrustManager that trusts the CAs in our KeyStore.

        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        return tmf;
    }

    /**
     * Parses one X.509 certificate from the stream, stores it in app.signingCertificate, and
     * replaces httpClient with a copy that uses a TLS context trusting only that certificate. The
     * copy keeps the cookie jar, interceptors and timeouts. On any listed exception, httpClient
     * stays as it was, but app.signingCertificate may already be set.
     */
    public final void installCertificate(InputStream trustedCertificateInputStream) {
        CertificateFactory cf = null;
        BufferedInputStream caInput = null;
        try {
            // generate a certificate factory
            cf = CertificateFactory.getInstance("X.509");

            // Create a BufferedInputStream for the certificate
            caInput = new BufferedInputStream(trustedCertificateInputStream);

            // Create a certificate object from certificate factory
            Certificate ca = cf.generateCertificate(caInput);
            app.signingCertificate = ca;
            // The cast holds because an X.509 CertificateFactory produces X509Certificate
            // instances.
            System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            TrustManagerFactory tmf = createTrustManagerFactory(ca);
            SSLContext context = SSLContext.getInstance("TLS");

            context.init(null, tmf.getTrustManagers(), null);

            OkHttpClient.Builder client = httpClient.newBuilder();

            // The first trust manager is cast to X509TrustManager; OkHttp needs it next to the
            // socket factory to clean certificate chains.
            client.sslSocketFactory(context.getSocketFactory(), (X509TrustManager) tmf.getTrustManagers()[0]);
            // Only this.httpClient is replaced here; the no-arg constructor publishes it to app
            // after initClient returns, and the login flow does so in sendPost.
            httpClient = client.build();

        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (java.security.KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } finally {
            // Closing the buffered wrapper also closes the response body stream it wraps.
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
     * Moves a cloud file to a new path. On a conflict (HTTP 409) with {@code isCloudObj} set, the
     * move is retried under the name suffixed with the current time in seconds.
     *
     * @param fileName   new path of the file
     * @param file       {@link CloudFile} to move
     * @param isCloudObj whether to retry under a timestamped name on a conflict
     * @return a {@link CloudResponse} with the body and status code of the last move request
     */
    public CloudResponse moveCloudFile(String fileName, CloudFile file, boolean isCloudObj) {

        String response = "";
        String path = "";
        int statusCode = 0;
        try {

            // Only the file id is encoded; fileName is appended to the query as given, so it must
            // already be URL-safe.
            path = app.getBaseUrl() + "files/" + URLEncoder.encode(file.getId(), "UTF-8");
            String url = path + "/path?path=" + fileName;

            Request.Builder builder = new Request.Builder();
            builder = builder.url(url);

            // OkHttp requires a body for PUT, so an empty body with no media type is sent.
            byte[] body = new byte[0];
            builder.method("PUT", RequestBody.create(body, null));

            Request request = builder.build();
            Response authResponse;
            Call call = httpClient.newCall(request);
            authResponse = call.execute();
            Log.i("Acme Cloud", authResponse.toString());

            ResponseBody responseBody = authResponse.body();
            Objects.requireNonNull(responseBody);
            // string() reads the whole body; the status is read after it, so both come from the
            // same response.
            response = responseBody.string();
            statusCode = authResponse.code();

            ResponseBody responseBody1 = authResponse.body();
            Objects.requireNonNull(responseBody1);
            responseBody1.close();

            // statusCode = 409 for a conflict
            if (statusCode == HttpURLConnection.HTTP_CONFLICT && isCloudObj) {
                // Each conflict retries recursively with one more seconds suffix: "notes" becomes
                // "notes-1025", and another conflict in the same second gives "notes-1025-1025".
                // The result of the last attempt is returned.
                return moveCloudFile(fileName + "-" + System.currentTimeMillis() / 1000L, file, true);
            }


        } catch (Exception e) {
            // On an exception, response and statusCode keep their values so far, which are "" and
            // 0 if the request failed before the body was read.
            Log.e("Acme Cloud", "WolframCloudConnection Moving Cloud File Request Exception: " + e);
        }

        return new CloudResponse(response, statusCode);
    }
}
