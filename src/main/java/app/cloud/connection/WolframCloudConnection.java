package app.cloud.connection;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import b.t.m;

import c.b.a.m.q.g_2;

import com.github.scribejava.core.exceptions.OAuthException;
import com.github.scribejava.core.exceptions.OAuthParametersMissingException;
import com.github.scribejava.core.exceptions.OAuthSignatureException;
import com.github.scribejava.core.model.Verb;
import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudDocumentationActivity;
import com.fenvetra.android.cloud.data.CloudFile;
import cloud.ui.LoginFragment2;
import cloud.welrolor.CloudResponse;
import cloud.jalrenix.EmulatorDetector;
import cloud.jalrenix.KeyValue;

import g.a0;
import g.c0;
import g.d0;
import g.g0;
import g.h0;
import g.j0;
import g.w;
import g.x;
import g.y;
import g.z;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets up and performs the HTTP and OAuth communication with the cloud service.
 */
public class WolframCloudConnection {

    public final WolframCloudApplication app = WolframCloudApplication.instance;

    public c0 httpClient;

    public String apiKey;

    public String apiSecret;

    public boolean authFailed;

    public String loginUrl = "";

    public boolean redirected;

    public CloudOAuthService oauthService;

    public CookieManager cookieManager;

    public String encodeUserAgent(String dev, String userAgent) {
        String encoded = "";

        try {

            if (app.cloudClient != null && app.cloudClient.userId != null && !app.cloudClient.userId.isEmpty()) {
                encoded = "user-" + app.cloudClient.userId;
            } else {
                encoded = "user-" + app.accountId;
            }

            if (dev == null) {
                encoded += "/";
            } else {
                encoded += "/" + dev;
            }
            encoded += userAgent;
            encoded = URLEncoder.encode(encoded, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return encoded;
    }

    /**
     * Creates a connection with an initialized HTTP client.
     */
    public WolframCloudConnection() {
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

        CookieManager cookieManager = initClient();

        try {
            // fetch login page html
            h0 response = fetchLoginPage();

            if (this.loginUrl.endsWith("/auth/sign-in")) {
                handleNewAuthentication(login, password, response, cookieManager);
            } else {
                submitCredentials(login, password, cookieManager);
            }

        } catch (IOException | IllegalArgumentException e) {
            authFailed = true;
            Log.e("Acme Cloud", "Old Authentication System - WolframCloudConnection Exception: " + e);
        }

    }

    public class UserAgentInterceptor implements z {
        @Override
        public h0 a(z.a_2 chain) {

            g.l0.h.g_2 realChain = (g.l0.h.g_2) chain;
            d0 originalRequest = realChain.f;
            final String oldUrl = originalRequest.b.l;

            y url = originalRequest.b;
            String method = originalRequest.c_4;
            g0 body = originalRequest.e_4;
            Map tags;
            if (originalRequest.f.isEmpty()) {
                tags = new LinkedHashMap<>();
            } else {
                tags = new LinkedHashMap<>(originalRequest.f);
            }
            x.a_2 headersBuilder = originalRequest.d.c();
            headersBuilder.c("User-Agent");

            StringBuilder user_agent = new StringBuilder();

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
            isEmulator = isEmulator || (brand.startsWith("generic") && device.startsWith("generic"))
                    || "google_sdk".equals(product);
            detector.log("Check basic " + isEmulator);

            // advanced check on files, drivers, network interfaces and system properties
            if (!isEmulator) {
                b.i.c.a_2.a(detector.context, "android.permission.READ_PHONE_STATE");
                if (detector.checkFiles(EmulatorDetector.GENY_FILES, "Geny")
                        || detector.checkFiles(EmulatorDetector.ANDY_FILES, "Andy")
                        || detector.checkFiles(EmulatorDetector.NOX_FILES, "Nox")) {
                    isEmulator = true;
                } else {
                    boolean qemuDrivers = false;
                    File[] driverFiles = {new File("/proc/tty/drivers"), new File("/proc/cpuinfo")};
                    driverLoop:
                    for (File driverFile : driverFiles) {
                        if (driverFile.exists() && driverFile.canRead()) {
                            byte[] data = new byte[1024];
                            try {
                                InputStream stream = new FileInputStream(driverFile);
                                stream.read(data);
                                stream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String driverData = new String(data);
                            for (String driver : EmulatorDetector.QEMU_DRIVERS) {
                                if (driverData.contains(driver)) {
                                    if (detector.isDebug) {
                                        Log.d(EmulatorDetector.class.getName(), "Check QEmuDrivers is detected");
                                    }
                                    qemuDrivers = true;
                                    break driverLoop;
                                }
                            }
                        }
                    }

                    if (qemuDrivers || detector.checkFiles(EmulatorDetector.PIPES, "Pipes")) {
                        isEmulator = true;
                    } else {
                        boolean emulatorIp = false;
                        if (b.i.c.a_2.a(detector.context, "android.permission.INTERNET") == 0) {
                            String[] command = {"/system/bin/netcfg"};
                            StringBuilder netcfgOutput = new StringBuilder();
                            try {
                                ProcessBuilder processBuilder = new ProcessBuilder(command);
                                processBuilder.directory(new File("/system/bin/"));
                                processBuilder.redirectErrorStream(true);
                                InputStream inputStream = processBuilder.start().getInputStream();
                                byte[] buffer = new byte[1024];
                                while (inputStream.read(buffer) != -1) {
                                    netcfgOutput.append(new String(buffer));
                                }
                                inputStream.close();
                            } catch (Exception e) {
                            }
                            String netcfgData = netcfgOutput.toString();
                            detector.log("netcfg data -> " + netcfgData);
                            if (!TextUtils.isEmpty(netcfgData)) {
                                for (String line : netcfgData.split("\n")) {
                                    if ((line.contains("wlan0") || line.contains("tunl0") || line.contains("eth0"))
                                            && line.contains("")) {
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
                                if (expectedValue == null && propertyValue != null) {
                                    propertyMatches++;
                                }
                                if (expectedValue != null && propertyValue.contains(expectedValue)) {
                                    propertyMatches++;
                                }
                            }
                            boolean qemuProps;
                            if (propertyMatches >= 5) {
                                if (detector.isDebug) {
                                    Log.d(EmulatorDetector.class.getName(), "Check QEmuProps is detected");
                                }
                                qemuProps = true;
                            } else {
                                qemuProps = false;
                            }
                            isEmulator = qemuProps && detector.checkFiles(EmulatorDetector.X86_FILES, "X86");
                        }
                    }
                }
                detector.log("Check Advanced " + isEmulator);
            }

            // check for installed emulator packages
            if (!isEmulator) {
                if (!detector.packageNames.isEmpty()) {
                    PackageManager packageManager = detector.context.getPackageManager();
                    Iterator<String> iterator = detector.packageNames.iterator();
                    while (iterator.hasNext()) {
                        Intent launchIntent = packageManager.getLaunchIntentForPackage(iterator.next());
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
                user_agent.append("Emulator");
            } else {
                user_agent.append("Device");
            }

            user_agent.append(" Acme Cloud Android/").append(app.getVersionName());
            String strUserAgent = user_agent.toString();

            x.b_2 headersCompanion = x.c;
            headersCompanion.a("User-Agent");
            headersCompanion.b(strUserAgent, "User-Agent");
            headersBuilder.a("User-Agent", strUserAgent);
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            x headers = headersBuilder.b();
            Map immutableTags;
            if (tags.isEmpty()) {
                immutableTags = e.d.d_2.e();
            } else {
                immutableTags = Collections.unmodifiableMap(new LinkedHashMap<>(tags));
            }

            h0 response = realChain.b(new d0(url, method, headers, body, immutableTags));

            if (originalRequest.b.l.equals(loginUrl)) {

                int code = response.f;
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
        if (httpClient == null) {

            redirected = false;
            authFailed = false;

            apiKey = WolframCloudDocumentationActivity.decode(app.consumerKey);
            c0.a_2 httpClientBuilder = new c0.a_2();
            long timeoutMillis = TimeUnit.SECONDS.toMillis(600L);
            if (timeoutMillis > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("timeout too large.");
            }
            if (timeoutMillis == 0L) {
                throw new IllegalArgumentException("timeout too small.");
            }
            httpClientBuilder.y = (int) timeoutMillis;

            cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            a0 cookieJar = new a0(cookieManager);
            httpClientBuilder.j = cookieJar;


            httpClientBuilder.d.add(new UserAgentInterceptor());

            h0 authResponse = null;
            try {
                apiSecret = WolframCloudDocumentationActivity.decode(app.consumerSecret);

                httpClient = new c0(httpClientBuilder);

                if (app.isDevelopmentServer()) {
                    String url = "http://ca.acme.example/AcmeCA3.crt";
                    d0.a_2 builder = new d0.a_2();
                    builder = builder.f(url);
                    d0 request = builder.b();
                    try {
                        g.l0.g.e_2 call = (g.l0.g.e_2) httpClient.b(request);
                        authResponse = call.e();
                        Log.i("Acme Cloud", authResponse.toString());
                        j0 responseBody = authResponse.i;
                        Objects.requireNonNull(responseBody);

                        InputStream certificate = responseBody.n();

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
                if (authResponse != null && authResponse.i != null) {
                    authResponse.i.close();
                }
            }

        }

        return cookieManager;
    }

    public final h0 fetchLoginPage() {
        String url = app.getBaseUrl() + app.getString(R.string.link_login_wolfram_cloud);

        h0 authResponse;

        d0.a_2 builder = new d0.a_2();
        builder = builder.f(url);
        d0 request = builder.b();
        g.l0.g.e_2 call = (g.l0.g.e_2) httpClient.b(request);
        authResponse = call.e();
        loginUrl = authResponse.c_4.b.l;

        Log.i("Acme Cloud", authResponse.toString());
        return authResponse;
    }

    public final void handleNewAuthentication(final String login, final String password, h0 loginHtmlResponse, CookieManager cookieManager) throws IOException {
        if (loginUrl.endsWith("/auth/sign-in")) {
            String html;
            j0 responseBody = loginHtmlResponse.i;
            Objects.requireNonNull(responseBody);

            html = responseBody.B();
            j0 responseBody1 = loginHtmlResponse.i;
            Objects.requireNonNull(responseBody1);
            responseBody1.close();

            Pattern p = Pattern.compile("<input (.*?)name=[\"']_csrf[\"'](.*?)/>", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(html);
            boolean b = m.find();

            if (b) {
                String csrf = html.substring(html.indexOf("_csrf") + 5 + 1);
                csrf = csrf.substring(csrf.indexOf("\"") + 1);
                csrf = csrf.substring(0, csrf.indexOf("\""));

                int num = loginHtmlResponse.c_4.b.i.size();
                y.a_2 builder = loginHtmlResponse.c_4.b.f();
                while (--num >= 0) {
                    builder.g_3.remove(num);
                    if (builder.g_3.isEmpty()) {
                        builder.g_3.add("");
                    }
                    builder.a();
                }
                y url = builder.a();
                url = url.j();
                String authUrl = url.toString();

                w.a_2 formBuilder = new w.a_2();
                formBuilder.a("j_username", login);
                formBuilder.a("j_password", password);
                formBuilder.a("j_staySignedIn", "on");
                formBuilder.a("_csrf", csrf);
                w formBody = new w(formBuilder.a, formBuilder.b);

                sendPost(formBody, cookieManager, authUrl + "auth/login.do");

            } else {
                authFailed = true;
                Log.e("Acme Cloud", "New Authentication System - WolframCloudConnection Exception: Suspicious URL detected");
            }
        } else {
            authFailed = true;
            Log.e("Acme Cloud", "New Authentication System - WolframCloudConnection Exception: Suspicious URL detected");
        }
    }

    public final void submitCredentials(final String login, final String password, CookieManager cookieManager) {
        w.a_2 formBuilder = new w.a_2();
        formBuilder.a("username", login);
        formBuilder.a("password", password);
        w formBody = new w(formBuilder.a, formBuilder.b);
        sendPost(formBody, cookieManager, loginUrl);
    }

    public final void sendPost(g0 formBody, CookieManager cookieManager, String href) {
        d0.a_2 builder = new d0.a_2();
        builder.f(href);
        builder.d("POST", formBody);
        d0 request = builder.b();
        g.l0.g.e_2 call = (g.l0.g.e_2) httpClient.b(request);
        h0 authResponse = call.e();
        Log.i("Acme Cloud", authResponse.toString());
        app.cookies = cookieManager.getCookieStore().getCookies();

        app.httpClient = httpClient;

        final c.b.a.c_2 glide = c.b.a.c_2.b(app);
        glide.h.i(g_2.class, InputStream.class, // Register the ModelLoader with the registry.
                new c.b.a.l.a.c_2.a_2(httpClient));

    }

    public c.d.a.a.d.c_2 execute(String url, boolean onAccessToken, boolean useTokenSecret, boolean onCallback, boolean useOauthHeader, Verb verb) throws IOException {

        if (oauthService == null) {
            c0 client = app.httpClient;

            String app1 = this.apiKey;
            m.b(app1, "Invalid Api key");
            String apiSecret = this.apiSecret;
            m.b(apiSecret, "Invalid Api secret");
            c.d.a.b.a.a_2 httpClientConfig = new c.d.a.b.a.a_2(client.a());
            m.c(httpClientConfig, "httpClientConfig can't be null");


            WolframCloudApplication accountsApp = AccountUrls.app;
            oauthService = new CloudOAuthService(AccountUrls.Holder.INSTANCE, app1, apiSecret, null, null, null, null, httpClientConfig, null);

            app.httpClient = client;

        }
        CloudOAuthService auth = oauthService;
        String token = (String) auth.app.oauthTokenAndSecret.getTokens().get("oauth_token");
        String tokenSecret = (String) auth.app.oauthTokenAndSecret.getTokens().get("oauth_token_secret");
        String oauthVerifier = auth.app.oauthTokenAndSecret.getVerifier();

        OAuthRequest2 request = new OAuthRequest2(verb, url);

        if (onCallback) {

            if (onAccessToken && token != null && !oauthVerifier.isEmpty()) {
                request.oauthParameters.put("oauth_token", token);
                request.oauthParameters.put("oauth_verifier", oauthVerifier);
            } else {
                int a = LoginFragment2.DEFAULT_FLAGS;
                request.oauthParameters.put("oauth_callback", "comacmeid://create");
            }
        } else if (url.equals(auth.accountUrls.getAccessTokenUrl())) {

            String username = auth.app.oauthTokenAndSecret.getUsername();
            request.oauthParameters.put("x_auth_username", username);
            String password = auth.app.oauthTokenAndSecret.getPassword();
            request.oauthParameters.put("x_auth_password", password);
            request.headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        } else {

            if (onAccessToken) {
                request.oauthParameters.put("oauth_token", token);
            }
        }

        if (!useTokenSecret || tokenSecret == null) {
            tokenSecret = "";
        }

        if (url.equals("https://" + AccountUrls.getHost() + "/auth/introspect")) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", token);
                jsonObject.put("consumerKey", auth.title);

                String str = jsonObject.toString();

                request.resetPayload();
                request.stringPayload = str;

                request.headers.put("Content-Type", "application/json; charset=utf-8");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        final Map<String, String> oauthParameters = request.oauthParameters;

        final String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
        oauthParameters.put("oauth_timestamp", timestamp);

        Random random = new Random();
        final String nonce = String.valueOf(System.currentTimeMillis() / 1000L + random.nextInt());
        oauthParameters.put("oauth_nonce", nonce);

        final String apiKey = auth.consumerKey;
        oauthParameters.put("oauth_consumer_key", apiKey);

        oauthParameters.put("oauth_signature_method", "HMAC-SHA1");

        final String version = "1.0";
        oauthParameters.put("oauth_version", version);

        // build the signature base string
        m.c(request, "Cannot extract base string from a null object");
        if (oauthParameters == null || oauthParameters.size() <= 0) {
            throw new OAuthParametersMissingException(request);
        }
        String encodedVerb = c.d.a.a.g.a_2.b(request.verb.name());
        String requestUrl = request.url;
        String sanitizedUrl;
        if (requestUrl.startsWith("http://") && (requestUrl.endsWith(":80") || requestUrl.contains(":80/"))) {
            sanitizedUrl = requestUrl.replaceAll("\\?.*", "").replaceAll(":80", "");
        } else if (requestUrl.startsWith("https://") && (requestUrl.endsWith(":443") || requestUrl.contains(":443/"))) {
            sanitizedUrl = requestUrl.replaceAll("\\?.*", "").replaceAll(":443", "");
        } else {
            sanitizedUrl = requestUrl.replaceAll("\\?.*", "");
        }
        String encodedUrl = c.d.a.a.g.a_2.b(sanitizedUrl);

        List<c.d.a.a.d.a_2> allParameters = new ArrayList<>();
        List<c.d.a.a.d.a_2> queryParameters;
        try {
            queryParameters = new ArrayList<>();
            String query = new URL(request.url).getQuery();
            if (query != null && !query.isEmpty()) {
                for (String pair : query.split("&")) {
                    String[] keyValue = pair.split("=");
                    String key = c.d.a.a.g.a_2.a(keyValue[0]);
                    String value = keyValue.length > 1 ? c.d.a.a.g.a_2.a(keyValue[1]) : "";
                    queryParameters.add(new c.d.a.a.d.a_2(key, value));
                }
            }
            queryParameters.addAll(request.querystringParams.a);
        } catch (MalformedURLException e) {
            throw new OAuthException("Malformed URL", e);
        }
        allParameters.addAll(queryParameters);
        allParameters.addAll(request.bodyParams.a);
        List<c.d.a.a.d.a_2> oauthParameterList = new ArrayList<>();
        if (oauthParameters != null && !oauthParameters.isEmpty()) {
            for (Map.Entry<String, String> entry : oauthParameters.entrySet()) {
                oauthParameterList.add(new c.d.a.a.d.a_2(entry.getKey(), entry.getValue()));
            }
        }
        allParameters.addAll(oauthParameterList);
        List<c.d.a.a.d.a_2> sortedParameters = new ArrayList<>(allParameters);
        Collections.sort(sortedParameters);
        String normalizedParameters;
        if (sortedParameters.isEmpty()) {
            normalizedParameters = "";
        } else {
            StringBuilder builder = new StringBuilder();
            for (c.d.a.a.d.a_2 parameter : sortedParameters) {
                builder.append("&");
                builder.append(c.d.a.a.g.a_2.b(parameter.c).concat("=").concat(c.d.a.a.g.a_2.b(parameter.d)));
            }
            normalizedParameters = builder.substring(1);
        }
        String baseString = String.format("%s&%s&%s", encodedVerb, encodedUrl, c.d.a.a.g.a_2.b(normalizedParameters));

        // sign the base string with the api secret and the token secret
        c.d.a.a.f.a_2 signatureService = new c.d.a.a.f.a_2();
        String serviceSecret = auth.apiSecret;
        final String signature;
        try {
            m.b(baseString, "Base string can't be null or empty string");
            m.c(serviceSecret, "Api secret can't be null");
            signature = signatureService.a(baseString, c.d.a.a.g.a_2.b(serviceSecret) + "&" + c.d.a.a.g.a_2.b(tokenSecret));
        } catch (Exception e) {
            throw new OAuthSignatureException(baseString, e);
        }

        oauthParameters.put("oauth_signature", signature);

        if (useOauthHeader) {

            List<c.d.a.a.d.a_2> request1 = auth.extractOAuthParameters(request);

            StringBuilder sb = new StringBuilder("OAuth ");
            for (c.d.a.a.d.a_2 parameter1 : request1) {
                if (sb.length() > 6) { // not the first parameter
                    sb.append(", ");
                }
                sb.append(parameter1.c).append("=\"").append(c.d.a.a.g.a_2.b(parameter1.d)).append('"');
            }

            String oauthHeader1 = sb.toString();
            request.headers.put("Authorization", oauthHeader1);

        } else {
            List<c.d.a.a.d.a_2> request2 = auth.extractOAuthParameters(request);

            for (c.d.a.a.d.a_2 parameter2 : request2) {
                request.bodyParams.a.add(new c.d.a.a.d.a_2(parameter2.c, parameter2.d));
            }
        }

        c.d.a.a.d.c_2 response;
        if (request.stringPayload != null) {
            response = auth.httpClient.o(auth.userAgent, request.headers, request.verb, request.completeUrl(), request.stringPayload);
        } else {
            String completeUrl = request.completeUrl();
            String bodyContent = request.bodyParams.a();
            byte[] bytes;
            try {
                bytes = bodyContent.getBytes(Charset.defaultCharset().name());
            } catch (UnsupportedEncodingException e) {
                throw new OAuthException("Unsupported Charset: " + Charset.defaultCharset().name(), e);
            }
            response = auth.httpClient.g(auth.userAgent, request.headers, request.verb, completeUrl, bytes);
        }

        String body = response.f;

        if (body == null && response.g != null) {

            if ("gzip".equals(response.e.get("Content-Encoding"))) {
                m.c(response.g, "Cannot get String from a null object");
                response.f = c.d.a.a.g.b_2.a(new GZIPInputStream(response.g));

            } else {
                response.f = c.d.a.a.g.b_2.a(response.g);
            }
            body = response.f;

        }
        app.webViewUrl = body;

        return response;
    }

    public TrustManagerFactory createTrustManagerFactory(Certificate ca) throws IOException, java.security.KeyStoreException, NoSuchAlgorithmException, java.security.cert.CertificateException {

        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);
        // Create a TrustManager that trusts the CAs in our KeyStore.

        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        return tmf;
    }

    public final void installCertificate(InputStream trustedCertificateIndputStream) {
        CertificateFactory cf = null;
        BufferedInputStream caInput = null;
        try {
            // generate a certificate factory
            cf = CertificateFactory.getInstance("X.509");

            // Create a BufferedInputStream for the certificate
            caInput = new BufferedInputStream(trustedCertificateIndputStream);

            // Create a certificate object from certificate factory
            Certificate ca = cf.generateCertificate(caInput);
            app.signingCertificate = ca;
            System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            TrustManagerFactory tmf = createTrustManagerFactory(ca);
            SSLContext context = SSLContext.getInstance("TLS");

            context.init(null, tmf.getTrustManagers(), null);

            c0.a_2 client = httpClient.a();

            client.a(context.getSocketFactory(), (X509TrustManager) tmf.getTrustManagers()[0]);
            httpClient = new c0(client);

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
     * @return a {@link CloudResponse} with the body and status code of the first move request
     */
    public CloudResponse moveCloudFile(String fileName, CloudFile file, boolean isCloudObj) {

        String response = "";
        String path = "";
        int statusCode = 0;
        try {

            path = app.getBaseUrl() + "files/" + URLEncoder.encode(file.getId(), "UTF-8");
            String url = path + "/path?path=" + fileName;

            d0.a_2 builder = new d0.a_2();
            builder = builder.f(url);

            byte[] body = new byte[0];
            builder.d("PUT", g0.d(body, null));

            d0 request = builder.b();
            h0 authResponse;
            g.l0.g.e_2 call = (g.l0.g.e_2) httpClient.b(request);
            authResponse = call.e();
            Log.i("Acme Cloud", authResponse.toString());

            j0 responseBody = authResponse.i;
            Objects.requireNonNull(responseBody);
            response = responseBody.B();
            statusCode = authResponse.f;

            j0 responseBody1 = authResponse.i;
            Objects.requireNonNull(responseBody1);
            responseBody1.close();

            // statusCode = 409 for a conflict
            if (statusCode == 409 && isCloudObj) {
                moveCloudFile(fileName + "-" + System.currentTimeMillis() / 1000L, file, true);
            }


        } catch (Exception e) {
            Log.e("Acme Cloud", "WolframCloudConnection Moving Cloud File Request Exception: " + e);
        }

        return new CloudResponse(response, statusCode);
    }
}
