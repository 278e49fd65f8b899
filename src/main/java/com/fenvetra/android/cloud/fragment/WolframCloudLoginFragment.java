/*
 * Runs the login screen: it enables the login button only while both fields hold text, then starts
 * a background connect task and shows a progress dialog. On success it stores the connection in
 * the application object, optionally preloads scripts, and launches the content activity for a
 * result; on a network or credential error it shows a message. mIsConnected is set by
 * restoreState, by each connect result and by returned activity results. It decides whether
 * restoreViewsState logs in automatically, whether handleDesktopUrls reconnects, and what
 * saveInstanceState writes to disk.
 */
package com.fenvetra.android.cloud.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.asynctask.WolframCloudConnectTask;
import com.fenvetra.android.cloud.asynctask.WolframCloudEvaluateTask;
import com.fenvetra.android.cloud.connection.WolframCloudConnectionOkHttp;
import com.fenvetra.android.cloud.data.InstanceState;
import com.fenvetra.android.cloud.interfaces.WolframCloudInterface;
import com.fenvetra.android.cloud.view.CustomWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WolframCloudLoginFragment extends Fragment implements WolframCloudInterface,
        WolframCloudChangeServerDialogFragment.WolframCloudFileLoginChangeServerFragmentListener {
    /**
     * Tags used to show these dialogs and to find a leftover progress dialog again in onResume.
     */
    private static final String CLOUD_SERVER_CHANGE_FRAGMENT_ID = "CloudServerChangeDialogFragment";
    private static final String CLOUD_LOGIN_PROGRESS_FRAGMENT_ID = "CloudLoginProgressDialogFragment";
    /**
     * Values for mType; onResume treats a login started as AUTO_LOGIN differently from one started
     * by the user.
     */
    private static final int NORMAL_LOGIN = 0;
    private static final int AUTO_LOGIN = 1;
    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";
    private WolframCloudApplication mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
    private View mCloudLoginFragmentView;
    private EditText mCloudLoginEmailView;
    private EditText mCloudLoginPasswordView;
    private TextView mCloudLoginErrorView;
    private Button mCloudLoginButton;
    private TextView mForgotPasswordView;
    private TextView mNewUserViewCreateWolframId;
    private TextView mChangeCloudServerView;
    /**
     * Replaced on every login and never set back to null, so after a dismissal it still refers to
     * the old dialog.
     */
    private WolframCloudLoginProgressDialogFragment mWolframCloudLoginProgressDialogFragment;
    /**
     * Null when the last login had a null username or password, because no task is created then.
     */
    private WolframCloudConnectTask mWolframCloudConnectTask;
    private WolframCloudEvaluateTask mWolframCloudEvaluateTask;
    private int mType;
    /**
     * True only after a successful connect, or when restored from saved state.
     */
    private boolean mIsConnected;

    /**
     * Open the given url in custom chrome tab
     *
     * @param url the url to be opened
     */
    public static void openUrlInCustomChromeTab(String url, Fragment fragment) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        // Opens the page in a Custom Tab attached to the fragment's activity, so the fragment must
        // be attached.
        customTabsIntent.launchUrl(fragment.getActivity(), Uri.parse(url));
    }

    /**
     * Starts async task to connect to Cloud
     *
     * @param fragment the instance of {@link Fragment}
     * @param username the username to connect to Cloud
     * @param password the password to connect to Cloud
     */
    public static WolframCloudConnectTask startWolframCloudConnectTask(Fragment fragment, String username, String password) {
        WolframCloudConnectTask wolframCloudConnectTask = null;
        // Returns null without running anything if either credential is null; callers must allow
        // for a null task.
        if ((username != null) && (password != null)) {
            wolframCloudConnectTask = new WolframCloudConnectTask(fragment, username, password);
            wolframCloudConnectTask.execute();
        }
        return wolframCloudConnectTask;
    }

    /**
     * Starts async task to connect to Cloud
     *
     * @param activity the instance of {@link Activity}
     * @param username the username to connect to Cloud
     * @param password the password to connect to Cloud
     */
    public static WolframCloudConnectTask startWolframCloudConnectTask(Activity activity, String username, String password) {
        // Unlike the fragment overload, this one does not check for null credentials.
        WolframCloudConnectTask wolframCloudConnectTask = new WolframCloudConnectTask(activity, username, password);
        wolframCloudConnectTask.execute();
        return wolframCloudConnectTask;
    }

    /**
     * Starts main activity {@link WolframCloudContentActivity} for Cloud File Browser, passing on the Intent's url
     * if a desktop url is being opened.
     *
     * @param activity the instance of a {@link Activity}
     */
    private static void startWolframCloudContentActivity(Activity activity) {
        Intent i = new Intent(activity, WolframCloudContentActivity.class);
        // The original intent's action, data and flags are copied only in the desktop-url case, so
        // the content activity can open the same link.
        if ((activity.getIntent() != null) && (WolframCloudApplication.getWolframCloudApplication().isIsDesktopUrl())) {
            i.setAction(activity.getIntent().getAction());
            i.setData(activity.getIntent().getData());
            i.setFlags(activity.getIntent().getFlags());
        }
        // Request code 3000 is the one onActivityResult checks for.
        activity.startActivityForResult(i, 3000);
    }

    /**
     * Returns instance state of saved credentials if they were stored before.
     *
     * @return instance state object may be null
     */
    public static InstanceState restoreStateUsernamePassword() {
        WolframCloudApplication wolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
        // Null when no state has been stored; in that case the application's username and password
        // are left as they were.
        InstanceState instanceState = InstanceState.readInstanceState(wolframCloudApplication.getStateDir());
        if (instanceState != null) {
            String username = instanceState.username;
            String password = instanceState.password;
            // Copying the credentials into the application object lets restoreViewsState and
            // handleDesktopUrls read them later.
            wolframCloudApplication.setUsername(username);
            wolframCloudApplication.setPassword(password);
        }
        return instanceState;
    }

    /**
     * @see Fragment#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    /**
     * @see Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCloudLoginFragmentView = inflater.inflate(R.layout.cloud_login_frag, container, false);
        return mCloudLoginFragmentView;
    }

    /**
     * @see Fragment#onActivityCreated(Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLayout finds views through the activity, so it has to run after this fragment's view
        // is in the activity's view tree.
        initLayout(getActivity());
    }

    /**
     * @see Fragment#onActivityResult(int, int, Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any progress dialog is dismissed whenever a result arrives, whatever the request or
        // result code.
        if (mWolframCloudLoginProgressDialogFragment != null) {
            mWolframCloudLoginProgressDialogFragment.dismiss();
        }
        if (requestCode == 3000) {
            // Result code 12 closes the whole activity, while 10 and 11 both end the connection:
            // the task is cancelled and mIsConnected is cleared, so a later save does not trigger
            // auto-login.
            if (resultCode == 12) {
                getActivity().finish();
            } else if ((resultCode == 10) ||
                    (resultCode == 11)) {
                if (mWolframCloudConnectTask != null) {
                    mWolframCloudConnectTask.cancel(true);
                }
                mIsConnected = false;
                if (resultCode == 10) {
                    // Code 10 only clears the password, keeping the email for the next attempt.
                    mCloudLoginPasswordView.setText("");
                } else if (resultCode == 11) {
                    // Code 11 sets the session-expired text on the error view.
                    mCloudLoginErrorView.setText(R.string.server_session_expired_message);
                }
            }
        }
    }

    /**
     * @see Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        // Stops a running connect task before the fragment is detached from its activity.
        if (mWolframCloudConnectTask != null) {
            mWolframCloudConnectTask.cancel(true);
        }
        super.onDetach();
    }

    /**
     * @see Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // A desktop url takes precedence over both progress-dialog cases below.
        if (mWolframCloudApplication.isIsDesktopUrl()) {
            handleDesktopUrls();
        } else if ((getFragmentManager() != null) && (mWolframCloudLoginProgressDialogFragment == null)) {
            // When this instance tracks no dialog, for example after the fragment was recreated, a
            // dialog left behind under the tag is found and dismissed.
            WolframCloudLoginProgressDialogFragment wolframCloudLoginProgressDialogFragment = (WolframCloudLoginProgressDialogFragment)
                    getFragmentManager().findFragmentByTag(CLOUD_LOGIN_PROGRESS_FRAGMENT_ID);
            if (wolframCloudLoginProgressDialogFragment != null) {
                wolframCloudLoginProgressDialogFragment.dismiss();
            }
        } else if ((mType != AUTO_LOGIN) && (mWolframCloudLoginProgressDialogFragment != null)) {
            mWolframCloudLoginProgressDialogFragment.dismiss();
            mCloudLoginPasswordView.setText("");
            mCloudLoginEmailView.requestFocus();
            mIsConnected = false;
        }
    }

    /**
     * Initialize layout and sets listeners
     */
    private void initLayout(final Activity activity) {
        // Text View References
        mCloudLoginEmailView = (EditText) activity.findViewById(R.id.cloud_login_email_view);
        mCloudLoginPasswordView = (EditText) activity.findViewById(R.id.cloud_login_password_view);
        mCloudLoginErrorView = (TextView) activity.findViewById(R.id.cloud_login_error_view);
        mCloudLoginButton = (Button) activity.findViewById(R.id.cloud_login_button);
        mForgotPasswordView = (TextView) activity.findViewById(R.id.forgot_password_view);
        mNewUserViewCreateWolframId = (TextView) activity.findViewById(R.id.new_user_view);
        mChangeCloudServerView = (TextView) activity.findViewById(R.id.change_cloud_server);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change in either field rechecks whether the login button may be enabled.
                setCloudLoginButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        mCloudLoginEmailView.addTextChangedListener(textWatcher);
        mCloudLoginPasswordView.addTextChangedListener(textWatcher);

        mCloudLoginEmailView.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard's Done action logs in only while the button is enabled, meaning both
            // fields hold text; returning false does not consume the event.
            if ((actionId == EditorInfo.IME_ACTION_DONE) && mCloudLoginButton.isEnabled()) {
                handleNormalLogin();
            }
            return false;
        });
        mCloudLoginPasswordView.setOnEditorActionListener((v, actionId, event) -> {
            if ((actionId == EditorInfo.IME_ACTION_DONE) && mCloudLoginButton.isEnabled()) {
                handleNormalLogin();
            }
            return false;
        });
        // Sets the starting button state before the user types anything.
        setCloudLoginButtonState();
        mCloudLoginButton.setOnClickListener(v -> handleNormalLogin());

        WolframCloudLoginFragment wolframCloudLoginFragment = this;
        mForgotPasswordView.setOnClickListener(v -> WolframCloudLoginFragment.openUrlInCustomChromeTab(activity.getString
                        (R.string.password_forgot_link),
                wolframCloudLoginFragment));
        mNewUserViewCreateWolframId.setOnClickListener(v -> WolframCloudLoginFragment.openUrlInCustomChromeTab(activity.getString
                        (R.string.new_user_registration_link),
                wolframCloudLoginFragment));
        mChangeCloudServerView.setOnClickListener(v -> showServerChangeDialogFragment());
        // Runs last because setting the email text fires the text watcher, which needs the button
        // and both fields to be found already.
        restoreViewsState();
    }

    /**
     * Handles normal(old) login with users entered values
     */
    private void handleNormalLogin() {
        // Marks the login as user-started before it begins, so onResume will reset the form if the
        // user comes back to this screen.
        mType = NORMAL_LOGIN;
        handleLogin(mCloudLoginEmailView.getText().toString(), mCloudLoginPasswordView.getText().toString());
    }

    /**
     * Handle opening desktop urls from browser
     */
    private void handleDesktopUrls() {
        // Handle files/folder paths from Intent as user was previously already connected
        if (mIsConnected) {
            // A stored connection lets the url open at once; otherwise the stored credentials are
            // used to log in again. Nothing happens when mIsConnected is false.
            if (mWolframCloudApplication.getWolframCloudConnectionOkHttp() != null) {
                // a connection already exists, so the desktop url can be opened directly
                startWolframCloudContentActivity(getActivity());
            } else {
                // no connection exists but user was previously connected to Cloud, so log in again
                handleLogin(mWolframCloudApplication.getUsername(), mWolframCloudApplication.getPassword());
            }
        }
    }

    /**
     * Shows the Login ProgressDialogFragment
     */
    private void showLoginProgressDialogFragment() {
        mWolframCloudLoginProgressDialogFragment = new WolframCloudLoginProgressDialogFragment();
        // Request code 140 lets the dialog reach this fragment through getTargetFragment and call
        // onCancelLoginProgressDialogFragment.
        mWolframCloudLoginProgressDialogFragment.setTargetFragment(this, 140);
        mWolframCloudLoginProgressDialogFragment.show(getFragmentManager(), CLOUD_LOGIN_PROGRESS_FRAGMENT_ID);
    }

    /**
     * Handles Cancel Login ProgressDialogFragment event
     */
    public void onCancelLoginProgressDialogFragment() {
        // Cancel async connect task and clear the password field.
        if (mWolframCloudConnectTask != null) {
            // Cancelling stops the connect attempt that the dismissed dialog was waiting for.
            mWolframCloudConnectTask.cancel(true);
        }
        mCloudLoginPasswordView.setText("");
    }

    /**
     * Tints background of the given view
     *
     * @param view  the view
     * @param color the color
     */
    public void tintWidget(View view, int color) {
        // Wrapping the background with DrawableCompat lets the tint apply on older platform
        // versions; the wrapped drawable then replaces the view's background.
        Drawable wrappedDrawable = DrawableCompat.wrap(view.getBackground());
        DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(view.getContext(), color));
        view.setBackground(wrappedDrawable);
    }

    /**
     * Restores Cloud Fragment state.
     */
    public void restoreState() {
        // Reset first so that a missing saved state leaves the fragment marked as not connected.
        mIsConnected = false;
        InstanceState instanceState = restoreStateUsernamePassword();
        if (instanceState != null) {
            mIsConnected = instanceState.isConnected;
        }
    }

    /**
     * Restores UI states
     */
    private void restoreViewsState() {
        String username = mWolframCloudApplication.getUsername();
        String password = mWolframCloudApplication.getPassword();
        // The email is prefilled only when both credentials are known, and the cursor is moved to
        // the end of the text.
        if ((username != null) && (password != null) && (mCloudLoginEmailView != null)) {
            mCloudLoginEmailView.setText(username);
            mCloudLoginEmailView.setSelection(mCloudLoginEmailView.getText().length());
        }
        // A saved connected state triggers an auto-login, except for a desktop url, which onResume
        // handles through handleDesktopUrls; otherwise the password field is cleared.
        if (mIsConnected && !mWolframCloudApplication.isIsDesktopUrl()) {
            mType = AUTO_LOGIN;
            handleLogin(username, password);
        } else if (mCloudLoginPasswordView != null) {
            mCloudLoginPasswordView.setText("");
        }
    }

    /**
     * Set button state in Cloud Login Fragment View
     */
    private void setCloudLoginButtonState() {
        // Enabled only when neither field is empty; for example "a@b" with an empty password
        // leaves the button disabled.
        if (!mCloudLoginEmailView.getText().toString().equals("")
                && !mCloudLoginPasswordView.getText().toString().equals("")) {
            mCloudLoginButton.setEnabled(true);
        } else {
            mCloudLoginButton.setEnabled(false);
        }
    }

    /**
     * Handles login with entered (old)user email and password
     */
    public void handleLogin() {
        // Uses the current field contents and leaves mType as it was.
        handleLogin(mCloudLoginEmailView.getText().toString(), mCloudLoginPasswordView.getText().toString());
    }

    /**
     * Handles login
     *
     * @param username username for login
     * @param password password for login
     */
    private void handleLogin(String username, String password) {
        if (getActivity() != null) {
            // Hides the keyboard first so it does not cover the progress dialog that is shown
            // next.
            mWolframCloudApplication.hideSystemKeyboard(getActivity(), null);
        }
        showLoginProgressDialogFragment();
        if (mCloudLoginErrorView != null) {
            // Hides any earlier error while the new attempt runs;
            // handleCloudLoginErrorViewProgressButtonStates shows it again on failure.
            mCloudLoginErrorView.setVisibility(View.GONE);
        }
        // Credentials go into the application object before the task starts, so saveInstanceState
        // and handleDesktopUrls see them even if the attempt fails.
        mWolframCloudApplication.setUsername(username);
        mWolframCloudApplication.setPassword(password);
        // The result may be null when a credential is null, and in that case the progress dialog
        // stays open.
        mWolframCloudConnectTask = startWolframCloudConnectTask(this, username, password);
    }

    /**
     * @see WolframCloudInterface#onConnectDoInBackground()
     */
    @Override
    public void onConnectDoInBackground() {
    }

    /**
     * @see WolframCloudInterface#onConnectPostExecute(WolframCloudConnectionOkHttp, boolean)
     */
    @Override
    public void onConnectPostExecute(WolframCloudConnectionOkHttp wolframCloudConnectionOkHttp, boolean isConnected) {
        // Stored whether or not the connect succeeded, so saveInstanceState writes the latest
        // outcome.
        mIsConnected = isConnected;
        if (isConnected) {
            // retrieves connection object from async task and sets it to application object
            mWolframCloudApplication.setWolframCloudConnectionOkHttp(wolframCloudConnectionOkHttp);
            // Scripts are preloaded only on the application's first run; the previous evaluate
            // task is passed along with the request.
            if (mWolframCloudApplication.getFirstTime()) {
                // preload javascripts
                mWolframCloudEvaluateTask = WolframCloudContentActivity.startWolframCloudEvaluateTask
                        (new ArrayList<String>() {{
                            // The single request url is the cloud url followed by the preload path
                            // from resources.
                            add(mWolframCloudApplication.getWolframCloudUrl() +
                                    mWolframCloudApplication.getString(R.string.preload_javascripts_link));
                        }}, this, mWolframCloudEvaluateTask);
            }
            // If connection is successful, start the homepage with browsing cloud content.
            startWolframCloudContentActivity(getActivity());
        } else {
            if (wolframCloudConnectionOkHttp.isNetworkError()) {
                // Cloud login has encountered an error accessing network
                if (mWolframCloudLoginProgressDialogFragment != null) {
                    // Allowing state loss lets this dismiss go through even when the result
                    // arrives after the fragment's state has been saved.
                    mWolframCloudLoginProgressDialogFragment.dismissAllowingStateLoss();
                }
                handleCloudLoginErrorViewProgressButtonStates(R.string.error_accessing_network);
            } else if (wolframCloudConnectionOkHttp.isWrongWolframIdOrPassword()) {
                // Cloud login has encountered invalid password, prompt user for correct credentials
                if (mWolframCloudLoginProgressDialogFragment != null) {
                    // As in the network-error branch, this dismiss is allowed even after the
                    // fragment state has been saved.
                    mWolframCloudLoginProgressDialogFragment.dismissAllowingStateLoss();
                }
                handleCloudLoginErrorViewProgressButtonStates(R.string.wrong_login_credentials);
            }
        }
    }

    /**
     * Shows the given text in the CloudLoginErrorView
     *
     * @param cloudLoginErrorViewString the text to show on CloudLoginErrorView
     */
    private void handleCloudLoginErrorViewProgressButtonStates(int cloudLoginErrorViewString) {
        // Made visible again because handleLogin hid it when the attempt started.
        mCloudLoginErrorView.setVisibility(View.VISIBLE);
        mCloudLoginErrorView.setText(cloudLoginErrorViewString);
    }

    /**
     * Shows the Server Change fragment
     */
    public void showServerChangeDialogFragment() {
        WolframCloudChangeServerDialogFragment wolframCloudChangeServerDialogFragment = WolframCloudChangeServerDialogFragment
                .newInstance(this);
        wolframCloudChangeServerDialogFragment.show(getFragmentManager(), CLOUD_SERVER_CHANGE_FRAGMENT_ID);
    }

    /**
     * @see WolframCloudInterface#onEvaluateDoInBackground()
     */
    @Override
    public void onEvaluateDoInBackground() {
    }

    /**
     * @see WolframCloudInterface#onEvaluatePostExecute(List, List)
     */
    @Override
    public void onEvaluatePostExecute(List<String> responseList, List<String> urlList) {
        // loads the returned script urls in an off-screen webview so they get cached
        if (responseList.get(0).contains("javascript")) {
            // The first response is split into lines, one script path per line.
            List<String> javascriptPackagesPaths = Arrays.asList(responseList.get(0).split("\n"));
            CustomWebView customWebView = new CustomWebView(getActivity());
            customWebView.getSettings().setJavaScriptEnabled(true);
            customWebView.getSettings().setAppCacheEnabled(true);
            // The app cache goes under this app's files directory, in a data/package/cache
            // subpath.
            String cacheDirPath = getActivity().getFilesDir().getPath() + "/data/" +
                    getActivity().getPackageName() + "/cache";
            customWebView.getSettings().setAppCachePath(cacheDirPath);
            // A minimal HTML page whose only job is to hold the script tags appended below.
            StringBuilder fakeHTMLString = new StringBuilder("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" "
                    + "\"http://www.w3.org/TR/html4/strict.dtd\"><html><head><title>Fake JavaScript Loading HTML</title>"
                    + "</head><body>");
            for (int i = 0; i < javascriptPackagesPaths.size(); i++) {
                String eachPackagePath = javascriptPackagesPaths.get(i);
                // substring(1) drops the first character of each path, so "/a.js" becomes "a.js",
                // a path relative to the base URL.
                fakeHTMLString.append("<script type=\"text/javascript\" src=\"" + eachPackagePath.
                        substring(1)).append("\"></script>");
            }
            fakeHTMLString.append("</body></html>");
            // Using the cloud url as the base URL makes each relative script src resolve against
            // that server.
            customWebView.loadDataWithBaseURL(mWolframCloudApplication.getWolframCloudUrl(), fakeHTMLString.toString(),
                    "text/html", "UTF-8", null);
        }
    }

    /**
     * Saves state of the fragment
     */
    public void saveInstanceState() {
        // Writes the current username, password and mIsConnected to the state directory;
        // restoreStateUsernamePassword reads the same record back.
        InstanceState.writeInstanceState(new InstanceState(mWolframCloudApplication.getUsername(),
                        mWolframCloudApplication.getPassword(), mIsConnected), mWolframCloudApplication.getStateDir());
    }

    /**
     * @see WolframCloudChangeServerDialogFragment.WolframCloudFileLoginChangeServerFragmentListener#onServerChange(String)
     */
    @Override
    public void onServerChange(String serverUrl) {
        // Only records the new server url in the application object; no login is started here.
        mWolframCloudApplication.setServerUrl(serverUrl);
    }
}
