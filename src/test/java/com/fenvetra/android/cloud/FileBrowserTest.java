/*
 * Drives the signed-in file browser against the server's seeded tree and checks what it lists, how
 * it navigates and how it reports errors. Every test signs in through the launcher with browser(),
 * then works the screen through the drawer menu, row taps, the toolbar, the sort spinner and
 * settings. After each step it polls the adapter's current items with waitForNames until the
 * expected names appear in order. Some tests change the server first (a new file, an empty folder,
 * failing requests) or take away the network. The dialog checks read the title of the fragment
 * tagged CloudServerErrorDialogFragment.
 */
package com.fenvetra.android.cloud;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.cloud.content.GridCloudFileItem;
import app.cloud.content.ListCloudFileItem;
import cloud.ui.FileBrowserFragment;
import eu.davidea.flexibleadapter.items.IFlexible;
import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** File browser jobs J9-J17: the signed-in browser against the stand-in server's seeded tree. */
public class FileBrowserTest extends AppTestBase {
    /**
     * A second account with its own smaller tree. Its plan only allows viewing, which the
     * create-notebook dialog test relies on.
     */
    private static final String VIEWER = "vera.lind@mail.example";
    private static final String VIEWER_PASSWORD = "viewer-pass-2";
    /**
     * The main account's home listing, in the order the adapter shows it under the default sort.
     */
    private static final String[] HOME = {"Archive", "Deployments", "Documents", "Forms", "Pictures", "Published",
            "Reports", "Tasks", "Templates", "Welcome.nb"};

    @Test
    public void drawerSectionsListWhatTheServerHoldsAndTheHeaderNamesTheUser() throws Exception {
        WolframCloudContentActivity content = browser(EMAIL, PASSWORD);
        // The drawer header shows the display name built from the first and last names in the
        // account reply, and the e-mail address.
        assertEquals("Alex Morgan", ((TextView) content.drawerHeaderView.findViewById(R.id.drawer_account_header_name)).getText().toString());
        assertEquals(EMAIL, ((TextView) content.drawerHeaderView.findViewById(R.id.drawer_account_header_email)).getText().toString());
        // Waits until every row on screen has its icon drawable before the drawer sections are
        // switched.
        waitUntil(() -> rows(content).stream().allMatch(row -> ((ImageView) row.findViewById(R.id.cloudfile_icon_view)).getDrawable() != null));
        // Recent lists files from several folders together, in the order given here.
        section(content, R.id.navigation_recent, "chart.png", "Daily Digest", "Invoice Template.nb", "Notes.nb", "Old Results.nb",
                "Orbit.nb", "Poster.nb", "readme.txt", "Survey", "Unit Converter", "utilities.m", "Weekly Report.nb", "Welcome.nb");
        section(content, R.id.navigation_all_files, "Home", "Shared with You", "Unnamed Cloud Objects");
        section(content, R.id.navigation_deployments, "Automated Reports", "Instant APIs", "Instant Web Computations",
                "Instant Web Forms", "Published Pages", "Scheduled Tasks");
        // Opening a folder inside a section shows that folder's contents. tap then waits for the
        // title to become the folder name.
        tap(content, "Instant Web Forms", "Survey");
        section(content, R.id.navigation_reports, "Weekly Report.nb");
        section(content, R.id.navigation_resources_controllers, "Report Templates", "Scheduled Tasks");
        section(content, R.id.navigation_shared_by_you, "Orbit.nb");
        section(content, R.id.navigation_shared_with_you, "Quarterly Review.nb", "Team");
        section(content, R.id.navigation_trash, "Draft.nb");
        section(content, R.id.navigation_favorites, "Notes.nb", "Welcome.nb");
        section(content, R.id.navigation_home, HOME);
        // After going back to Home, the title switches back to the home string.
        assertEquals(content.getString(R.string.home), content.getTitle().toString());
    }

    @Test
    public void folderOpensWithItsTitleAndBackAndUpReturnUntilBackAtTheRootLeaves() throws Exception {
        WolframCloudContentActivity content = browser(EMAIL, PASSWORD);
        // The expected names are the contents of Documents, which tap waits for before it checks
        // the title.
        tap(content, "Documents", "Notes.nb", "Projects", "readme.txt", "utilities.m");
        assertEquals("Documents", content.getTitle().toString());
        tap(content, "Projects", "Orbit.nb");
        assertEquals("Projects", content.getTitle().toString());
        // Back goes up one folder level, to Documents.
        content.onBackPressed();
        waitForNames(content, "Notes.nb", "Projects", "readme.txt", "utilities.m");
        assertEquals("Documents", content.getTitle().toString());
        // The toolbar Up arrow also goes up one level, here from Documents to the root.
        upButton(content).performClick();
        waitForNames(content, HOME);
        assertEquals(content.getString(R.string.home), content.getTitle().toString());
        // Back at the root has no level left to go up, so the activity finishes.
        content.onBackPressed();
        assertTrue(content.isFinishing());
    }

    @Test
    public void gridAndListButtonsSwitchTheLayoutAndKeepTheItems() throws Exception {
        WolframCloudContentActivity content = browser(EMAIL, PASSWORD);
        RecyclerView list = content.contentFragment.recyclerView;
        // The default layout is the grid.
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        find(content, "list_view_button").performClick();
        waitForNames(content, HOME);
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        // Switching layouts rebuilds the adapter with list items, and the list button stays
        // disabled while it is the active mode.
        assertTrue(content.contentFragment.adapter.getItem(0) instanceof ListCloudFileItem);
        assertFalse(find(content, "list_view_button").isEnabled());
        find(content, "grid_view_button").performClick();
        waitForNames(content, HOME);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(content.contentFragment.adapter.getItem(0) instanceof GridCloudFileItem);
    }

    @Test
    public void sortOrdersByDateNameTitleAndTypeAndTheChoiceIsKept() throws Exception {
        WolframCloudContentActivity content = browser(EMAIL, PASSWORD);
        tap(content, "Documents", "Notes.nb", "Projects", "readme.txt", "utilities.m");
        // Each position selects a sort spinner entry; the assertion below shows position 3 is
        // Type. Under Type, the folder Projects moves ahead of Notes.nb.
        sort(content, 0, "Notes.nb", "Projects", "utilities.m", "readme.txt");
        sort(content, 2, "Notes.nb", "Projects", "readme.txt", "utilities.m");
        sort(content, 1, "Notes.nb", "Projects", "readme.txt", "utilities.m");
        sort(content, 3, "Projects", "Notes.nb", "utilities.m", "readme.txt");
        assertEquals("Type", content.contentFragment.sortSpinner.getSelectedItem());
        // Pausing the activity writes the selected position to the default shared preferences.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(content);   // the host leaves the app: the choice is stored
        // The default of -1 makes a missing key fail the check instead of matching position 0.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(content).getInt(content.getString(R.string.sort_type_preference_key), -1));
    }

    @Test
    public void searchFiltersByNameAndCollapsingRestoresTheList() throws Exception {
        WolframCloudContentActivity content = browser(EMAIL, PASSWORD);
        Toolbar toolbar = (Toolbar) find(content, "cloud_content_activity_toolbar");
        toolbar.getMenu().findItem(R.id.action_search).expandActionView();
        // Passing false sets the query without submitting it, so only live filtering on the name
        // "doc" is tested.
        content.contentFragment.searchView.setQuery("doc", false);
        waitForNames(content, "Documents");
        sort(content, 3, "Documents");   // a rebuild while searching keeps the list filtered
        toolbar.getMenu().findItem(R.id.action_search).collapseActionView();
        // Collapsing the search view clears the filter, and the full home listing returns.
        waitForNames(content, HOME);
    }

    @Test
    public void pullToRefreshShowsAFileAddedOnTheServer() throws Exception {
        WolframCloudContentActivity content = browser(EMAIL, PASSWORD);
        tap(content, "Documents", "Notes.nb", "Projects", "readme.txt", "utilities.m");
        // The file is added after Documents has loaded, so it can only show up after a refresh.
        server.addFile(server.userId(EMAIL), "Documents/Fresh.nb", "nb");
        View swipe = find(content, "swr_layout_cloud_content_frag");
        long t = SystemClock.uptimeMillis();
        // A made-up drag: ACTION_DOWN at y=10, then ACTION_MOVE every 100 px up to y=1210, which
        // is 13 events in all and 1200 px of pull, enough for the layout to start refreshing.
        for (int y = 10, action = MotionEvent.ACTION_DOWN; y <= 1210; y += 100, action = MotionEvent.ACTION_MOVE) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, action, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 100, 1210, 0));
        assertTrue(((SwipeRefreshLayout) swipe).isRefreshing());
        // Without drawn frames the layout never calls its listener itself, so onRefresh is called
        // directly to reload the folder.
        content.contentFragment.onRefresh();   // what the layout calls when its spinner animation ends on a drawn frame (no frames here)
        waitForNames(content, "Fresh.nb", "Notes.nb", "Projects", "readme.txt", "utilities.m");
        // The refreshing flag is cleared once the reload has finished.
        assertFalse(((SwipeRefreshLayout) swipe).isRefreshing());
        assertEquals("Documents", content.getTitle().toString());
        // After the refresh, Back still returns to the home listing, so the folder stack is
        // unchanged.
        content.onBackPressed();
        waitForNames(content, HOME);
    }

    @Test
    public void showHiddenFilesSettingShowsAndHidesTheFilesTheAppCannotView() throws Exception {
        WolframCloudContentActivity content = browser(EMAIL, PASSWORD);
        tap(content, "Deployments", "Unit Converter");
        showHiddenFiles(content, true);
        // With hidden files shown, Deployments also lists Weather API, which the default view
        // leaves out.
        waitForNames(content, "Unit Converter", "Weather API");
        assertEquals("Deployments", content.getTitle().toString());
        showHiddenFiles(content, false);
        waitForNames(content, "Unit Converter");
    }

    @Test
    public void createNotebookOpensTheNewNotebookInTheFileScreen() throws Exception {
        WolframCloudContentActivity content = browser(EMAIL, PASSWORD);
        // performIdentifierAction fires the drawer item as a tap would.
        content.navigationView.getMenu().performIdentifierAction(R.id.navigation_create_new_notebook, 0);
        // follow returns the activity that the content screen started.
        Activity file = follow(content);
        assertTrue(file instanceof WolframCloudFileWebViewActivity);
        assertEquals(content.getString(R.string.create_new_notebook), file.getIntent().getStringExtra("TITLE"));
        // The URL extra is the server base joined with the create-notebook link resource.
        assertEquals("https://www.appserver.example/" + content.getString(R.string.create_new_notebook_link),
                file.getIntent().getStringExtra("URL"));
        FileBrowserFragment screen = ((WolframCloudFileWebViewActivity) file).cloudFileFragment;
        // Waits until the server holds Untitled-1.nb and the web view has loaded a URL containing
        // that file's uuid. The null check comes first because the file is created asynchronously.
        waitUntil(() -> server.file(server.userId(EMAIL), "Untitled-1.nb") != null && String.valueOf(shadowOf(screen.webView).getLastLoadedUrl())
                .contains("objects/" + server.file(server.userId(EMAIL), "Untitled-1.nb").get("uuid")));
    }

    @Test
    public void createNotebookWithOnlyAViewerPlanShowsTheInfoDialog() throws Exception {
        WolframCloudContentActivity content = browser(VIEWER, VIEWER_PASSWORD);
        content.navigationView.getMenu().performIdentifierAction(R.id.navigation_create_new_notebook, 0);
        // Runs the pending fragment transaction so the dialog is added before it is looked up by
        // tag.
        content.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(content.getSupportFragmentManager().findFragmentByTag("CloudCreateNewNotebookMathematicaOnlineViewerAccountDialogFragment"));
        // follow returns the same activity, so no file screen was started.
        assertEquals(content, follow(content));
    }

    @Test
    public void documentationShowsItsPageAndItsHomeAndSearchLoadTheirUrls() throws Exception {
        WolframCloudContentActivity content = browser(EMAIL, PASSWORD);
        content.navigationView.getMenu().performIdentifierAction(R.id.navigation_documentation, 0);
        content.getSupportFragmentManager().executePendingTransactions();
        FileBrowserFragment docs = (FileBrowserFragment) content.getSupportFragmentManager().findFragmentByTag("CloudDocumentationWebViewFragment");
        String home = content.getString(R.string.documentation_link_wolfram_cloud);
        // The web view is null until the fragment's view exists, so the check guards against null
        // before it reads the last loaded URL.
        waitUntil(() -> docs.webView != null && home.equals(shadowOf(docs.webView).getLastLoadedUrl()));
        assertEquals(content.getString(R.string.documentation_center), content.getTitle().toString());
        Toolbar toolbar = (Toolbar) find(content, "cloud_content_activity_toolbar");
        toolbar.getMenu().findItem(R.id.action_search).expandActionView();
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("plot points", true);
        // Submitting the query loads the search URL with the space encoded as '+'.
        assertEquals("https://reference.cloud.example/search/cloudplatform.html?q=plot+points", shadowOf(docs.webView).getLastLoadedUrl());
        toolbar.getMenu().performIdentifierAction(R.id.action_documentation_home, 0);
        // The documentation-home menu action reloads the start page.
        assertEquals(home, shadowOf(docs.webView).getLastLoadedUrl());
    }

    // ---- error paths the browser checks ----

    @Test
    public void emptySectionAndEmptyFolderShowTheirTexts() throws Exception {
        // The empty folder is added before sign-in, so the viewer's first home listing already
        // includes it.
        server.addFile(server.userId(VIEWER), "Empty", "inode/directory");
        WolframCloudContentActivity content = browser(VIEWER, VIEWER_PASSWORD);
        // No names are passed, so section does not wait for a listing; the waitUntil on the next
        // line waits for the empty-trash text instead.
        section(content, R.id.navigation_trash);
        waitUntil(() -> shownMessage(content).equals(content.getString(R.string.no_trash)));
        // The empty-state view is shown together with the text.
        assertTrue(find(content, "empty_notebook_view").isShown());
        section(content, R.id.navigation_home, "Empty", "Ideas.nb", "Quarterly Review.nb", "Team");
        tap(content, "Empty");
        // An opened folder with no children shows the empty-folder text instead of the
        // empty-section one.
        waitUntil(() -> shownMessage(content).equals(content.getString(R.string.no_files_folder)));
    }

    @Test
    public void serverErrorShowsTheServerErrorDialog() throws Exception {
        WolframCloudContentActivity content = browser(EMAIL, PASSWORD);
        // From here the server fails every request, so loading Favorites ends in the server-error
        // dialog.
        server.failRequests(true);
        content.navigationView.getMenu().performIdentifierAction(R.id.navigation_favorites, 0);
        waitUntil(() -> dialogTitle(content).equals(content.getString(R.string.server_error_dialog_fragment_title)));
    }

    @Test
    public void noNetworkShowsTheConnectionDialog() throws Exception {
        WolframCloudContentActivity content = browser(EMAIL, PASSWORD);
        ConnectivityManager connectivity = (ConnectivityManager) content.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        content.navigationView.getMenu().performIdentifierAction(R.id.navigation_favorites, 0);
        waitUntil(() -> dialogTitle(content).equals(content.getString(R.string.no_connection_cloud_title)));
        // The failed load leaves the home listing in place behind the dialog.
        waitForNames(content, HOME);
    }

    // ---- driving and reading the browser ----

    private WolframCloudContentActivity browser(String email, String password) throws Exception {
        // Signs in from the launcher; the next screen is the content activity.
        WolframCloudContentActivity content = (WolframCloudContentActivity) signIn(launch(), email, password);
        // The first load has finished once it shows either rows or an empty-state message.
        waitUntil(() -> !names(content).isEmpty() || !shownMessage(content).isEmpty());
        return content;
    }

    /** Taps the drawer item and waits for the listing (empty expected: any finished load). */
    private static void section(WolframCloudContentActivity content, int itemId, String... expected) throws Exception {
        content.navigationView.getMenu().performIdentifierAction(itemId, 0);
        // With no expected names there is no wait, only the check that the drawer closed.
        if (expected.length > 0) waitForNames(content, expected);
        assertFalse(content.drawerLayout.isDrawerOpen(content.navigationView));
    }

    /** Taps the row with that name (scrolled into view) and waits for the listing that follows. */
    private static void tap(WolframCloudContentActivity content, String name, String... expected) throws Exception {
        // The index in the adapter's items is used to scroll, because the RecyclerView only
        // creates child views for rows that are on screen.
        int index = names(content).indexOf(name);
        assertTrue("not listed: " + name + " in " + names(content), index >= 0);
        content.contentFragment.recyclerView.scrollToPosition(index);
        // Advances the main looper so a layout pass runs and the scrolled-to row gets its view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        rows(content).stream().filter(r -> name.contentEquals(((TextView) r.findViewById(R.id.cloudfile_name_view)).getText()))
                .findFirst().orElseThrow(() -> new AssertionError("not shown: " + name)).performClick();
        if (expected.length > 0) waitForNames(content, expected);
        // The title must become the tapped name, so tap is only used for entries that open with
        // that title.
        waitUntil(() -> name.equals(content.getTitle().toString()));
    }

    private static void sort(WolframCloudContentActivity content, int position, String... expected) throws Exception {
        // setSelection fires the spinner's listener, which re-sorts the list; waitForNames then
        // checks the new order.
        content.contentFragment.sortSpinner.setSelection(position);
        waitForNames(content, expected);
    }

    /** Account screen (drawer header) -> settings -> the checkbox -> Back twice to the list. */
    private static void showHiddenFiles(WolframCloudContentActivity content, boolean show) throws Exception {
        content.drawerHeaderView.performClick();
        content.getSupportFragmentManager().executePendingTransactions();
        // Tapping the drawer header opens the account screen, which holds the settings entry.
        find(content, "account_preference").performClick();
        content.getSupportFragmentManager().executePendingTransactions();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) content.getSupportFragmentManager().findFragmentByTag("CloudPrefsFragment");
        CheckBoxPreference box = prefs.findPreference(content.getString(R.string.show_hidden_files_checkbox_preference_key));
        // The box must start in the opposite state, so each call really toggles the setting.
        assertEquals(!show, box.isChecked());
        box.performClick();
        // The first Back leaves settings and the second leaves the account screen. Then idle()
        // runs the pending work so the list reloads.
        content.onBackPressed();
        content.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForNames(WolframCloudContentActivity content, String... expected) throws Exception {
        List<String> want = Arrays.asList(expected);
        // Gives up to 100 rounds of 100 ms of looper time plus a 50 ms settle. The assertion after
        // the loop then reports which names were listed.
        for (int i = 0; i < 100 && !names(content).equals(want); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AppHost.settle(50);
        }
        assertEquals(want, names(content));
    }

    /** The names of the rows the list holds, in their order. */
    private static List<String> names(WolframCloudContentActivity content) {
        List<String> out = new ArrayList<>();
        // Returns an empty list until the fragment and its adapter exist, so callers keep polling
        // instead of failing.
        if (content.contentFragment == null || content.contentFragment.adapter == null) return out;
        for (IFlexible item : content.contentFragment.adapter.getCurrentItems()) {
            // Every item is taken to be a grid or a list item; any other item type would fail the
            // cast.
            out.add(item instanceof GridCloudFileItem ? ((GridCloudFileItem) item).file.getName() : ((ListCloudFileItem) item).file.getName());
        }
        return out;
    }

    private static List<View> rows(WolframCloudContentActivity content) {
        RecyclerView list = content.contentFragment.recyclerView;
        List<View> out = new ArrayList<>();
        // Only the row views currently attached, meaning the rows on screen, are returned.
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    /** The empty-list text, when the list shows it. */
    private static String shownMessage(WolframCloudContentActivity content) {
        View layout = find(content, "loading_content_progressbar_layout");
        // Returns an empty string when the progress layout is missing or hidden, so polling
        // waitUntil checks see no message.
        return layout != null && layout.isShown() ? ((TextView) find(content, "loading_content_view")).getText().toString() : "";
    }

    private static String dialogTitle(WolframCloudContentActivity content) {
        // The server-error and no-connection dialogs are both found under this tag, and only their
        // titles tell them apart.
        DialogFragment dialog = (DialogFragment) content.getSupportFragmentManager().findFragmentByTag("CloudServerErrorDialogFragment");
        if (dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing()) return "";
        // The title view is looked up by the AppCompat alert title id.
        TextView title = dialog.getDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? "" : title.getText().toString();
    }

    /** The toolbar's navigation button (drawer icon or Up arrow). */
    private static View upButton(WolframCloudContentActivity content) {
        Toolbar toolbar = (Toolbar) find(content, "cloud_content_activity_toolbar");
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The first ImageButton child of the toolbar is taken as its navigation button.
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }
}
