/*
 * Drives the sign-in screen under Robolectric, one test per job: each test launches the app, types
 * into views found by their id names, clicks, and waits until the expected screen or text appears.
 * The private helpers play the host's part that Robolectric leaves out: pausing a screen so its
 * state is saved, handing a finished screen's result back to its caller, and following started
 * screens until one of a given type is in front. Tests share the server field and the EMAIL and
 * PASSWORD values inherited from AppTestBase. Some tests change server state partway through by
 * stopping it, expiring sessions or changing a password.
 */
package com.fenvetra.android.cloud;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;
import com.fenvetra.android.cloud.activity.WolframCloudLoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in jobs J1-J8: the launcher's sign-in screen against the stand-in server. */
public class SignInTest extends AppTestBase {

    @Test
    public void startShowsTheSignInScreenWithTheEmailOfThePreviousSignIn() throws Exception {
        Activity login = launch();
        assertTrue(login instanceof WolframCloudLoginActivity);
        assertEquals("", text(login, "cloud_login_email_view"));
        WolframCloudContentActivity content = (WolframCloudContentActivity) signIn(login, EMAIL, PASSWORD);
        shadowOf(content).setIsTaskRoot(false);   // the host: the browser runs above the sign-in screen
        content.drawerHeaderView.performClick();
        AppHost.settle(200);
        find(content, "account_sign_out").performClick();
        // back waits until signing out has finished the content screen, then delivers its result
        // to the sign-in screen; without it the sign-in screen never sees that result.
        back(login, content);
        pause(login);                             // the user leaves the app; the state is saved
        Activity again = launch();
        // After the relaunch the signed-out account's email is filled in again, while the password
        // box stays empty.
        assertEquals(EMAIL, text(again, "cloud_login_email_view"));
        assertEquals("", text(again, "cloud_login_password_view"));
        // Still finding the sign-in screen in front after a full second shows that a remembered
        // email alone does not start an automatic sign-in.
        AppHost.settle(1000);
        assertSame(again, follow(again));
    }

    @Test
    public void signInWithEmailAndPasswordOpensTheHomeListing() throws Exception {
        Activity login = launch();
        AppHost.type(login, "cloud_login_email_view", EMAIL);
        // The button is checked after each box is typed, so it must stay disabled with only the
        // email and turn enabled once the password is added.
        assertFalse(find(login, "cloud_login_button").isEnabled());
        AppHost.type(login, "cloud_login_password_view", PASSWORD);
        assertTrue(find(login, "cloud_login_button").isEnabled());
        Activity content = signIn(login, EMAIL, PASSWORD);
        assertTrue(content instanceof WolframCloudContentActivity);
        // waitUntil keeps rechecking the view tree until the home listing's Documents entry is
        // visible.
        waitUntil(() -> shows(content, "Documents"));
    }

    @Test
    public void wrongPasswordAndUnreachableServerShowTheirTexts() throws Exception {
        Activity login = launch();
        assertEquals(login.getString(R.string.wrong_login_credentials), failedSignIn(login, "not-the-password"));
        // With the server stopped, the same helper fails on the network rather than on the
        // credentials, so it returns the network error text instead.
        server.stop();
        assertEquals(login.getString(R.string.error_accessing_network), failedSignIn(login, PASSWORD));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheSignIn() throws Exception {
        Activity login = launch();
        AppHost.type(login, "cloud_login_email_view", EMAIL);
        AppHost.type(login, "cloud_login_password_view", PASSWORD);
        find(login, "cloud_login_button").performClick();
        ((FragmentActivity) login).getSupportFragmentManager().executePendingTransactions();
        DialogFragment progress = (DialogFragment) ((FragmentActivity) login).getSupportFragmentManager()
                .findFragmentByTag("CloudLoginProgressDialogFragment");
        progress.getDialog().cancel();
        // The dialog's cancel is handled through the main looper; idling it runs that handling
        // before the password box is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(login, "cloud_login_password_view"));
        // Two seconds later the sign-in screen is still in front, so the cancelled request never
        // went on to open the content screen.
        AppHost.settle(2000);
        assertSame(login, follow(login));
    }

    @Test
    public void restartWithTheSavedStateSignsInByItself() throws Exception {
        Activity login = launch();
        signIn(login, EMAIL, PASSWORD);
        // Unlike the first test, the user is still signed in when the state is saved, so the
        // relaunch reaches the content screen without typing anything.
        pause(login);                             // covered by the browser: the state is saved
        reach(launch(), WolframCloudContentActivity.class);
    }

    @Test
    public void changedServerIsUsedAndKept() throws Exception {
        Activity login = launch();
        Toolbar toolbar = (Toolbar) find(login, "cloud_login_activity_toolbar");
        // The menu action opens the server change dialog, which changeServer then fills in.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.change_cloud_server_menu_item, 0));
        changeServer(login, "offline.appserver.example");
        // An unreachable host makes sign-in fail with the network error, which shows the newly
        // entered server is the one being used.
        assertEquals(login.getString(R.string.error_accessing_network), failedSignIn(login, PASSWORD));
        // The second change goes through the screen's own change_cloud_server view instead of the
        // toolbar menu.
        find(login, "change_cloud_server").performClick();
        changeServer(login, "www.test.appserver.example");
        assertTrue(signIn(login, EMAIL, PASSWORD) instanceof WolframCloudContentActivity);
        assertNotNull(((WolframCloudApplication) login.getApplication()).signingCertificate);  // fetched over https
        // Pausing the screen is expected to store the chosen host in default shared preferences
        // under the cloud server preference key.
        pause(login);
        assertEquals("www.test.appserver.example", PreferenceManager.getDefaultSharedPreferences(login)
                .getString(login.getString(R.string.cloud_server_preference_key), null));
    }

    @Test
    public void forgotPasswordOpensTheAccountPage() throws Exception {
        Activity login = launch();
        find(login, "forgot_password_view").performClick();
        // Robolectric records started intents instead of starting them, so getNextStartedActivity
        // returns what the screen asked the host to open.
        Intent forgot = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        assertEquals("https://account.acme.example/auth/forgot-password", forgot.getDataString());
    }

    @Test
    public void signUpRunsTheOAuthFlowAndReturnsToSignIn() throws Exception {
        WolframCloudLoginActivity login = (WolframCloudLoginActivity) launch();
        find(login, "new_user_view").performClick();
        AppHost.settle(100);
        WebView web = (WebView) find(login, "webview");
        // The sign-up flow runs inside the WebView; the test first waits until the confirm-access
        // page has been requested.
        waitUntil(() -> shadowOf(web).getLastLoadedUrl().contains("/auth/confirm-access?"));
        String page;
        // The shadow WebView renders nothing, so the page is fetched directly to read the continue
        // link out of its HTML.
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The pattern captures the href of the element with id continue; the &amp; entities in
        // that attribute are turned back into & before the URL is used.
        Matcher link = Pattern.compile("id=\"continue\" href=\"([^\"]+)\"").matcher(page);
        assertTrue(link.find());
        // Passing the URL to the client's shouldOverrideUrlLoading stands for the user following
        // the link, and true means the app handles that URL itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1).replace("&amp;", "&")));
        // Back on sign-in, the renter id password view appears, the title block is gone and the
        // email box is visible.
        waitUntil(() -> find(login, "cloud_login_renter_id_password_view").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.titleLinearLayout.getVisibility());
        assertTrue(find(login, "cloud_login_email_view").isShown());
    }

    @Test
    public void deepLinkOpensTheObjectAfterSignIn() throws Exception {
        // The file is created for the user before the link is opened, so the uuid in the link
        // names a real object.
        String uuid = server.addFile(server.userId(EMAIL), "Linked.nb", "nb");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("wolfram+cloudobject://www.appserver.example/obj/" + uuid));
        // The package manager finds the activity registered for this URI scheme, and the explicit
        // component lets the host start exactly that one.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo;
        view.setComponent(new ComponentName(target.packageName, target.name));
        Activity login = AppHost.follow(AppHost.start(view));   // the host resolves the link to the sign-in screen
        // the browser opens the object at once; the host starts it from below the location prompt
        Activity file = reach(signIn(login, EMAIL, PASSWORD), WolframCloudFileWebViewActivity.class);
        // The URL extra handed to the file screen carries the object path with the same uuid.
        assertTrue(file.getIntent().getStringExtra("URL").contains("objects/" + uuid));
        // the file's info reply names the screen
        waitUntil(() -> "Linked.nb".equals(((WolframCloudFileWebViewActivity) file).getTitleText().toString()));
    }

    @Test
    public void expiredSessionSignsInAgainAndReloads() throws Exception {
        WolframCloudContentActivity content = (WolframCloudContentActivity) signIn(launch(), EMAIL, PASSWORD);
        // Sessions expire before the new file is added, so the listing can only show Renewed.nb if
        // the app signs in again and reloads.
        server.expireSessions();
        server.addFile(server.userId(EMAIL), "Renewed.nb", "nb");
        content.navigationView.getMenu().performIdentifierAction(R.id.navigation_home, 0);
        waitUntil(() -> shows(content, "Renewed.nb"));
        // The content screen stays in front, so the renewal happened without a return to sign-in.
        assertSame(content, follow(content));
    }

    @Test
    public void expiredSessionThatCannotBeRenewedReturnsToSignIn() throws Exception {
        Activity login = launch();
        WolframCloudContentActivity content = (WolframCloudContentActivity) signIn(login, EMAIL, PASSWORD);
        server.expireSessions();
        // Changing the password on the server makes the stored credentials fail, so the session
        // cannot be renewed.
        server.setPassword(EMAIL, "changed-elsewhere");
        shadowOf(content).setIsTaskRoot(false);   // the host: the browser runs above the sign-in screen
        content.navigationView.getMenu().performIdentifierAction(R.id.navigation_home, 0);
        back(login, content);
        assertEquals(login.getString(R.string.server_session_expired_message), text(login, "cloud_login_error_view"));
        assertTrue(find(login, "cloud_login_error_view").isShown());
    }

    // ---- the host's part and reading the screen ----

    /** The host leaves the screen (another covers it, or the app goes to the background). */
    private static void pause(Activity activity) {
        // callActivityOnPause runs onPause directly, and the tests rely on it for the point where
        // state is saved.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
    }

    /** The host hands the result of a finished screen to the one that started it, which comes back. */
    private static void back(Activity caller, Activity finished) throws Exception {
        // Waits until the screen has called finish, so its result code and result intent are read
        // after it set them.
        waitUntil(finished::isFinishing);
        // receiveResult calls the caller's onActivityResult, matching the request by the intent
        // that started the finished screen.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Follows the screens the app starts until one of that type is in front. */
    private static Activity reach(Activity from, Class<? extends Activity> type) throws Exception {
        // A one-element array lets the lambda replace the current front screen; each check moves
        // one follow step on and stops once the front screen is of the wanted type.
        Activity[] front = {from};
        waitUntil(() -> type.isInstance(front[0] = follow(front[0])));
        return front[0];
    }

    /** Signs in with that password and returns the error text the screen shows. */
    private static String failedSignIn(Activity login, String password) throws Exception {
        AppHost.type(login, "cloud_login_email_view", EMAIL);
        AppHost.type(login, "cloud_login_password_view", password);
        find(login, "cloud_login_button").performClick();
        // Failure is marked by the error view becoming visible while the sign-in screen stays in
        // front.
        waitUntil(() -> find(login, "cloud_login_error_view").isShown());
        assertSame(login, follow(login));
        return text(login, "cloud_login_error_view");
    }

    private static void changeServer(Activity login, String host) {
        ((FragmentActivity) login).getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) login).getSupportFragmentManager()
                .findFragmentByTag("CloudServerChangeDialogFragment");
        assertNotNull(dialog);
        ((TextView) dialog.getDialog().findViewById(R.id.change_cloud_server_edittextview)).setText(host);
        dialog.getDialog().findViewById(R.id.change_cloud_server_ok_view).performClick();
        // Idling applies whatever the OK click posted before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, String idName) {
        return ((TextView) find(activity, idName)).getText().toString();
    }

    private static boolean shows(Activity activity, String text) {
        // The search starts at the decor view so the whole window is covered, toolbar included.
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        // A hidden view ends the search of its whole subtree, since isShown is false for every
        // child of a hidden parent.
        if (!view.isShown()) return false;
        // contentEquals needs the whole text to match, so a search for Documents does not match a
        // view showing Documents (2).
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
