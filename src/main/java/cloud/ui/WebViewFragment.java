package cloud.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudLoginActivity;

import java.nio.charset.StandardCharsets;

/**
 * This fragment opens a web page in a web view and shows a loading view
 * until the page has finished.
 */
public class WebViewFragment extends Fragment {
    /**
     * Common value for no value.
     */
    public static final int NO_VALUE = 0;

    /**
     * The web view.
     */
    public WebView webView;

    /**
     * Saved URL.
     */
    public String url;
    /**
     * Current page title.
     */
    public String title;
    /**
     * Main view.
     */
    public View rootView;
    /**
     * Loading view.
     */
    public View loadingView;

    /**
     * Calling activity application.
     */
    public WolframCloudApplication app = WolframCloudApplication.instance;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        rootView = inflater.inflate(R.layout.frag_web_view,
                container, false);

        return rootView;
    }

    /**
     * Saves url and title so onCreate can restore them when the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("url", url);
        savedInstanceState.putString("title", title);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupWebView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null Bundle or a missing key leaves url and title at their current values, such as
        // those from setUrlAndTitle.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("url")) {
                url = savedInstanceState.getString("url");
            }
            if (savedInstanceState.containsKey("title")) {
                title = savedInstanceState.getString("title");
            }
        }
    }

    /**
     * Decode a stored value with a key derived from an icon resource.
     *
     * @param value the stored value.
     * @return the decoded text.
     */
    public final String decryptValue(String value) {
        byte[] resourceBytes = this.app.loadPngResource(R.drawable.cdf_icon_grid);
        byte[] key = this.app.md5Hex(resourceBytes).getBytes();
        byte[] decrypted = this.app.xorBytes(this.app.parseBytes(value), key);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    /**
     * Create the WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public final void setupWebView() {
        // Get a handle to the activity via the fragment.
        WolframCloudLoginActivity activity = (WolframCloudLoginActivity) getActivity();

        // rootView must already be inflated, or this lookup throws NullPointerException.
        webView = rootView.findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewFragmentClient());
        // JavaScript is turned on for every page this view loads, including followed links.
        webView.getSettings().setJavaScriptEnabled(true);

        decryptValue(app.consumerKey);
        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        // Save the loading view, which is used in the WebViewClient callbacks.
        loadingView = rootView.findViewById(
                R.id.loading_cloud_file_progressbar_layout);
        decryptValue(app.consumerSecret);
        TextView loadingText = loadingView.findViewById(R.id.loading_cloud_file_text_view);
        loadingText.setText(app.getString(R.string.loading));
        // Loads whatever url holds at this point, from setUrlAndTitle or the restored state.
        webView.loadUrl(url);
    }

    /**
     * Set the URL and title.
     *
     * @param newUrl   the new URL.
     * @param newTitle the new title.
     */
    public void setUrlAndTitle(String newUrl, String newTitle) {
        this.url = newUrl;
        this.title = newTitle;
    }

    /**
     * Loads every URL in the same web view and hides the loading view
     * when a page has finished.
     */
    public class WebViewFragmentClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // loadingView is assigned after this client is installed, so it can still be null when
            // a page finishes.
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler,
                                       SslError error) {
            // The same handler and error go to FileBrowserFragment.handleSslError, so SSL errors
            // on any page follow that one path.
            FileBrowserFragment.handleSslError(handler, error);
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                                                WebResourceRequest request) {
            // Every link loads inside this same web view. Returning true tells WebView the load is
            // already handled.
            view.loadUrl(request.getUrl().toString());
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(
                WebView view,
                String url) {
            // This String overload is called on older API levels and behaves like the one above.
            view.loadUrl(url);
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }
    }
}
