package com.fenvetra.android.cloud.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import app.cloud.client.core.listener.ToolbarUpClickListener;
import cloud.ui.LoginFragment;
import cloud.ui.SignUpWebViewFragment;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.data.CompleteProData;
import com.fenvetra.android.cloud.InstanceState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * This activity manages cloud login and processes Cloud login URL.
 */
public class WolframCloudLoginActivity extends AppCompatActivity {

    /**
     * WolframCloud Application context.
     */
    public WolframCloudApplication app;

    /**
     * The Cloud Login Fragment.
     */
    public LoginFragment cloudLoginFragment;

    /**
     * The Fragment Manager.
     */
    public FragmentManager fragmentManager;

    /**
     * The toolbar to show login toolbar.
     */
    public Toolbar toolbar;

    /**
     * The linear layout which shows title text on the toolbar.
     */
    public LinearLayout titleLinearLayout;

    /**
     * Constructor of this activity.
     */
    public WolframCloudLoginActivity() {
        // The application instance is read once, when the activity is constructed; onCreate checks
        // it for null before using it.
        app = WolframCloudApplication.instance;
    }

    /**
     * Check whether the sign-up fragment is being shown.
     *
     * @param fragmentManager
     *            The Fragment Manager.
     *
     * @return {@code true} if the sign-up fragment is being shown;
     *         {@code false} otherwise.
     */
    public static boolean isSignUpFragmentShown(FragmentManager fragmentManager) {
        // When the back stack is empty, the fragment in the content container is checked.
        // Otherwise the name of the top back stack entry is used for the lookup, and a null name
        // counts as not shown.
        Fragment currentFragment = null;
        fragmentManager.executePendingTransactions();
        if (fragmentManager.getBackStackEntryCount() == 0) {
            currentFragment = fragmentManager.findFragmentById(
                    R.id.cloud_login_activity_content);
        } else {
            String name = fragmentManager.getBackStackEntryAt(
                    (fragmentManager.getBackStackEntryCount() - 1)).getName();
            currentFragment = name != null
                    ? fragmentManager.findFragmentByTag(name) : null;
        }

        // Only a SignUpWebViewFragment gives true; a LoginFragment or no fragment gives false.
        if (currentFragment instanceof SignUpWebViewFragment) {
            return true;
        }
        return false;
    }

    /**
     * If the sign-up fragment is being displayed then change the activity
     * state.
     */
    private void resetLoginState() {
        if (isSignUpFragmentShown(fragmentManager)) {
            // Set the linear layout which shows title text on the toolbar
            // invisible.
            titleLinearLayout.setVisibility(View.GONE);

            // Reset the background color of the toolbar.
            toolbar.setBackgroundColor(ContextCompat.getColor(this,
                    R.color.app_backgroundColor));

            // The pro data, every WebView cookie, the cloud service and the HTTP client are all
            // dropped, so the next login does not reuse the old session.
            app.completeProData = new CompleteProData();

            // A null callback means completion is not reported, and the removal finishes
            // asynchronously.
            CookieManager.getInstance().removeAllCookies(null);

            app.cloudService = null;
            app.httpClient = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After re-creation the field is null, so the fragment is found by its tag.
        if (cloudLoginFragment == null) {
            cloudLoginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("CloudLoginFragment");
        }

        // For request code 3000 the title, toolbar colour and password view are reset. Each is
        // null-checked because these fields are set only in onCreate, and cloudLoginFragment may
        // not be found.
        if (requestCode == 3000) {
            if (titleLinearLayout != null) {
                titleLinearLayout.setVisibility(View.GONE);
            }

            if (toolbar != null) {
                toolbar.setBackgroundColor(ContextCompat.getColor(
                        this, R.color.app_backgroundColor));
            }

            if (cloudLoginFragment != null) {
                if (cloudLoginFragment.renterIdPasswordView != null) {
                    cloudLoginFragment.renterIdPasswordView.
                        setVisibility(View.GONE);
                }
            }
        }

        // Every result is forwarded to the login fragment, not only code 3000.
        if (cloudLoginFragment != null) {
            cloudLoginFragment.onActivityResult(
                    requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The reset runs before the back press is dispatched and takes effect only while
        // SignUpWebViewFragment is the current fragment.
        resetLoginState();
        getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setContentView(R.layout.cloud_login_activity);

        // Setup toolbar for this activity.
        toolbar = findViewById(R.id.cloud_login_activity_toolbar);

        // Set the linear layout which shows title text on the toolbar.
        titleLinearLayout = toolbar.findViewById(
                R.id.cloud_login_activity_toolbar_title_linear_layout);

        // Set the toolbar up button click listener.
        ToolbarUpClickListener upClickListener =
             new ToolbarUpClickListener(WolframCloudLoginActivity.this);
        ImageView upButton = toolbar.findViewById(
                R.id.cloud_login_activity_toolbar_up_button);
        upButton.setOnClickListener(upClickListener);

        setSupportActionBar(toolbar);

        // So that app logo will be seen, without any text title
        setTitle("");

        // Tablets keep their orientation and phones are locked to portrait. A null app leaves the
        // orientation unchanged.
        if (app != null && !app.isTabletDevice()) {
            // Set the screen to portrait orientation for phones
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A VIEW intent marks the app as opened from a link and is stored back with NEW_TASK and CLEAR_TASK added.
        // Any other launch clears the mark.
        if (intent != null && intent.getAction() != null
                && intent.getAction().equals(Intent.ACTION_VIEW)) {
            // start in a new, cleared task
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            setIntent(intent);

            if (app != null) {
                app.openedFromLink = true;
            }
        } else {
            if (app != null) {
                app.openedFromLink = false;
            }

            // Finish if the activity was brought to the front.
            if ((getIntent().getFlags()
                    & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) > 0) {
                // Returning here skips all of the fragment setup below, so fragmentManager stays
                // unassigned.
                finish();
                return;
            }
        }

        fragmentManager = getSupportFragmentManager();
        // On re-creation while SignUpWebViewFragment is current, the title is cleared, the state is
        // reset and the back stack is popped.
        if (isSignUpFragmentShown(fragmentManager)) {
            setTitle("");

            // if currently displaying the sign-up fragment, then
            // destroy the web session and clear the state
            resetLoginState();

            fragmentManager.popBackStackImmediate();
        }

        // A fragment is added only when the container is empty. On re-creation the existing one is
        // kept and cloudLoginFragment stays null until it is looked up by tag.
        if (fragmentManager.findFragmentById(
                R.id.cloud_login_activity_content) == null) {
            // Add a cloud login fragment to the content layout.
            cloudLoginFragment = new LoginFragment();

            FragmentTransaction fragmentTransaction =
                fragmentManager.beginTransaction();
            // The tag "CloudLoginFragment" must match the lookups in onOptionsItemSelected and
            // onActivityResult.
            fragmentTransaction.add(
                    R.id.cloud_login_activity_content, cloudLoginFragment,
                    "CloudLoginFragment");

            fragmentTransaction.commit();

            // Except after a sign-out from the account fragment, auto-login follows the saved
            // isConnected and is false when nothing was saved. After sign-out the fragment's own
            // default is left as it is.
            if (intent != null
                    && !intent.getBooleanExtra(
                            "Cloud Login Activity Launched From Account Fragment After Sign Out",
                            false)) {
                cloudLoginFragment.autoLogin = false;

                InstanceState savedState = LoginFragment.loadSavedState();
                if (savedState != null) {
                    // maintain the last state
                    cloudLoginFragment.autoLogin = savedState.isConnected;
                }
            }
        }
    }

    /**
     * To inflate WolfamCloud specific login Fragment action bar items.
     *
     * @param menu
     *            The menu to inflate action
     *            bar items into, if items are present.
     *
     * @return the result of the superclass implementation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(
            R.menu.wolframcloud_login_fragment_actions, menu);

        // fragmentManager is null-checked because onCreate can return before assigning it. While
        // SignUpWebViewFragment is shown, every item, the server change item included, is hidden.
        if (fragmentManager != null && isSignUpFragmentShown(fragmentManager)) {
            // The sign-up fragment is being displayed.
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            /*
             * In the first login fragment, show the change cloud server dialog.
             */
            case R.id.change_cloud_server_menu_item: {
                // The field is null when the fragment was restored rather than created in
                // onCreate, so it is found by its tag.
                if (cloudLoginFragment == null) {
                    cloudLoginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(
                            "CloudLoginFragment");
                }

                if (cloudLoginFragment != null) {
                    cloudLoginFragment.showServerChangeDialog();
                }

                // The item counts as handled even when no fragment is found.
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // fragmentManager is null when onCreate returned early; then nothing is saved.
        Fragment currentFragment = fragmentManager == null ? null : fragmentManager.findFragmentById(
                R.id.cloud_login_activity_content);

        LoginFragment cloudLoginFragment = null;
        // Login state and the server choice are saved only while a LoginFragment fills the content
        // container.
        if (currentFragment instanceof LoginFragment) {
            cloudLoginFragment = (LoginFragment) fragmentManager.findFragmentById(
                    R.id.cloud_login_activity_content);
            if (cloudLoginFragment != null) {
                // save the login state to a file
                WolframCloudApplication fragmentApp = cloudLoginFragment.app;
                // The saved state holds the username, the password and the auto-login flag;
                // onCreate reads isConnected back through LoginFragment.loadSavedState().
                InstanceState instanceState = new InstanceState(
                        fragmentApp.username,
                        fragmentApp.password,
                        cloudLoginFragment.autoLogin);
                ObjectOutputStream objectOutputStream = null;
                try {
                    // The file is truncated on opening, so each pause replaces the earlier state.
                    // A failed write is ignored and may leave the file empty or partial.
                    objectOutputStream = new ObjectOutputStream(
                            new FileOutputStream(new File(
                                    fragmentApp.stateDir, "state_wolframcloud")));
                    objectOutputStream.writeObject(instanceState);
                    objectOutputStream.close();
                } catch (IOException e) {
                    // the state is not saved
                } finally {
                    if (objectOutputStream != null) {
                        try {
                            objectOutputStream.close();
                        } catch (IOException e) {
                            // already closed or not closable
                        }
                    }
                }
            }

            // save the Cloud server selected
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor sharedPreferencesEditor =
                    sharedPreferences.edit();
            // The server is stored even when writing the state file failed.
            sharedPreferencesEditor.putString(
                    getString(R.string.cloud_server_preference_key),
                    app.cloudServer);
            sharedPreferencesEditor.apply();
        } else if (currentFragment instanceof SignUpWebViewFragment) {
            // If the sign-up fragment is being displayed, then change the
            // login activity state.
            onBackPressed();
        }
    }
}
