/*
 * Shows the account settings screen. onCreateView inflates the layout, and onActivityCreated fills
 * the header with the account's display name and email and gives each of six entries its own click
 * listener: about, terms, privacy, preferences, feedback and sign out. onSaveInstanceState stores
 * those two strings so a recreated fragment shows them again, and onCreateOptionsMenu hides every
 * item of the menu it is handed. The static finishAndReturnToLogin hands a CloudContentState back
 * as an activity result, then either finishes the activity or, when it is the task root, opens the
 * login screen in a new task.
 */
package cloud.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.activity.WolframCloudLoginActivity;
import com.fenvetra.android.cloud.data.CloudContentState;

public class AccountFragment extends Fragment {

    // ===============================================================================================================
    //          INSTANCE VARIABLES
    // ===============================================================================================================

    public View accountView;
    /**
     * Captured from the application singleton when the fragment object is created; its account may
     * be null, and both methods that read it check for that.
     */
    public WolframCloudApplication app = WolframCloudApplication.instance;

    // ===============================================================================================================
    //          PUBLIC STATIC METHODS
    // ===============================================================================================================

    public static void finishAndReturnToLogin(CloudContentState state, AppCompatActivity activity, int resultCode) {
        // The state travels back as an extra of the result intent under the STATE_CLOUD_CONTENT
        // key, together with resultCode.
        Intent intent = new Intent();
        intent.putExtra("com.fenvetra.android.cloud.activity.STATE_CLOUD_CONTENT", state);
        activity.setResult(resultCode, intent);
        // A task root has no earlier activity in its task to return to, so the login screen is
        // started instead, with NEW_TASK | CLEAR_TASK starting it as a fresh task and clearing any
        // task it would join. Otherwise finish() returns the result to the activity below.
        if(activity.isTaskRoot()) {
            Intent openLogin = new Intent(activity, WolframCloudLoginActivity.class);
            openLogin.putExtra("Cloud Login Activity Launched From Account Fragment After Sign Out", true);
            openLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(openLogin);
        } else {
            activity.finish();
        }
    }

    // ===============================================================================================================
    //          OVERRIDDEN PUBLIC METHODS
    // ===============================================================================================================

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Nothing is saved when there is no account; a fragment restored from that state reads
        // null for both keys, and setText(null) shows empty text.
        if (app.account != null) {
            outState.putString("FULL_NAME", WolframCloudContentActivity.accountDisplayName(app.account));
            outState.putString("EMAIL_ID", app.account.email);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        String headerLabel = "";
        String accountEmailId = "";
        // Saved state wins over the live account, so after a recreation the header shows the saved
        // values even if app.account has changed since. With neither source, both labels keep
        // their empty-string defaults.
        if(savedInstanceState != null) {
            headerLabel = savedInstanceState.getString("FULL_NAME");
            accountEmailId = savedInstanceState.getString("EMAIL_ID");
         } else if(app.account != null){
            headerLabel = WolframCloudContentActivity.accountDisplayName(app.account);
            accountEmailId = app.account.email;
        }
        TextView accountSettingsHeadingLabel = accountView.findViewById(R.id.account_settings_header_label);
        TextView accountSettingsAccountEmailId = accountView.findViewById(R.id.account_settings_header_label_account_email_id);
        accountSettingsHeadingLabel.setText(headerLabel);
        // The email view is made visible every time, whatever visibility the layout gives it.
        accountSettingsAccountEmailId.setVisibility(View.VISIBLE);
        accountSettingsAccountEmailId.setText(accountEmailId);

        TextView aboutView = accountView.findViewById(R.id.account_about);
        TextView termsView = accountView.findViewById(R.id.account_terms_of_service);
        TextView privacyView = accountView.findViewById(R.id.account_privacy_policy);
        TextView preferenceView = accountView.findViewById(R.id.account_preference);
        TextView feedbackView = accountView.findViewById(R.id.account_feedback);
        TextView signOutView =  accountView.findViewById(R.id.account_sign_out);

        // The about, preferences, feedback and sign-out listeners get the activity, which is null
        // if the fragment is detached; the terms and privacy listeners get this fragment in both
        // arguments.
        aboutView.setOnClickListener(new AboutClickListener(activity));
        termsView.setOnClickListener(new TermsOfServiceListener(this, this));
        privacyView.setOnClickListener(new PrivacyPolicyClickListener(this, this));
        preferenceView.setOnClickListener(new SettingsClickListener(activity));
        feedbackView.setOnClickListener(new FeedbackClickListener(activity));
        signOutView.setOnClickListener(new SignOutClickListener(activity));


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers the fragment for options-menu callbacks; without it, onCreateOptionsMenu below
        // would not be called.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Items already added are hidden rather than removed, and nothing is inflated, so no menu
        // actions show while this menu is in use; an empty menu leaves the loop with nothing to
        // do.
        for(int index = 0; index < menu.size(); index++) {
            menu.getItem(index).setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        accountView = inflater.inflate(R.layout.cloud_account_frag, container, false);
        accountView.setOnTouchListener(TouchEater.INSTANCE);
        return accountView;
    }
}
