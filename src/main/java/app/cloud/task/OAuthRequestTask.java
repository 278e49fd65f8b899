/*
 * Sends one request through the cloud service's execute method with flags chosen by the caller
 * and, back on the UI thread, steers the sign-up web view from the reply. doInBackground returns
 * either the scribejava Response or the exception it caught. onPostExecute shows an error dialog
 * for an exception or a status of 400 or more. A plain-text reply while no OAuth tokens are stored
 * loads the confirm-access page. Any other reply pops the sign-up fragment and restores the login
 * screen. The fragment's app object, through cloudUrl, the stored tokens and the verified flag,
 * decides which branch runs.
 */
package app.cloud.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.cloud.connection.AccountUrls;
import cloud.ui.LoginFragment;
import cloud.ui.SignUpWebViewFragment;

import com.github.scribejava.core.exceptions.OAuthException;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.activity.WolframCloudLoginActivity;
import com.fenvetra.android.cloud.data.CompleteProData;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

/**
 * Runs a request through the cloud service and handles the result in the callback, which must be a
 * SignUpWebViewFragment.
 */
public class OAuthRequestTask extends AsyncTask<Void, Void, Object> {
    /**
     * Created in the constructor, so the task must be built on a thread that has a Looper; the
     * AuthCheckRunnable runs there.
     */
    public Handler handler;
    public OAuthCallback callback;
    public String url;
    public boolean onAccessToken;
    public boolean useTokenSecret;
    public boolean useOauthHeader;
    public boolean onCallback;
    public Verb method;
    public WolframCloudApplication app;

    public OAuthRequestTask(OAuthCallback callback, String url, boolean onAccessToken, boolean useTokenSecret,
            boolean onCallback, boolean useOauthHeader, Verb method) {
        this.handler = new Handler();
        this.app = WolframCloudApplication.instance;
        this.callback = callback;
        this.url = url;
        this.onAccessToken = onAccessToken;
        this.useTokenSecret = useTokenSecret;
        this.onCallback = onCallback;
        this.useOauthHeader = useOauthHeader;
        this.method = method;
    }

    @Override
    public Object doInBackground(Void[] params) {
        // Posted before the request; the runnable throws if the callback is not a SignUpWebViewFragment.
        handler.post(new AuthCheckRunnable(this));

        // Stays null if execute returns null, and onPostExecute then does nothing.
        Object result = null;
        try {
            result = this.app.getCloudService().execute(
                    url, onAccessToken, useTokenSecret, onCallback, useOauthHeader, method);
        } catch (InterruptedException | ExecutionException | IOException | OAuthException e) {
            // Only these checked exceptions become the result, which onPostExecute turns into an
            // error dialog; other exceptions still propagate.
            result = e;
        }
        return result;
    }

    @Override
    public void onPostExecute(Object result) {
        SignUpWebViewFragment fragment = (SignUpWebViewFragment) this.callback;
        Objects.requireNonNull(fragment);
        // A null result or a null activity ends here with no UI change.
        if (result == null || fragment.getActivity() == null) {
            return;
        } else if (result instanceof Exception) {
            WolframCloudContentActivity.showErrorDialog(fragment.getActivity().getSupportFragmentManager(), false);
            return;
        } else {
            Response response = (Response) result;
            int responseCode = response.getCode();
            // header names keep the server's spelling, so look the type up ignoring case
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            headers.putAll(response.getHeaders());
            // String.valueOf turns a missing header into the text "null", so the startsWith check
            // below is false rather than throwing.
            String contentType = String.valueOf(headers.get("Content-Type"));

            // The tokens are parsed from the app's cloudUrl, not from the response body.
            String responseUrl = fragment.app.cloudUrl;
            // Any 4xx or 5xx status, for example 401, shows the dialog and changes nothing else.
            if (responseCode >= 400) {
                WolframCloudContentActivity.showErrorDialog(fragment.getActivity().getSupportFragmentManager(), false);
            } else if (responseUrl != null && contentType.startsWith("text/plain")
                    && fragment.app.completeProData.getTokens().get("oauth_token") == null
                    && fragment.app.completeProData.getTokens().get("oauth_token_secret") == null) {
                // Reached only when neither token entry is stored yet, so a later plain-text reply
                // falls through to the next branch instead of parsing again.
                fragment.app.completeProData.setTokens(SignUpWebViewFragment.parseQuery(responseUrl));

                String prefix;
                String host = AccountUrls.getAccountHost();
                prefix = new StringBuilder("https://").append(host)
                        .append("/auth/confirm-access?mobileCreateAccount=true&")
                        .append("oauth_token").append("=").toString();
                responseUrl = prefix + fragment.app.completeProData
                        .getTokens().get("oauth_token");

                fragment.webView.loadUrl(responseUrl);
            } else if (fragment.getActivity() != null) {
                // The verified flag is used once: the tokens are parsed again from cloudUrl and
                // the flag is cleared, so later replies do not parse them again.
                if (fragment.verified) {
                    fragment.verified = false;
                    fragment.app.completeProData.setTokens(SignUpWebViewFragment.parseQuery(responseUrl));
                }

                try {
                    // the activity is read before the pop detaches the fragment; the title row and
                    // toolbar colour of the sign-up page are reset as the activity's own reset does
                    WolframCloudLoginActivity loginActivity = (WolframCloudLoginActivity) fragment.getActivity();
                    loginActivity.getSupportFragmentManager().popBackStackImmediate();
                    loginActivity.titleLinearLayout.setVisibility(View.GONE);
                    loginActivity.toolbar.setBackgroundColor(ContextCompat.getColor(loginActivity, R.color.app_backgroundColor));
                    LoginFragment login = loginActivity.cloudLoginFragment;
                    if (login != null) {
                        CompleteProData data = login.app.completeProData;

                        // The renterIdPasswordView is shown only when some tokens are stored.
                        if ((data != null) && !data.getTokens().isEmpty()) {
                            if (login.renterIdPasswordView != null) {
                                login.renterIdPasswordView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Declares no methods; onPostExecute still needs the object to be a SignUpWebViewFragment.
     */
    public static interface OAuthCallback {
    }
}
