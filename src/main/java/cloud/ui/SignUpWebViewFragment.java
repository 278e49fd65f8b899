package cloud.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import app.cloud.connection.AccountUrls;
import app.cloud.task.OAuthRequestTask;

import com.github.scribejava.core.model.Verb;
import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudLoginActivity;
import com.fenvetra.android.cloud.data.CompleteProData;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Objects;
import java.util.StringTokenizer;

/**
 * Web view fragment for the sign-up page, which captures the OAuth
 * verifier from the callback URL and then requests an access token.
 */
public class SignUpWebViewFragment extends WebViewFragment implements
                OAuthRequestTask.OAuthCallback {
    /**
     * Default flags value.
     */
    public static final int DEFAULT_FLAGS = 0;
    /**
     * Calling activity application.
     */
    public WolframCloudApplication app = WolframCloudApplication.instance;
    /**
     * Callback fragment.
     */
    public SignUpWebViewFragment callbackFragment;
    /**
     * Verification status of this client.
     */
    public boolean verified;

    /**
     * Convert a query string into a structure with key, value pairs.
     *
     * @param queryString a query string.
     * @return key, value pairs.
     */
    public static HashMap<String, String> parseQuery(
            String queryString) {
        // Example: "oauth_token=t&oauth_verifier=v" gives {oauth_token=t, oauth_verifier=v}. Empty
        // pieces from "&&" are skipped, a repeated key keeps its last value, and "k=b=c" keeps
        // only "b".
        HashMap<String, String> result = new HashMap<>();
        StringTokenizer tokenizer = new StringTokenizer(queryString, "&");
        int tokenCount = tokenizer.countTokens();
        for (int i = 0; i < tokenCount; i++) {
            String pair = tokenizer.nextToken();
            StringTokenizer pairTokenizer = new StringTokenizer(pair, "=");
            // A pair without "=" gets an empty value. Only the value is URL-decoded; the key is
            // stored as it appears.
            String key = pairTokenizer.nextToken();
            String value = "";
            try {
                value = pairTokenizer.hasMoreTokens() ? URLDecoder.decode(
                        pairTokenizer.nextToken(), "UTF-8") : "";
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported
            }
            result.put(key, value);
        }
        return result;
    }

    /**
     * Start an OAuth request task.
     *
     * @param callbackFragment the callback for the task.
     * @param resourceUrl      the resource URL string.
     * @param accessToken      whether the request is for an access token.
     * @param authorize        flag passed to the task.
     * @param deleteCloudData  flag passed to the task.
     * @param saveBeforeRename flag passed to the task.
     * @param requestType      the type of request.
     */
    public static void startRequest(
            OAuthRequestTask.OAuthCallback callbackFragment,
            String resourceUrl,
            boolean accessToken,
            boolean authorize,
            boolean deleteCloudData,
            boolean saveBeforeRename,
            Verb requestType) {
        // The flags are forwarded to OAuthRequestTask in the same order they were received.
        final OAuthRequestTask requestTask = new OAuthRequestTask(
                callbackFragment,
                resourceUrl,
                accessToken,
                authorize,
                deleteCloudData,
                saveBeforeRename,
                requestType);
        requestTask.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        rootView = inflater.inflate(
                R.layout.frag_web_view,
                container,
                false);

        return rootView;
    }

    @Override
    public void onPause() {
        Objects.requireNonNull(app);
        // Clears every cookie in the app's shared WebView cookie store, not only this page's. With
        // a null callback, completion is not waited for.
        CookieManager.getInstance().removeAllCookies(null);
        super.onPause();
    }

    /* Set up the web view and request a token. */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupWebView();
        // Set before any access-token request, which the web view client starts with
        // callbackFragment.
        callbackFragment = this;
        WolframCloudLoginActivity activity = (WolframCloudLoginActivity)
                getActivity();
        if (activity != null) {
            Objects.requireNonNull(activity.getSupportActionBar())
                    .setDisplayShowTitleEnabled(false);
            activity.titleLinearLayout.setVisibility(View.VISIBLE);
            activity.toolbar.setBackgroundColor(
                    ContextCompat.getColor(
                            activity,
                            R.color.sign_up_for_wolframid_webview_fragment_tool_bar_background));
        }
        // Replaces the client installed by setupWebView so callback URLs are caught here.
        // setupWebView has already started loading url by then.
        webView.setWebViewClient(new SignUpWebViewClient());

        // A fresh CompleteProData for each sign-up, so a verifier from an earlier attempt is not
        // reused.
        app.completeProData = new CompleteProData();
        final String resourceUrl
                = "https://"
                + AccountUrls.getAccountHost()
                + "/auth/request-token";
        // Request-token call: not an access token, not authorize, deleteCloudData true,
        // saveBeforeRename false, sent as POST.
        startRequest(
                this,
                resourceUrl,
                false,
                false,
                true,
                false,
                Verb.POST);
    }

    /**
     * The web view client that watches for the callback URL.
     */
    public class SignUpWebViewClient extends WebViewFragmentClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Handle the callback URL.
         *
         * @param url - the URL.
         * @return whether the URL callback was captured.
         */
        public final boolean handleCallbackUrl(String url) {
            // E.g.,
            // "comwolframid://create?oauth_token=<data>&oauth_verifier=<data>"
            int index = DEFAULT_FLAGS;
            String verifier = url;
            if (verifier.contains("comwolframid://create")
                    && verifier.contains("oauth_verifier")) {
                // Store the oauth verifier token.
                index = verifier.indexOf("oauth_verifier")
                        + "oauth_verifier".length() + 1;
                verifier = verifier.substring(index);
                if (verifier.contains("&")) {
                    index = verifier.indexOf("&");
                    verifier = verifier.substring(0, index);
                }
                SignUpWebViewFragment.this.app.completeProData.setOAuthVerifier(
                        verifier);
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(
                WebView view,
                String url) {
            if (handleCallbackUrl(url)) {
                // verified is set before the access-token request starts.
                verified = true;
                final AccountUrls accountUrls = new AccountUrls();
                // Access-token request: accessToken, authorize and deleteCloudData true,
                // saveBeforeRename false, POST.
                startRequest(
                        callbackFragment,
                        accountUrls.getAccessTokenEndpoint(),
                        true,
                        true,
                        true,
                        false,
                        Verb.POST);
                // Returning true stops the web view from trying to load the comwolframid scheme
                // itself.
                return true;
            }
            // Any other URL returns false, so the web view loads it.
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(
                WebView view,
                WebResourceRequest request) {
            // This overload and the String one above must stay in step; which one is called
            // depends on the API level.
            if (handleCallbackUrl(request.getUrl().toString())) {
                verified = true;
                final AccountUrls accountUrls = new AccountUrls();
                startRequest(callbackFragment, accountUrls.getAccessTokenEndpoint(),
                        true,
                        true,
                        true,
                        false,
                        Verb.POST);
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
