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

import androidx.fragment.app.Fragment;

import b.d.a.a_2;

import app.cloud.connection.WolframCloudConnection;
import app.cloud.task.ConnectionCheckTask;
import app.notebook.bridge.NotebookCallback;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.data.CompleteProData;
import com.fenvetra.android.cloud.data.InstanceState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Fragment managing authentication mechanism in the Mobile Cloud app.
 */
public class LoginFragment extends Fragment implements NotebookCallback, ChangeServerDialogFragment.ChangeServerListener {
    /**
     * Set to WolframCloudApplication.instance at construction, so the application must exist
     * before this fragment is created.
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
    public ConnectionCheckTask loginTask;
    public View rootView;
    public LoginProgressDialogFragment progressDialog;
    /**
     * Set from each connection result in onEditorStateChanged. Cleared on result codes 10 and 11
     * and when C0 resets a failed manual attempt.
     */
    public boolean autoLogin = false;
    /**
     * 1 when c0 starts login from the stored values, 0 when submitLogin starts it. C0 leaves the
     * dialog and fields alone in mode 1.
     */
    public int loginMode;

    public static final int DEFAULT_FLAG = 0;

    public LoginFragment() {
        this.app = WolframCloudApplication.instance;
    }

    @Override
    public void i0(Bundle savedInstanceState) {
        W0(true);
        super.i0(savedInstanceState);
    }

    @Override
    public void C0() {
        this.G = true;
        // Once the app is ready with autoLogin set, an existing cloud service opens content
        // directly. Otherwise login is restarted with the stored values.
        if (this.app.isReady) {
            if (autoLogin) {
                if (this.app.getCloudService() != null) {
                    openContentActivity((b.b.c.m) this.B());
                } else {
                    startLogin(this.app.webViewUrl, this.app.userAgent);
                }
            }
        }
        else if (this.B() != null && this.progressDialog == null) {
            // Uses the same tag as startLogin, so a dialog left over from an earlier instance of
            // this fragment is still found and closed.
            final LoginProgressDialogFragment dialog = (LoginProgressDialogFragment) this.B().s()
                .J("CloudLoginProgressDialogFragment");
            if (dialog != null) {
                dialog.c1(false, false);
            }
        }
        else if (this.loginMode == 1) {
        }
        else if (this.progressDialog != null) {
            this.progressDialog.c1(false, false);
            this.passwordView.setText("");
            this.emailView.requestFocus();
            this.autoLogin = false;
        }
    }

    @Override
    public void c0(Bundle savedInstanceState) {
        this.G = true;

        // Views are found through the activity, so the layout must already be in the activity's
        // hierarchy at this point.
        final b.b.c.m activity = (b.b.c.m) N0();
        this.encryptValue(this.app.consumerKey);
        this.renterIdPasswordView = (TextView)activity.findViewById(R.id.cloud_login_renter_id_password_view);
        this.emailView = (EditText)activity.findViewById(R.id.cloud_login_email_view);
        this.passwordView = (EditText)activity.findViewById(R.id.cloud_login_password_view);
        this.errorView = (TextView)activity.findViewById(R.id.cloud_login_error_view);
        this.loginButton = (Button)activity.findViewById(R.id.cloud_login_button);
        this.forgotPasswordView = (TextView)activity.findViewById(R.id.forgot_password_view);
        this.newUserView = (TextView)activity.findViewById(R.id.new_user_view);
        this.changeServerView = (TextView)activity.findViewById(R.id.change_cloud_server);
        // One watcher and one editor-action listener are shared by both fields.
        CellTextWatcher textWatcher = new CellTextWatcher(this);
        this.emailView.addTextChangedListener(textWatcher);
        this.passwordView.addTextChangedListener(textWatcher);
        SendOnEnterListener sendOnEnterListener = new SendOnEnterListener(this);
        this.emailView.setOnEditorActionListener(sendOnEnterListener);
        this.passwordView.setOnEditorActionListener(sendOnEnterListener);
        // Sets the button state for whatever text the fields hold before any edit.
        this.updateLoginButtonState();
        this.loginButton.setOnClickListener(new OwnerClickListener2(this));
        this.forgotPasswordView.setOnClickListener(new ForgotPasswordListener(this, this));
        this.newUserView.setOnClickListener(new SignUpClickListener(this));
        this.changeServerView.setOnClickListener(new OwnerClickListener(this));
        final String url = this.app.webViewUrl;
        final String agent = this.app.userAgent;
        // Prefills the first field only when both stored values exist, and places the cursor at
        // the end of the text.
        if (url != null && agent != null && this.emailView != null) {
            this.emailView.setText(url);
            this.emailView.setSelection(this.emailView.getText().length());
        }
        // Automatic login runs only while the app is not ready. Otherwise the password field is
        // cleared.
        if (this.autoLogin && !this.app.isReady) {
            this.loginMode = 1;
            this.startLogin(url, agent);
        }
        else if (this.passwordView != null) {
            this.passwordView.setText("");
        }
    }

    @Override
    public View m0(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View rootView = layoutInflater.inflate(R.layout.cloud_login_frag, viewGroup, false);
        return this.rootView = rootView;
    }

    /**
     * Action, data and flags of the launching intent are copied only when the app is ready.
     * Request code 3000 is the one d0 handles.
     */
    public static void openContentActivity(final b.b.c.m activity) {
        final Intent intent = new Intent(activity, WolframCloudContentActivity.class);
        if (activity.getIntent() != null && WolframCloudApplication.instance.isReady) {
            intent.setAction(activity.getIntent().getAction());
            intent.setData(activity.getIntent().getData());
            intent.setFlags(activity.getIntent().getFlags());
        }
        activity.startActivityForResult(intent, 3000);
    }

    /**
     * Manual login always runs in mode 0, using the current text of both fields.
     */
    public final void submitLogin() {
        this.loginMode = 0;
        this.startLogin(this.emailView.getText().toString(), this.passwordView.getText().toString());
    }

    /**
     * XORs parseBytes(s) with the bytes of the MD5 hex string of a drawable, then decodes as
     * UTF-8. MD5 hex is 32 characters, giving a 32-byte key.
     */
    public final String encryptValue(final String s) {
        final byte[] pngResource = this.app.loadPngResource(R.drawable.arrow_right_raft);
        final byte[] key = this.app.md5Hex(pngResource).getBytes();
        return new String(this.app.xorBytes(this.app.parseBytes(s), key), StandardCharsets.UTF_8);
    }

    /**
     * Pro data and all cookies are reset first, so nothing from an earlier session carries into
     * this attempt.
     */
    public final void startLogin(final String webViewUrl, final String userAgent) {
        this.app.completeProData = new CompleteProData();
        CookieManager.getInstance().removeAllCookies(null);
        if (this.B() != null) {
            this.app.hideKeyboard((b.b.c.m) this.B(), null);
        }
        (this.progressDialog = new LoginProgressDialogFragment()).a1(this, 140);
        if (this.B() != null) {
            this.progressDialog.f1(this.B().s(), "CloudLoginProgressDialogFragment");
        }
        if (this.errorView != null) {
            // 8 is View.GONE, which hides the error from a previous attempt.
            this.errorView.setVisibility(8);
        }

        // Both values are stored even when null.
        this.app.webViewUrl = webViewUrl;
        this.app.userAgent = userAgent;
        ConnectionCheckTask loginTask = null;
        // A null value means no check is started, and loginTask becomes null.
        if (webViewUrl != null && userAgent != null) {
            loginTask = new ConnectionCheckTask(this, webViewUrl, userAgent);
            loginTask.execute(new Void[0]);
        }
        this.loginTask = loginTask;
    }

    /**
     * Only request 3000 is handled. 12 finishes N0(). 10 and 11 drop the client, cancel the task
     * and stop auto-login; 10 also clears the password, and 11 shows session expired.
     */
    @Override
    public void d0(final int n, final int n2, final Intent intent) {
        super.d0(n, n2, intent);
        // Runs for every result code, so the progress dialog never outlives the content activity.
        if (this.progressDialog != null) {
            this.progressDialog.c1(false, false);
        }
        this.encryptValue(this.app.consumerSecret);
        Label_0101: {
            if (n != 3000) {
                break Label_0101;
            }
            if (n2 == 12) {
                this.N0().finish();
                return;
            }
            if (n2 == 10 || n2 == 11) {
                this.app.cloudClient = null;
                if (this.loginTask != null) {
                    this.loginTask.cancel(true);
                }
                this.autoLogin = false;
                if (n2 == 10) {
                    this.passwordView.setText("");
                    return;
                }
                if (n2 == 11) {
                    this.errorView.setText(R.string.server_session_expired_message);
                }
                return;
            }
        }
    }

    /**
     * The button is enabled only when both fields are non-empty.
     */
    public final void updateLoginButtonState() {
        if (this.emailView.getText().toString().equals("") || this.passwordView.getText().toString().equals("")) {
            this.loginButton.setEnabled(false);
            return;
        }
        this.loginButton.setEnabled(true);
    }

    @Override
    public void onNotebookReady() {
    }

    @Override
    public void onEditorStateChanged(final WolframCloudConnection cloudService, final boolean autoLogin) {
        this.autoLogin = autoLogin;
        if (autoLogin) {
            this.app.cloudService = cloudService;
            openContentActivity((b.b.c.m) this.B());
        }
        else if (cloudService.authFailed) {
            if (this.progressDialog != null) {
                this.progressDialog.c1(true, false);
            }
            // 0 is View.VISIBLE.
            this.errorView.setVisibility(0);
            this.errorView.setText(R.string.error_accessing_network);
        }
        else if (cloudService.redirected) {
            if (this.progressDialog != null) {
                this.progressDialog.c1(true, false);
            }
            this.errorView.setVisibility(0);
            this.errorView.setText(R.string.wrong_login_credentials);
        }
    }

    @Override
    public void onCellListChanged(final List<String> list, final List<String> list2) {
    }

    @Override
    public void onSelectionCleared() {
    }

    public void showServerChangeDialog() {
        final ChangeServerDialogFragment changeServerDialogFragment = new ChangeServerDialogFragment();
        changeServerDialogFragment.a1(this, 180);
        // Nothing is shown while B() is null.
        if (this.B() != null) {
            changeServerDialogFragment.f1(this.B().s(), "CloudServerChangeDialogFragment");
        }
    }

    @Override
    public void onServerChanged(final String s) {
        final WolframCloudApplication app = this.app;
        // Only an actual change of server resets pro data, cookies, the cloud service and the HTTP
        // client. Picking the same server keeps the session.
        final boolean b = !app.cloudServer.equals(s);
        app.cloudServer = s;
        if (b) {
            app.completeProData = new CompleteProData();
            CookieManager.getInstance().removeAllCookies(null);
            app.cloudService = null;
            app.httpClient = null;
        }
    }

    @Override
    public void p0() {
        // Stops any running login so its result is not delivered afterwards.
        if (this.loginTask != null) {
            this.loginTask.cancel(true);
        }
        this.G = true;
    }

    /**
     * Builds a Custom Tabs VIEW intent. The session extra is present with a null binder. Returns
     * early when B() is null, destroyed or finishing, and errors are logged rather than thrown.
     */
    public static void openUrlInCustomTab(final String s, final Fragment fragment) {
        final Intent intent = new Intent("android.intent.action.VIEW");
        new a_2();
        if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
            final Bundle bundle = new Bundle();
            bundle.putBinder("android.support.customtabs.extra.SESSION", null);
            intent.putExtras(bundle);
        }
        intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
        intent.putExtras(new Bundle());
        intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0);
        try {
            if (fragment.B() == null || fragment.B().isDestroyed() || fragment.B().isFinishing()) {
                return;
            }
            final b.o.b.r activity = fragment.N0();
            intent.setData(Uri.parse(s));
            Object contextState = b.i.c.a_2.a;
            b.i.c.a_2.a_3.b(activity, intent, null);
        }
        catch (Exception ex) {
            Log.e("Wolfram Cloud", "Error while loading the URL in the custom chrome tab", ex);
        }
    }

    /**
     * Deserializes InstanceState from state_wolframcloud. A missing or unreadable file returns
     * null and leaves the app's values unchanged.
     */
    public static InstanceState loadSavedState() {
        final WolframCloudApplication instance = WolframCloudApplication.instance;
        final File stateDir = instance.stateDir;
        ObjectInputStream objectInputStream = null;
        InstanceState instanceState = null;
        try {
            objectInputStream = new ObjectInputStream(new FileInputStream(new File(stateDir, "state_wolframcloud")));
            instanceState = (InstanceState)objectInputStream.readObject();
        }
        catch (Exception ex) {
            // A missing or unreadable state file leaves the state null
        }
        finally {
            // Close errors are ignored, and a state already read is still returned.
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                }
                catch (IOException ex) {}
            }
        }
        if (instanceState != null) {
            final String username = instanceState.username;
            final String password = instanceState.password;
            // The stored username and password become webViewUrl and userAgent, which c0 then uses
            // for automatic login.
            instance.webViewUrl = username;
            instance.userAgent = password;
        }
        return instanceState;
    }
}
