/*
 * Account settings screen that shows the signed-in user's name and email. It wires rows to the
 * about, preferences and feedback screens of the host activity, to the terms and privacy links,
 * and to sign-out. On recreation the name and email come from saved state, and otherwise from the
 * application's current user info; onSaveInstanceState writes them back under the same keys. The
 * static logOutWolframCloud hands a result to the caller, then either restarts at sign-in or
 * finishes, depending on whether the activity is the task root. While shown, the fragment also
 * hides every options menu item.
 */
package com.fenvetra.android.cloud.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.activity.WolframCloudLoginActivity;
import com.fenvetra.android.cloud.data.CloudContentState;

/********************************
 * WolframCloudAccountFragment
 ********************************/
public class WolframCloudAccountFragment extends Fragment {
    /**
     * Bundle keys shared by onSaveInstanceState and setEmailIdName.
     */
    private static final String STATE_FULL_NAME = "FULL_NAME";
    private static final String STATE_EMAIL_ID = "EMAIL_ID";

    /**
     * Intent extra name, put as true on the sign-in intent so the sign-in activity can tell it was
     * started by sign-out.
     */
    public static String CLOUD_LOGIN_ACTIVITY_LAUNCHED_FROM_ACCOUNT_FRAGMENT_AFTER_SIGN_OUT = "Cloud Login Activity Launched From Account Fragment After Sign Out";

    private View mCloudAccountFragmentView;

    /**
     * Fetched once in the constructor through the application's static accessor.
     */
    private WolframCloudApplication mWolframCloudApplication = null;

    public WolframCloudAccountFragment() {
        mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
    }

    /**
     * Sets resultCode as the result code, with the state (possibly null) as an extra. At the task
     * root, sign-in opens in a cleared new task; otherwise the activity finishes so the result
     * reaches the previous one.
     */
    public static void logOutWolframCloud(CloudContentState cloudContentState, Activity activity, int resultCode) {
        // Hand the cloud content state back as the activity result
        Intent intent = new Intent();
        // The key is a literal string, so any reader of this result must use exactly the same
        // text.
        intent.putExtra("com.fenvetra.android.cloud.activity.STATE_CLOUD_CONTENT", cloudContentState);
        activity.setResult(resultCode, intent);
        if (activity.isTaskRoot()) {
            // At the task root, sign out by launching the sign-in activity
            Intent launchLoginActivityIntent = new Intent(activity, WolframCloudLoginActivity.class);
            launchLoginActivityIntent.putExtra(CLOUD_LOGIN_ACTIVITY_LAUNCHED_FROM_ACCOUNT_FRAGMENT_AFTER_SIGN_OUT, true);
            // Deliver to the sign-in activity in a new task, clearing the
            // activities of the current one.
            launchLoginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(launchLoginActivityIntent);
        } else {
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mCloudAccountFragmentView = inflater.inflate(R.layout.cloud_account_frag, container, false);

        // Returning true consumes every touch, so taps do not fall through to views underneath.
        mCloudAccountFragmentView.setOnTouchListener((v, event) -> true);

        return mCloudAccountFragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();

        // Must run after inflation, because it looks up the header views inside
        // mCloudAccountFragmentView.
        setEmailIdName(savedInstanceState);

        TextView accountAboutView = (TextView) mCloudAccountFragmentView.findViewById(R.id.account_about);
        TextView accountTermsOfServiceView = (TextView) mCloudAccountFragmentView.findViewById(R.id.account_terms_of_service);
        TextView accountPrivacyPolicyView = (TextView) mCloudAccountFragmentView.findViewById(R.id.account_privacy_policy);
        TextView accountPreferenceView = (TextView) mCloudAccountFragmentView.findViewById(R.id.account_preference);
        TextView accountFeedbackView = (TextView) mCloudAccountFragmentView.findViewById(R.id.account_feedback);
        TextView accountSignOutView = (TextView) mCloudAccountFragmentView.findViewById(R.id.account_sign_out);

        // This cast and those on the preference and feedback rows require the host to be
        // WolframCloudContentActivity.
        accountAboutView.setOnClickListener(v -> ((WolframCloudContentActivity) activity).showWolframCloudAboutFragment());

        // Held as a final local and passed to the URL helper as the fragment that opens each link.
        final WolframCloudAccountFragment fragment = this;

        accountTermsOfServiceView.setOnClickListener(v -> WolframCloudLoginFragment.openUrlInCustomChromeTab(activity.getString(R.string.terms_of_service_link), fragment));

        accountPrivacyPolicyView.setOnClickListener(v -> WolframCloudLoginFragment.openUrlInCustomChromeTab(activity.getString(R.string.privacy_policy_link), fragment));

        accountPreferenceView.setOnClickListener(v -> ((WolframCloudContentActivity) activity).showWolframCloudPrefsFragment());

        accountFeedbackView.setOnClickListener(v -> ((WolframCloudContentActivity) activity).showWolframCloudFeedbackFragment());

        accountSignOutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-out passes no content state and result code 10. When this activity is not
                // the task root, the previous one receives 10 with a null state extra.
                logOutWolframCloud(null,activity, 10);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so the framework calls onCreateOptionsMenu below for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides every item already in the menu, including any added by the activity, and adds none
        // of its own.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Nothing is saved when there is no user info. A later restore then reads null for both
        // keys, and the header shows empty text.
        if(mWolframCloudApplication.getUserInfo() != null) {
            savedInstanceState.putString(STATE_FULL_NAME, WolframCloudContentActivity.getAccountFullName(mWolframCloudApplication.getUserInfo()));
            savedInstanceState.putString(STATE_EMAIL_ID, mWolframCloudApplication.getUserInfo().getUserEmail());
        }
    }

    private void setEmailIdName(Bundle savedInstanceState) {
        String fullName = "";
        String emailId = "";

        // A non-null saved state takes priority over the current user info. With neither
        // available, both lines show empty strings.
        if(savedInstanceState != null) {
            fullName = savedInstanceState.getString(STATE_FULL_NAME);
            emailId = savedInstanceState.getString(STATE_EMAIL_ID);
        } else if(mWolframCloudApplication.getUserInfo() != null){
            fullName = WolframCloudContentActivity.getAccountFullName(mWolframCloudApplication.getUserInfo());
            emailId = mWolframCloudApplication.getUserInfo().getUserEmail();
        }
        TextView accountSettingsHeaderLabelView;
        TextView accountSettingsHeaderLabelItemAccountEmailIdView;

        accountSettingsHeaderLabelView = (TextView)mCloudAccountFragmentView.findViewById(R.id.account_settings_header_label);
        accountSettingsHeaderLabelItemAccountEmailIdView = (TextView)mCloudAccountFragmentView.findViewById(R.id.account_settings_header_label_account_email_id);

        accountSettingsHeaderLabelView.setText(fullName);
        // The email line is made visible unconditionally, so it shows even when the email is
        // empty.
        accountSettingsHeaderLabelItemAccountEmailIdView.setVisibility(View.VISIBLE);
        accountSettingsHeaderLabelItemAccountEmailIdView.setText(emailId);
    }
}
