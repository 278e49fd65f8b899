/*
 * Runs sign-in to the cloud service and hands off to the content screen. onActivityCreated binds
 * the form fields to their listeners, prefills the stored email and may start automatic login.
 * startLogin resets cookies and pro data, shows the progress dialog, stores the credentials on the
 * shared WolframCloudApplication and runs a ConnectionCheckTask with this fragment as callback.
 * onConnectionChecked either keeps the connection and opens the content activity for request 3000,
 * or shows an error, and onActivityResult reacts to how that activity ends. Credentials, server
 * and connection objects live on the application instance, which loadSavedState fills from disk.
 */
package cloud.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.cloud.connection.WolframCloudConnection;
import app.cloud.task.ConnectionCheckTask;
import app.notebook.bridge.CloudTaskCallback;

import com.fenvetra.android.cloud.InstanceState;
import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.data.CompleteProData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Fragment managing authentication mechanism in the Mobile Cloud app.
 */
public class LoginFragment extends Fragment implements CloudTaskCallback, ChangeServerDialogFragment.ChangeServerListener {
    /**
     * Read from the static application instance when the fragment is constructed; credentials,
     * server and connection are all read and written through it.
     */
    public WolframCloudApplication app;
    public EditText emailView;
    public EditText passwordView;
    public TextView errorView;
    public TextView renterIdPasswordView;
    public Button loginButton;
    public TextView forgotPasswordView;
    public TextView newUserView;
    public TextView changeServerView;
    /**
     * The task from the latest startLogin, or null when that call had a null username or password.
     * It is cancelled in onDetach, when the progress dialog is cancelled, and on result codes 10
     * and 11.
     */
    public ConnectionCheckTask loginTask;
    public View rootView;
    /**
     * Replaced on every startLogin; onResume picks its branch by whether this is null.
     */
    public LoginProgressDialogFragment progressDialog;
    /**
     * Set from each connection result in onConnectionChecked. Cleared on result codes 10 and 11
     * and when onResume resets a failed manual attempt.
     */
    public boolean autoLogin = false;
    /**
     * 1 when onActivityCreated starts login from the stored values, 0 when submitLogin starts it. onResume leaves the
     * dialog and fields alone in mode 1.
     */
    public int loginMode;

    public static final int DEFAULT_FLAG = 0;

    public LoginFragment() {
        // Whatever application instance exists at construction time is used for the life of the
        // fragment.
        this.app = WolframCloudApplication.instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the app was opened from a link with autoLogin set, an existing cloud service opens content
        // directly. Otherwise login is restarted with the stored values.
        if (this.app.openedFromLink) {
            // autoLogin holds the value from the last onConnectionChecked, so this branch only
            // acts after a check has succeeded.
            if (autoLogin) {
                if (this.app.cloudService != null) {
                    openContentActivity((AppCompatActivity) this.getActivity());
                } else {
                    // No connection is kept yet, so login is retried with the username and
                    // password already stored on the application.
                    startLogin(this.app.username, this.app.password);
                }
            }
        }
        else if (this.getActivity() != null && this.progressDialog == null) {
            // This fragment has no dialog of its own, so a dialog left in the fragment manager
            // under the tag startLogin uses is looked up and dismissed.
            final LoginProgressDialogFragment dialog = (LoginProgressDialogFragment) this.getActivity().getSupportFragmentManager()
                .findFragmentByTag("CloudLoginProgressDialogFragment");
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        else if (this.loginMode == 1) {
        }
        else if (this.progressDialog != null) {
            // Because of the empty loginMode 1 branch above, this only runs for a manual login
            // (mode 0) whose dialog is still set.
            this.progressDialog.dismiss();
            this.passwordView.setText("");
            this.emailView.requestFocus();
            this.autoLogin = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // requireActivity throws IllegalStateException if the fragment is not attached.
        final AppCompatActivity activity = (AppCompatActivity) requireActivity();
        this.encryptValue(this.app.consumerKey);
        // Views are found through the activity's hierarchy, which contains the view inflated in
        // onCreateView by this point.
        this.renterIdPasswordView = activity.findViewById(R.id.cloud_login_renter_id_password_view);
        this.emailView = activity.findViewById(R.id.cloud_login_email_view);
        this.passwordView = activity.findViewById(R.id.cloud_login_password_view);
        this.errorView = activity.findViewById(R.id.cloud_login_error_view);
        this.loginButton = activity.findViewById(R.id.cloud_login_button);
        this.forgotPasswordView = activity.findViewById(R.id.forgot_password_view);
        this.newUserView = activity.findViewById(R.id.new_user_view);
        this.changeServerView = activity.findViewById(R.id.change_cloud_server);
        // One watcher instance serves both fields.
        LoginTextWatcher textWatcher = new LoginTextWatcher(this);
        this.emailView.addTextChangedListener(textWatcher);
        this.passwordView.addTextChangedListener(textWatcher);
        SendOnEnterListener sendOnEnterListener = new SendOnEnterListener(this);
        this.emailView.setOnEditorActionListener(sendOnEnterListener);
        this.passwordView.setOnEditorActionListener(sendOnEnterListener);
        // Sets the starting state before any typing; with both fields empty the button starts
        // disabled.
        this.updateLoginButtonState();
        this.loginButton.setOnClickListener(new SubmitLoginClickListener(this));
        this.forgotPasswordView.setOnClickListener(new ForgotPasswordListener(this, this));
        this.newUserView.setOnClickListener(new SignUpClickListener(this));
        this.changeServerView.setOnClickListener(new ChangeServerClickListener(this));
        final String username = this.app.username;
        final String password = this.app.password;
        // The email is prefilled only when both a username and a password are stored, and the
        // cursor goes to the end of the text.
        if (username != null && password != null && this.emailView != null) {
            this.emailView.setText(username);
            this.emailView.setSelection(this.emailView.getText().length());
        }
        // Automatic login runs only when the app was not opened from a link. Otherwise the password field is
        // cleared.
        if (this.autoLogin && !this.app.openedFromLink) {
            // Set before startLogin so that onResume leaves this attempt's dialog and fields
            // alone.
            this.loginMode = 1;
            this.startLogin(username, password);
        }
        else if (this.passwordView != null) {
            this.passwordView.setText("");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View rootView = layoutInflater.inflate(R.layout.cloud_login_frag, viewGroup, false);
        return this.rootView = rootView;
    }

    /**
     * Action, data and flags of the launching intent are copied only when the app was opened from a link.
     * Request code 3000 is the one onActivityResult handles.
     */
    public static void openContentActivity(final AppCompatActivity activity) {
        final Intent intent = new Intent(activity, WolframCloudContentActivity.class);
        if (activity.getIntent() != null && WolframCloudApplication.instance.openedFromLink) {
            intent.setAction(activity.getIntent().getAction());
            intent.setData(activity.getIntent().getData());
            intent.setFlags(activity.getIntent().getFlags());
        }
        // Started for a result so that onActivityResult sees the result code when the content
        // activity ends.
        activity.startActivityForResult(intent, 3000);
    }

    public final void submitLogin() {
        // Marks the attempt as manual, so a later onResume may abandon it and clear the password.
        this.loginMode = 0;
        this.startLogin(this.emailView.getText().toString(), this.passwordView.getText().toString());
    }

    /**
     * The key is the byte form of the MD5 hex string of a drawable's PNG bytes. The input is
     * turned into bytes by parseBytes, XORed with that key and decoded as UTF-8.
     */
    public final String encryptValue(final String s) {
        final byte[] pngResource = this.app.loadPngResource(R.drawable.arrow_right_raft);
        final byte[] key = this.app.md5Hex(pngResource).getBytes();
        return new String(this.app.xorBytes(this.app.parseBytes(s), key), StandardCharsets.UTF_8);
    }

    public final void startLogin(final String username, final String password) {
        // Each attempt starts with fresh pro data and an empty WebView cookie store, so nothing
        // from an earlier session is reused.
        this.app.completeProData = new CompleteProData();
        CookieManager.getInstance().removeAllCookies(null);
        if (this.getActivity() != null) {
            this.app.hideKeyboard((AppCompatActivity) this.getActivity(), null);
        }
        (this.progressDialog = new LoginProgressDialogFragment()).setTargetFragment(this, 140);
        if (this.getActivity() != null) {
            // This tag is the one onResume looks up to dismiss a leftover dialog.
            this.progressDialog.show(this.getActivity().getSupportFragmentManager(), "CloudLoginProgressDialogFragment");
        }
        if (this.errorView != null) {
            // Hides the error from a previous attempt.
            this.errorView.setVisibility(View.GONE);
        }

        // Stored before the task starts, so onResume can retry with them and onActivityCreated can
        // prefill them later.
        this.app.username = username;
        this.app.password = password;
        ConnectionCheckTask loginTask = null;
        // With a null username or password no task is started and loginTask ends up null.
        if (username != null && password != null) {
            loginTask = new ConnectionCheckTask(this, username, password);
            // The fragment itself is passed to the task as its callback.
            loginTask.execute(new Void[0]);
        }
        this.loginTask = loginTask;
    }

    /**
     * Only request 3000 is handled. 12 finishes the activity. 10 and 11 drop the client, cancel the task
     * and stop auto-login; 10 also clears the password, and 11 shows session expired.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any returning result dismisses the dialog before the request code is checked.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        this.encryptValue(this.app.consumerSecret);
        if (requestCode == 3000) {
            if (resultCode == 12) {
                // The whole login screen closes along with the content activity.
                this.requireActivity().finish();
                return;
            }
            if (resultCode == 10 || resultCode == 11) {
                // Dropped for both 10 and 11 before the two codes are told apart below.
                this.app.account = null;
                if (this.loginTask != null) {
                    this.loginTask.cancel(true);
                }
                this.autoLogin = false;
                if (resultCode == 10) {
                    this.passwordView.setText("");
                    return;
                }
                if (resultCode == 11) {
                    this.errorView.setVisibility(View.VISIBLE);
                    this.errorView.setText(R.string.server_session_expired_message);
                }
                return;
            }
        }
    }

    public final void updateLoginButtonState() {
        // Only exact emptiness disables the button, so a field holding just spaces, for example "
        // ", still counts as filled.
        if (this.emailView.getText().toString().equals("") || this.passwordView.getText().toString().equals("")) {
            this.loginButton.setEnabled(false);
            return;
        }
        this.loginButton.setEnabled(true);
    }

    @Override
    public void onConnectionCheckStarted() {
    }

    @Override
    public void onConnectionChecked(final WolframCloudConnection cloudService, final boolean autoLogin) {
        // Kept so that onResume can reopen content or retry later.
        this.autoLogin = autoLogin;
        if (autoLogin) {
            // Stored on the application so that onResume can open content directly without a new
            // check.
            this.app.cloudService = cloudService;
            openContentActivity((AppCompatActivity) this.getActivity());
        }
        else if (cloudService.authFailed) {
            // dismissAllowingStateLoss avoids the exception plain dismiss throws if the callback
            // arrives after the activity saved its state.
            if (this.progressDialog != null) {
                this.progressDialog.dismissAllowingStateLoss();
            }
            // When authFailed is set, the network error text is shown rather than the
            // wrong-credentials text.
            this.errorView.setVisibility(View.VISIBLE);
            this.errorView.setText(R.string.error_accessing_network);
        }
        // Redirected back to the login page, or the session check after the form failed.
        else {
            if (this.progressDialog != null) {
                this.progressDialog.dismissAllowingStateLoss();
            }
            this.errorView.setVisibility(View.VISIBLE);
            this.errorView.setText(R.string.wrong_login_credentials);
        }
    }

    @Override
    public void onResponsesFetched(final List<String> responses, final List<String> urls) {
    }

    @Override
    public void onFetchStarted() {
    }

    public void showServerChangeDialog() {
        final ChangeServerDialogFragment changeServerDialogFragment = new ChangeServerDialogFragment();
        // This fragment is set as the dialog's target with request code 180.
        changeServerDialogFragment.setTargetFragment(this, 180);
        // Nothing is shown while getActivity() is null.
        if (this.getActivity() != null) {
            changeServerDialogFragment.show(this.getActivity().getSupportFragmentManager(), "CloudServerChangeDialogFragment");
        }
    }

    @Override
    public void onServerChanged(final String newServer) {
        final WolframCloudApplication app = this.app;
        // cloudServer must be non-null here, or equals throws. Choosing the same server, for
        // example "A" to "A", only reassigns it and resets nothing.
        final boolean serverChanged = !app.cloudServer.equals(newServer);
        app.cloudServer = newServer;
        if (serverChanged) {
            app.completeProData = new CompleteProData();
            CookieManager.getInstance().removeAllCookies(null);
            // The cached connection and HTTP client are dropped so that nothing built for the old
            // server remains.
            app.cloudService = null;
            app.httpClient = null;
        }
    }

    @Override
    public void onDetach() {
        // Stops the running connection check when the fragment leaves its activity.
        if (this.loginTask != null) {
            this.loginTask.cancel(true);
        }
        super.onDetach();
    }

    /**
     * Opens the URL with a Custom Tabs VIEW intent. Returns early when getActivity() is null,
     * destroyed or finishing, and errors are logged rather than thrown.
     */
    public static void openUrlInCustomTab(final String url, final Fragment fragment) {
        // Default Custom Tabs settings, with no toolbar colour or other options.
        final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        try {
            if (fragment.getActivity() == null || fragment.getActivity().isDestroyed() || fragment.getActivity().isFinishing()) {
                return;
            }
            // Called only after the null, destroyed and finishing checks above, so this does not
            // throw for a missing activity.
            final FragmentActivity activity = fragment.requireActivity();
            customTabsIntent.launchUrl(activity, Uri.parse(url));
        }
        catch (Exception ex) {
            Log.e("Wolfram Cloud", "Error while loading the URL in the custom chrome tab", ex);
        }
    }

    public static InstanceState loadSavedState() {
        final WolframCloudApplication instance = WolframCloudApplication.instance;
        final File stateDir = instance.stateDir;
        ObjectInputStream objectInputStream = null;
        InstanceState instanceState = null;
        try {
            // Deserializes one InstanceState object from the file "state_wolframcloud" in the
            // application's state directory.
            objectInputStream = new ObjectInputStream(new FileInputStream(new File(stateDir, "state_wolframcloud")));
            instanceState = (InstanceState)objectInputStream.readObject();
        }
        catch (Exception ex) {
            // A missing or unreadable state file leaves the state null
        }
        finally {
            if (objectInputStream != null) {
                try {
                    // Errors while closing are ignored; the state already read is still returned.
                    objectInputStream.close();
                }
                catch (IOException ex) {}
            }
        }
        // With no state, the application's username and password are left as they were.
        if (instanceState != null) {
            final String username = instanceState.username;
            final String password = instanceState.password;
            // The stored username and password become the application's username and password, which onActivityCreated then uses
            // for automatic login.
            instance.username = username;
            instance.password = password;
        }
        return instanceState;
    }
}
