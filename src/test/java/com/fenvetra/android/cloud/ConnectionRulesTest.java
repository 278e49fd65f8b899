/*
 * Checks the pieces sign-in rests on, one at a time, while the base class keeps the server running
 * for each test. The first test saves the login screen's state on pause, clears the application's
 * username and password, and checks that loading the saved state restores them. Two tests feed the
 * connection a real sign-in page with a changed body, to check how the CSRF value is picked and
 * what a page without one does. The last two parse an OAuth query string and an account JSON reply
 * directly.
 */
package com.fenvetra.android.cloud;

import com.fenvetra.android.cloud.activity.WolframCloudLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import app.cloud.connection.WolframCloudConnection;
import cloud.ui.LoginFragment;
import cloud.ui.SignUpWebViewFragment;
import cloud.welrolor.CloudSession;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules sign-in rests on: the saved state, the CSRF value, the OAuth reply, the account reply. */
public class ConnectionRulesTest extends AppTestBase {

    @Test
    public void signInStateSavedOnPauseIsReadBackFromTheSameFolder() {
        // setup() takes the activity through create, start and resume, so the pause() below is a
        // real lifecycle step.
        ActivityController<WolframCloudLoginActivity> screen = Robolectric.buildActivity(WolframCloudLoginActivity.class).setup();
        WolframCloudApplication app = WolframCloudApplication.instance;
        app.username = EMAIL;      // where startLogin keeps the e-mail and password
        app.password = PASSWORD;
        // With autoLogin set, the state saved on pause must report a connected session, as the
        // first assertion checks.
        screen.get().cloudLoginFragment.autoLogin = true;
        screen.pause();
        // Both fields are cleared, so the assertions can only pass if loadSavedState writes them
        // back.
        app.username = app.password = null;

        InstanceState state = LoginFragment.loadSavedState();
        assertTrue(state.isConnected);
        assertEquals(EMAIL, app.username);
        assertEquals(PASSWORD, app.password);
    }

    @Test
    public void firstCsrfValueOfTheSignInPageIsPosted() throws Exception {
        WolframCloudConnection connection = new WolframCloudConnection();
        Response page = connection.fetchLoginPage();
        // A second hidden _csrf input is appended after the page's own one, so the sign-in only
        // succeeds if the first value, taken from the real page, is the one posted.
        String html = page.body().string() + "<input type=\"hidden\" name=\"_csrf\" value=\"stale\"/>";
        connection.handleNewAuthentication(EMAIL, PASSWORD, withBody(page, html), connection.cookieManager);

        assertFalse(connection.authFailed || connection.redirected);
        // A JSESSIONID cookie in the connection's own cookie manager shows that the server opened
        // a session.
        assertTrue(connection.cookieManager.getCookieStore().getCookies().stream()
                .anyMatch(c -> c.getName().equals("JSESSIONID")));
    }

    @Test
    public void signInPageWithoutCsrfInputFailsTheSignIn() throws Exception {
        WolframCloudConnection connection = new WolframCloudConnection();
        Response page = connection.fetchLoginPage();
        // The fetched body is closed before it is replaced. The replacement form has a user field
        // but no _csrf input.
        page.body().close();
        connection.handleNewAuthentication(EMAIL, PASSWORD,
                withBody(page, "<form action=\"/auth/login.do\"><input name=\"j_username\"/></form>"), connection.cookieManager);

        assertTrue(connection.authFailed);
        assertTrue(connection.cookieManager.getCookieStore().getCookies().isEmpty());
    }

    @Test
    public void oauthReplyIsSplitIntoDecodedTokens() {
        // The input holds percent-encoded values, an empty segment between the two ampersands, and
        // a key with no '='. Traced: t%2B1 decodes to t+1 and s%20x to s x; the empty segment adds
        // no entry, so three keys remain and the bare key maps to an empty string.
        Map<String, String> tokens = SignUpWebViewFragment.parseQuery(
                "oauth_token=t%2B1&oauth_token_secret=s%20x&&oauth_callback_confirmed");
        assertEquals("t+1", tokens.get("oauth_token"));
        assertEquals("s x", tokens.get("oauth_token_secret"));
        assertEquals("", tokens.get("oauth_callback_confirmed"));
        assertEquals(3, tokens.size());
    }

    @Test
    public void accountReplyFillsTheSessionPastTheSubscriptions() throws Exception {
        // The subscriptions array, with its nested planInfo object, and the null displayName come
        // before the asserted fields, so parsing has to step past them.
        CloudSession session = JsonUtil.parseAccount("{\"userId\":\"u-1\",\"subscriptions\":[{\"planInfo\":"
                + "{\"name\":\"Viewer\",\"planType\":\"B\"}}],\"userEmail\":\"" + EMAIL + "\",\"displayName\":null,"
                + "\"firstName\":\"Alex\",\"lastName\":\"Morgan\"}");
        assertEquals("u-1", session.userId);
        assertEquals(EMAIL, session.email);
        assertEquals("Alex", session.firstName);
        assertEquals("Morgan", session.lastName);
    }

    /**
     * newBuilder keeps the request and headers of the fetched page and swaps in only the HTML
     * body.
     */
    private static Response withBody(Response page, String html) {
        return page.newBuilder().body(ResponseBody.create(html, MediaType.get("text/html"))).build();
    }
}
