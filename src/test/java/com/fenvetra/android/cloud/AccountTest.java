/*
 * Robolectric tests of the account area, run against the fake server and the helpers inherited
 * from AppTestBase (launch, signIn, find, follow, waitUntil, server, EMAIL, PASSWORD). Most tests
 * sign in through browser, open the account screen from the drawer header through account, and
 * click a row. They then check fragments by tag with shown, file names with listed, or what the
 * server recorded. The first-run tests grant or deny location permission and set up the shadow
 * LocationManager before signing in, then read the last settings body the server received.
 */
package com.fenvetra.android.cloud;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;

import app.location.LocationUpdater;
import cloud.ui.PreferencesFragment;

import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;
import com.fenvetra.android.cloud.activity.WolframCloudLoginActivity;
import com.fenvetra.android.cloud.data.CloudFile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.TimeZone;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    /**
     * The cast fails if sign-in does not land on the content activity. The wait then holds the
     * test until app.account is non-null, so later steps never read an empty account.
     */
    private WolframCloudContentActivity browser() throws Exception {
        WolframCloudContentActivity content = (WolframCloudContentActivity) signIn(launch(), EMAIL, PASSWORD);
        waitUntil(() -> content.app.account != null);
        return content;
    }

    /** Taps the drawer header, then the account screen's row (if given). */
    private WolframCloudContentActivity account(String row) throws Exception {
        WolframCloudContentActivity content = browser();
        // Header view 0 of the navigation drawer opens the account screen when clicked.
        content.navigationView.getHeaderView(0).performClick();
        // Settling after each click lets the screen the click opens exist before find looks up the
        // next row.
        AppHost.settle(100);
        if (row != null) {
            find(content, row).performClick();
            AppHost.settle(100);
        }
        return content;
    }

    /**
     * Looks the view up by id name and casts it, so a non-TextView id throws ClassCastException.
     */
    private static String text(Activity activity, String id) {
        return ((TextView) find(activity, id)).getText().toString();
    }

    private static Fragment shown(WolframCloudContentActivity content, String tag) {
        // Pending commits are run first, so a transaction queued by the last click is already
        // applied when the tag is looked up.
        content.fragmentManager.executePendingTransactions();
        Fragment f = content.fragmentManager.findFragmentByTag(tag);
        // Returns null both when no fragment has the tag and when one exists but is no longer
        // added, so assertNull also covers screens that were popped.
        return f != null && f.isAdded() ? f : null;
    }

    private static boolean listed(WolframCloudContentActivity content, String name) {
        // Exact, case-sensitive scan of the loaded list; a file with a null name never matches.
        for (CloudFile f : content.contentFragment.cloudFiles) if (name.equals(f.getName())) return true;
        return false;
    }

    private static void idleFor(Duration d) {
        // Advances the main looper's clock by d and runs the tasks that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    // ---- J31 account screen ----

    @Test
    public void drawerHeaderShowsTheAccountScreenAndBackReturns() throws Exception {
        WolframCloudContentActivity content = account(null);
        assertNotNull(shown(content, "CloudAccountFragment"));
        assertEquals("Alex Morgan", text(content, "account_settings_header_label"));
        assertEquals(EMAIL, text(content, "account_settings_header_label_account_email_id"));
        // Back from the account screen must pop only that fragment: the file list shows again and
        // the activity is not finishing.
        content.onBackPressed();
        AppHost.settle(100);
        assertNull(shown(content, "CloudAccountFragment"));
        assertNotNull(shown(content, "CloudFileContentRecyclerViewFragment"));
        assertFalse(content.isFinishing());
    }

    // ---- J32 about, third-party information ----

    @Test
    public void aboutShowsTheManifestVersionAndThirdPartyInformation() throws Exception {
        WolframCloudContentActivity content = account("account_about");
        // The expected text is built from the installed package's versionName, so the test follows
        // the manifest rather than a fixed string.
        String version = content.getPackageManager().getPackageInfo(content.getPackageName(), 0).versionName;
        assertEquals("Version " + version, text(content, "cloud_about_version_view"));
        find(content, "cloud_about_third_party_info_view").performClick();
        AppHost.settle(100);
        assertNotNull(shown(content, "CloudThirdPartyInformationFragment"));
        // Only checks that some notice text was set, not its content.
        assertFalse(text(content, "cloud_third_party_info_text").isEmpty());
    }

    // ---- J33 terms and privacy ----

    @Test
    public void termsAndPrivacyRowsOpenTheirPages() throws Exception {
        WolframCloudContentActivity content = account("account_terms_of_service");
        // getNextStartedActivity removes the intent from the queue, so the later call returns the
        // privacy intent rather than this one again.
        Intent terms = shadowOf(content).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(content.getString(R.string.terms_of_service_link), terms.getDataString());
        // The custom tabs session extra shows the terms page opens as a Custom Tab; the privacy
        // intent is checked only for action and data.
        assertTrue(terms.hasExtra("android.support.customtabs.extra.SESSION"));
        find(content, "account_privacy_policy").performClick();
        Intent privacy = shadowOf(content).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(content.getString(R.string.privacy_policy_link), privacy.getDataString());
    }

    // ---- J34 settings ----

    @Test
    public void settingsShowHiddenFilesChangesTheListOnReturnAndUseLocationIsKept() throws Exception {
        // The octet-stream file is expected to stay out of the list while the show-hidden
        // preference is off.
        server.addFile(server.userId(EMAIL), "archive.bin", "application/octet-stream");
        WolframCloudContentActivity content = account("account_preference");
        assertFalse(listed(content, "archive.bin"));
        PreferencesFragment prefs = (PreferencesFragment) shown(content, "CloudPrefsFragment");
        prefs.findPreference(content.getString(R.string.show_hidden_files_checkbox_preference_key)).performClick();
        prefs.findPreference(content.getString(R.string.use_location_checkbox_preference_key)).performClick();
        // Two backs: the first leaves the preferences screen, the second leaves the account screen
        // and returns to the file list.
        content.onBackPressed();
        content.onBackPressed();
        AppHost.settle(100);
        assertNull(shown(content, "CloudAccountFragment"));
        // The file now appears, so returning from settings reloads the list with the changed
        // preference.
        assertTrue(listed(content, "archive.bin"));
        // The default of false makes the assertion fail when the key was never written.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(content)
                .getBoolean(content.getString(R.string.use_location_checkbox_preference_key), false));
    }

    // ---- J35 feedback ----

    private WolframCloudContentActivity feedback(String message) throws Exception {
        WolframCloudContentActivity content = account("account_feedback");
        // Submit starts disabled and becomes enabled, along with Clear, once the field has text.
        assertFalse(find(content, "feedback_submit").isEnabled());
        AppHost.type(content, "user_feedback_text", message);
        assertTrue(find(content, "feedback_clear").isEnabled() && find(content, "feedback_submit").isEnabled());
        return content;
    }

    @Test
    public void feedbackIsSentWithNameEmailAndMessage() throws Exception {
        WolframCloudContentActivity content = feedback("draft");
        // Clearing empties the field and disables Submit again.
        find(content, "feedback_clear").performClick();
        assertEquals("", text(content, "user_feedback_text"));
        assertFalse(find(content, "feedback_submit").isEnabled());
        // The message holds "+", "=", "&", "?" and a non-ASCII letter, each of which would change
        // or split a query value unless encoded.
        AppHost.type(content, "user_feedback_text", "1 + 1 = 2 & ü?");
        find(content, "feedback_submit").performClick();
        // The progress dialog is shown right after the click, then the test waits for it to close.
        assertNotNull(shown(content, "CloudFeedbackProgressDialogFragment"));
        waitUntil(() -> shown(content, "CloudFeedbackProgressDialogFragment") == null);
        Map<String, String> sent = server.lastFeedback();
        assertEquals("Alex Morgan", sent.get("Name"));
        assertEquals(EMAIL, sent.get("Email"));
        assertEquals("1 + 1 = 2 & ü?", sent.get("Message"));   // the form's values arrive whole through the URL
        assertEquals("cloud-android", sent.get("source"));
        // The recorded Version value starts with "&Android version=" followed by the SDK level,
        // and the test expects exactly that string.
        assertEquals("&Android version=" + android.os.Build.VERSION.SDK_INT, sent.get("Version"));
        assertEquals(content.getString(R.string.feedback_successfully_sent_message), ShadowToast.getTextOfLatestToast());
        // On success the feedback screen is closed as well as the toast shown.
        assertNull(shown(content, "CloudFeedbackFragment"));
    }

    @Test
    public void feedbackErrorReplyShowsTheServerErrorDialog() throws Exception {
        // Blank text enables Submit, but the feedback page answers with its error page.
        WolframCloudContentActivity content = feedback("   ");
        find(content, "feedback_submit").performClick();
        waitUntil(() -> shown(content, "CloudServerErrorDialogFragment") != null);
        // The server recorded no feedback, and the progress dialog is gone before the error dialog
        // appears.
        assertNull(server.lastFeedback());
        assertNull(shown(content, "CloudFeedbackProgressDialogFragment"));
        assertEquals(content.getString(R.string.server_error_dialog_fragment_message),
                shown(content, "CloudServerErrorDialogFragment").getArguments().getString("message"));
        // The feedback screen stays open after an error, so the message can be sent again.
        assertNotNull(shown(content, "CloudFeedbackFragment"));
    }

    @Test
    public void feedbackWithTheHostUnreachableShowsTheNoConnectionDialog() throws Exception {
        WolframCloudContentActivity content = feedback("Hello");
        // Stopping the server before the click makes the host unreachable.
        server.stop();
        find(content, "feedback_submit").performClick();
        waitUntil(() -> shown(content, "CloudServerErrorDialogFragment") != null);
        // The same dialog tag as in the error case; the two cases differ only in the message
        // argument.
        assertEquals(content.getString(R.string.no_connection_cloud_message),
                shown(content, "CloudServerErrorDialogFragment").getArguments().getString("message"));
        assertNull(shown(content, "CloudFeedbackProgressDialogFragment"));
    }

    // ---- J36 sign out ----

    @Test
    public void signOutReturnsToSignInWithoutAutoSignIn() throws Exception {
        Activity login = launch();
        WolframCloudContentActivity content = (WolframCloudContentActivity) signIn(login, EMAIL, PASSWORD);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(login);   // covered by the browser: saves the signed-in state
        content.navigationView.getHeaderView(0).performClick();
        AppHost.settle(100);
        find(content, "account_sign_out").performClick();
        // follow returns the activity started after the content screen, which must be the sign-in
        // screen.
        Activity again = follow(content);
        assertTrue(again instanceof WolframCloudLoginActivity);
        assertEquals(EMAIL, text(again, "cloud_login_email_view"));
        // The email is kept and the password field is left empty.
        assertEquals("", text(again, "cloud_login_password_view"));
        AppHost.settle(500);
        // After half a second of settling, no further activity was started, so the saved signed-in
        // state did not trigger an automatic sign-in.
        assertSame(again, follow(again));
    }

    @Test
    public void signOutBelowTheSignInScreenHandsItTheResult() throws Exception {
        Activity login = launch();
        WolframCloudContentActivity content = (WolframCloudContentActivity) signIn(login, EMAIL, PASSWORD);
        // Marking the content activity as not the task root makes sign-out finish it with a result
        // instead of starting a new sign-in screen.
        shadowOf(content).setIsTaskRoot(false);
        content.navigationView.getHeaderView(0).performClick();
        AppHost.settle(100);
        find(content, "account_sign_out").performClick();
        assertTrue(content.isFinishing());
        // 10 is the value SignOutClickListener passes to AccountFragment.finishAndReturnToLogin.
        assertEquals(10, shadowOf(content).getResultCode());
        // A password is typed first so the next assertions can show that handling the result
        // clears it.
        AppHost.type(login, "cloud_login_password_view", PASSWORD);
        // The result is delivered to the sign-in screen by hand through receiveResult.
        shadowOf(login).receiveResult(content.getIntent(), shadowOf(content).getResultCode(), shadowOf(content).getResultIntent());
        assertEquals("", text(login, "cloud_login_password_view"));
        // Sign-out also leaves app.account null.
        assertNull(content.app.account);
    }

    // ---- J37 first-run settings upload, location updates ----

    private ShadowLocationManager locationHost() {
        // Shadow of the application's LocationManager, through which the registered update
        // listeners and the last known fixes are read and set.
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE));
    }

    private void grantLocation() {
        // Both location permissions are granted before sign-in, so the first run does not request
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void firstRunPostsTimeZoneAndLocationAndStartsUpdates() throws Exception {
        grantLocation();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        // A last known GPS fix at latitude 48.1, longitude 11.5.
        locationHost().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        WolframCloudContentActivity content = browser();
        // Updates are registered with app.locationTracker as the listener as soon as the browser
        // is up.
        assertTrue(locationHost().getLocationUpdateListeners().contains(content.app.locationTracker));
        // The clock is moved two seconds before waiting for the settings upload.
        idleFor(Duration.ofSeconds(2));
        String user = server.userId(EMAIL);
        waitUntil(() -> server.lastSettings(user) != null);
        JSONObject body = new JSONObject(server.lastSettings(user));
        assertEquals(TimeZone.getDefault().getID(), body.getString("timeZone"));
        assertEquals("Mobile", body.getString("geoLocationSource"));
        // Latitude and longitude are joined by a comma with no space: 48.1 and 11.5 give
        // "48.1,11.5".
        assertEquals("48.1,11.5", body.getString("geoLocation"));
        // The first run also turns the use-location preference on.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(content)
                .getBoolean(content.getString(R.string.use_location_checkbox_preference_key), false));
        // sent again while the updates are on: they stay on
        content.onRequestPermissionsResult(50, WolframCloudApplication.LOCATION_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // A repeated grant with request code 50 while updates run leaves the listener registered.
        assertTrue(locationHost().getLocationUpdateListeners().contains(content.app.locationTracker));
    }

    @Test
    public void firstRunWithThePermissionDeniedPostsTheTimeZoneAlone() throws Exception {
        WolframCloudContentActivity content = browser();
        // With no permission granted, the first run asks for location with request code 50.
        assertEquals(50, shadowOf(content).getLastRequestedPermission().requestCode);
        content.onRequestPermissionsResult(50, WolframCloudApplication.LOCATION_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        String user = server.userId(EMAIL);
        waitUntil(() -> server.lastSettings(user) != null);
        JSONObject body = new JSONObject(server.lastSettings(user));
        assertEquals(TimeZone.getDefault().getID(), body.getString("timeZone"));
        // Only timeZone is sent once both permissions are denied.
        assertEquals(1, body.length());
    }

    @Test
    public void firstRunWithoutAProviderOpensTheLocationSettings() throws Exception {
        grantLocation();
        // Location is disabled, so the first run opens the location source settings for a result.
        locationHost().setLocationEnabled(false);
        WolframCloudContentActivity content = browser();
        Intent settings = shadowOf(content).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Cancelling that settings screen still leads to an upload, again with timeZone as the
        // only key.
        shadowOf(content).receiveResult(settings, Activity.RESULT_CANCELED, null);
        String user = server.userId(EMAIL);
        waitUntil(() -> server.lastSettings(user) != null);
        assertEquals(1, new JSONObject(server.lastSettings(user)).length());
    }

    @Test
    public void locationUpdatesPauseWhileTheFileScreenIsPaused() throws Exception {
        grantLocation();
        WolframCloudContentActivity content = browser();
        LocationUpdater updater = content.app.locationTracker;
        // get() throws if the server's list has no Welcome.nb.
        int row = content.contentFragment.cloudFiles.indexOf(content.contentFragment.cloudFiles.stream()
                .filter(f -> "Welcome.nb".equals(f.getName())).findFirst().get());
        // Scrolling first makes the row's view holder exist, since
        // findViewHolderForAdapterPosition returns null for rows not laid out.
        content.contentFragment.recyclerView.scrollToPosition(row);
        AppHost.settle(100);
        content.contentFragment.recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent open = shadowOf(content).getNextStartedActivity();
        // The file viewer is built from the intent the click queued; it is set up and then driven
        // by hand.
        ActivityController<WolframCloudFileWebViewActivity> file =
                Robolectric.buildActivity(WolframCloudFileWebViewActivity.class, open).setup();
        file.pause();
        // Thirty-one seconds and a further ten minutes pass while the file screen is paused.
        idleFor(Duration.ofSeconds(31));
        idleFor(Duration.ofMinutes(10));
        // By then the updater is no longer registered with the location manager.
        assertFalse(locationHost().getLocationUpdateListeners().contains(updater));
        file.resume();
        idleFor(Duration.ofMinutes(10));
        // Ten minutes after resuming, the same updater is registered again.
        assertTrue(locationHost().getLocationUpdateListeners().contains(updater));
    }
}
