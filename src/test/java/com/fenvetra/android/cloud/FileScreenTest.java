/*
 * Tests the screen that shows one cloud file, end to end from a real sign-in. Each test calls
 * browse(), taps a row in the file browser, and starts the file screen from the intent the browser
 * recorded under Robolectric. The helpers share the browser and opened fields. started() keeps the
 * launch intent in opened, and deliverResult() passes that same intent back with the screen's
 * result, so the browser refreshes as after a real return. Checks cover the URL the WebView last
 * loaded, dialogs found by fragment tag, and the user's files as the server holds them.
 */
package com.fenvetra.android.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;
import com.fenvetra.android.cloud.data.CloudFile;

import java.net.HttpCookie;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The file screen (J18-J22): opened from the browser after a real sign-in, against the stand-in server. */
public class FileScreenTest extends AppTestBase {
    /**
     * Expected page URLs are built from this base, so it has to match the base the app loads pages
     * from. The trailing slash is part of every join, and cookies are looked up for this exact
     * URL.
     */
    private static final String BASE = "https://www.appserver.example/";

    /**
     * Server id of the signed-in account, set before each test. server.addFile and server.file
     * take it to act in that user's space.
     */
    private String alex;
    /**
     * File browser reached after sign-in, replaced by each browse() call. row, tap, started and
     * deliverResult all read it.
     */
    private WolframCloudContentActivity browser;
    /**
     * Last intent the browser started for a file screen. Robolectric's receiveResult needs this
     * very intent to find the request the result answers.
     */
    private Intent opened;

    /**
     * JUnit runs this after the base class's own setup, so the server already has the account for
     * EMAIL.
     */
    @Before
    public void user() {
        alex = server.userId(EMAIL);
    }

    @Test
    public void tappingAFileOpensThePageForItsTypeWithTheSignInCookies() throws Exception {
        // Files are added before browse() so that the first home listing already contains them.
        String form = server.addFile(alex, "Survey", "form");
        String text = server.addFile(alex, "notes.txt", "txt");
        String image = server.addFile(alex, "chart.png", "png");
        browse();
        // Cookies are wiped after sign-in. The loop below then passes only if opening a file
        // copies the app's cookies into the WebView cookie store again.
        CookieManager.getInstance().removeAllCookies(null);
        String notebook = row("Welcome.nb").getUuid();
        // Notebooks open under objects/ with the mobile view query and the version string from
        // resources. Forms also use objects/ but with no query, text files use app/view/file/ and
        // images use app/objects/.
        assertEquals(BASE + "objects/" + notebook + "?_view=MOBILE&_mobileversion=" + browser.getString(R.string.mobile_version), pageOf("Welcome.nb"));
        assertFalse(browser.app.cookies.isEmpty());
        // Each cookie the app holds after sign-in must appear as name=value among the WebView's
        // cookies for BASE.
        for (HttpCookie cookie : browser.app.cookies) {
            assertTrue(CookieManager.getInstance().getCookie(BASE).contains(cookie.getName() + "=" + cookie.getValue()));
        }
        assertEquals(BASE + "objects/" + form, pageOf("Survey"));
        assertEquals(BASE + "app/view/file/" + text, pageOf("notes.txt"));
        assertEquals(BASE + "app/objects/" + image, pageOf("chart.png"));
    }

    @Test
    public void archivedFileAndScheduledTaskShowTheirDialogsInsteadOfTheFile() throws Exception {
        server.addFile(alex, "Digest", "task");
        browse();
        // A scheduled task starts no file screen, so open returns null and only the dialog
        // appears.
        assertNull(open("Digest"));
        assertEquals(browser.getString(R.string.scheduled_tasks_dialog_fragment_message), message(browser, "CloudScheduledTaskDialogFragment"));
        // The task dialog is dismissed first so that its fragment does not stay in the way of the
        // folder tap.
        press(browser, "CloudScheduledTaskDialogFragment");
        tapFolder("Archive", "Old Results.nb");
        // An archived file also starts no screen. Pressing its dialog's positive button then
        // starts an activity whose data is the upgrade URL.
        assertNull(open("Old Results.nb"));
        press(browser, "CloudFileArchivedDialogFragment");
        assertEquals(browser.getString(R.string.wolfram_cloud_upgrade_url), shadowOf(browser).getNextStartedActivity().getDataString());
    }

    @Test
    public void tappingAFileWithoutNetworkShowsTheNoConnectionDialog() throws Exception {
        browse();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the tap must start nothing and show the no-connection message
        // instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(open("Welcome.nb"));
        assertEquals(browser.getString(R.string.no_connection_cloud_message), message(browser, "CloudServerErrorDialogFragment"));
    }

    @Test
    public void renameSendsTheNewNameAndTheBrowserShowsItOnReturn() throws Exception {
        browse();
        tapFolder("Documents", "Projects");
        tapFolder("Projects", "Orbit.nb");
        WolframCloudFileWebViewActivity shown = open("Orbit.nb");
        menu(shown, R.id.rename);
        // turn returns a new activity instance, so every later step uses screen and not shown. The
        // rename dialog has to come back on the new instance for enterName to find it.
        WolframCloudFileWebViewActivity screen = (WolframCloudFileWebViewActivity) AppHost.turn(shown);   // the dialog is made again
        enterName(screen, "Path", "rename_item_two_buttons_", "rename");
        // The typed name has no extension, and the title shows "Path.nb": the notebook extension
        // is added.
        waitUntil(() -> "Path.nb".equals(screen.getTitleText().toString()));
        // On the server the file has moved within Documents/Projects: the new name exists and the
        // old one is gone.
        assertNotNull(server.file(alex, "Documents/Projects/Path.nb"));
        assertNull(server.file(alex, "Documents/Projects/Orbit.nb"));
        // Going back delivers the screen's result, and the browser's listing then shows the new
        // name.
        back(screen);
        assertNotNull(row("Path.nb"));
        assertNull(row("Orbit.nb"));
    }

    @Test
    public void renameToAnotherExtensionAsksBeforeRenaming() throws Exception {
        server.addFile(alex, "notes.txt", "txt");
        browse();
        WolframCloudFileWebViewActivity screen = open("notes.txt");
        rename(screen, "notes.md");
        // Pressing Rename changes nothing yet, because a change of extension from txt to md needs
        // the confirmation dialog first.
        assertNull(server.file(alex, "notes.md"));
        press(screen, "CloudChangingFileExtensionDialogFragment");
        waitUntil(() -> server.file(alex, "notes.md") != null);
        assertEquals("notes.md", screen.getTitleText().toString());
    }

    @Test
    public void renameToATakenNameOffersRetry() throws Exception {
        server.addFile(alex, "Taken.nb", "nb");
        browse();
        WolframCloudFileWebViewActivity screen = open("Welcome.nb");
        rename(screen, "Taken");
        // The first dialog instance is kept to prove that Retry shows a fresh rename dialog, not
        // the same one again.
        AlertDialog first = dialog(screen, "CloudRenameDialogFragment");
        waitUntil(() -> dialog(screen, "CloudFileNameExistsDialogFragment") != null);
        // The clash left the original file in place.
        assertNotNull(server.file(alex, "Welcome.nb"));
        press(screen, "CloudFileNameExistsDialogFragment");
        assertNotSame(first, dialog(screen, "CloudRenameDialogFragment"));
    }

    @Test
    public void backFromAnUnnamedNewNotebookOffersTheFourButtonsAndSaveNamesIt() throws Exception {
        browse();
        // The drawer's new-notebook action starts the file screen directly, with no row to tap.
        browser.navigationView.getMenu().performIdentifierAction(R.id.navigation_create_new_notebook, 0);
        WolframCloudFileWebViewActivity screen = started();
        // Both a server path for the new notebook and a loaded page are needed before the title
        // and Back can be checked.
        waitUntil(() -> screen.cloudFileFragment.cloudFile.getPath() != null && page(screen) != null);
        assertEquals(browser.getString(R.string.unnamed), screen.getTitleText().toString());
        // The shadow WebView runs no page, so its page-finished callback is fired by hand. The
        // screen then treats the page as loaded before Back is pressed.
        shadowOf(screen.cloudFileFragment.webView).getWebViewClient().onPageFinished(screen.cloudFileFragment.webView, page(screen));
        screen.onBackPressed();
        AppHost.settle(300);
        // Each of the four buttons is looked up by an id built from the four-button layout prefix.
        // A missing one fails with its name as the message.
        for (String button : new String[]{"save", "dont_save", "cancel", "save_as_unnamed"}) {
            assertNotNull(button, dialog(screen, "CloudRenameDialogFragment").findViewById(id("rename_item_four_buttons_" + button + "_view")));
        }
        enterName(screen, "Plan", "rename_item_four_buttons_", "save");
        waitUntil(screen::isFinishing);
        // Saving as "Plan" leaves Plan.nb on the server and no Untitled-1.nb, the name the unnamed
        // notebook had there.
        assertNotNull(server.file(alex, "Plan.nb"));
        assertNull(server.file(alex, "Untitled-1.nb"));
        // The screen is already finishing, so the result is delivered directly; back() would press
        // Back a second time.
        deliverResult(screen);
        waitUntil(() -> row("Plan.nb") != null);
    }

    @Test
    public void deleteMovesTheFileToTheTrash() throws Exception {
        browse();
        WolframCloudFileWebViewActivity shown = open("Welcome.nb");
        menu(shown, R.id.delete);
        // Same recreation as in the rename test; press must act on the new instance.
        WolframCloudFileWebViewActivity screen = (WolframCloudFileWebViewActivity) AppHost.turn(shown);   // the dialog is made again
        press(screen, "CloudDeleteDialogFragment");
        waitUntil(screen::isFinishing);
        deliverResult(screen);
        // The file leaves the home listing, and section() waits until it shows up in the trash.
        assertNull(row("Welcome.nb"));
        section(R.id.navigation_trash, "Welcome.nb");
    }

    @Test
    public void inTheTrashDeleteRemovesTheFileForGoodAndRestorePutsItBack() throws Exception {
        // A path under trash/ puts the file straight into the trash.
        server.addFile(alex, "trash/Old.nb", "nb");
        browse();
        section(R.id.navigation_trash, "Draft.nb");
        WolframCloudFileWebViewActivity screen = open("Draft.nb");
        // Restore runs with no confirmation dialog, whereas permanent delete below needs one.
        menu(screen, R.id.restore);
        waitUntil(screen::isFinishing);
        assertNotNull(server.file(alex, "Documents/Draft.nb"));
        deliverResult(screen);
        assertNull(row("Draft.nb"));
        // The trash listing stays shown after the restore, so Old.nb can be opened from it.
        WolframCloudFileWebViewActivity old = open("Old.nb");
        menu(old, R.id.permanently_delete);
        press(old, "CloudDeleteDialogFragment");
        waitUntil(old::isFinishing);
        assertNull(server.file(alex, "trash/Old.nb"));
        deliverResult(old);
        assertNull(row("Old.nb"));
    }

    @Test
    public void aFailedDeleteShowsTheServerErrorAndKeepsTheFile() throws Exception {
        browse();
        WolframCloudFileWebViewActivity screen = open("Welcome.nb");
        // With the sessions expired, the delete request fails on the server side.
        server.expireSessions();
        menu(screen, R.id.delete);
        press(screen, "CloudDeleteDialogFragment");
        waitUntil(() -> message(screen, "CloudServerErrorDialogFragment") != null);
        assertEquals(browser.getString(R.string.server_error_dialog_fragment_message), message(screen, "CloudServerErrorDialogFragment"));
        // On failure the screen stays open and the file remains on the server.
        assertFalse(screen.isFinishing());
        assertNotNull(server.file(alex, "Welcome.nb"));
    }

    @Test
    public void favoriteTogglesTheMenuTitleAndTheFavoritesSection() throws Exception {
        browse();
        WolframCloudFileWebViewActivity screen = open("Welcome.nb");
        // Welcome.nb starts as a favorite, so the menu item offers removal.
        assertEquals(browser.getString(R.string.remove_favorite), screen.actionMenuView.getMenu().findItem(R.id.favorite).getTitle().toString());
        menu(screen, R.id.favorite);
        waitUntil(() -> browser.getString(R.string.favorite).equals(screen.actionMenuView.getMenu().findItem(R.id.favorite).getTitle().toString()));
        back(screen);
        // After the toggle the favorites section shows Notes.nb but no longer Welcome.nb.
        section(R.id.navigation_favorites, "Notes.nb");
        assertNull(row("Welcome.nb"));
        section(R.id.navigation_home, "Welcome.nb");
        // Favoriting it again from home restores both the menu title and its place in favorites.
        WolframCloudFileWebViewActivity again = open("Welcome.nb");
        menu(again, R.id.favorite);
        waitUntil(() -> browser.getString(R.string.remove_favorite).equals(again.actionMenuView.getMenu().findItem(R.id.favorite).getTitle().toString()));
        back(again);
        section(R.id.navigation_favorites, "Welcome.nb");
    }

    @Test
    public void refreshFontSizeAndEvaluateAllReachThePage() throws Exception {
        browse();
        WolframCloudFileWebViewActivity screen = open("Welcome.nb");
        menu(screen, R.id.refresh);
        // Refresh reloads the WebView exactly once and does not load a new URL.
        assertEquals(1, shadowOf(screen.cloudFileFragment.webView).getReloadInvocations());
        // The three rows match the magnifications index by index, for example the larger row gives
        // 1.2. Each choice loads a javascript: URL carrying a setOptions command.
        int[] rows = {R.id.smaller_fontsize_layout, R.id.default_fontsize_layout, R.id.larger_fontsize_layout};
        String[] magnifications = {"0.8", "1.0", "1.2"};
        for (int i = 0; i < rows.length; i++) {
            // The font size sheet is opened again before each choice.
            menu(screen, R.id.font_size);
            screen.cloudFileFragment.bottomSheetLayout.findViewById(rows[i]).performClick();
            assertTrue(page(screen), page(screen).contains("'command': 'setOptions', 'options': {'Magnification':" + magnifications[i] + "}"));
        }
        menu(screen, R.id.evaluate_all);
        // Evaluate all is sent as a javascript: URL that calls documentInterface.evaluateAll.
        assertEquals("javascript: documentInterface.evaluateAll();", page(screen));
    }

    // ---- helpers ----

    /** Signs in on the sign-in screen; the file browser opens with the home listing. */
    private void browse() throws Exception {
        browser = (WolframCloudContentActivity) signIn(launch(), EMAIL, PASSWORD);
        // The Welcome.nb row marks the first home listing as loaded.
        waitUntil(() -> row("Welcome.nb") != null);
    }

    /**
     * Searches the browser's listing data, not its views, for an exact name and returns the first
     * match. It gives null before the list exists or when the name is absent, which is what
     * waitUntil polls on.
     */
    private CloudFile row(String name) {
        if (browser.contentFragment != null && browser.contentFragment.cloudFiles != null) {
            for (CloudFile file : browser.contentFragment.cloudFiles) {
                if (name.equals(file.getName())) return file;
            }
        }
        return null;
    }

    /** Scrolls the browser list to the row of that file and taps it. */
    private void tap(String name) throws InterruptedException {
        RecyclerView list = browser.contentFragment.recyclerView;
        // Scrolling to the file's index makes RecyclerView bind a view for it, so the row can be
        // found among the children.
        list.scrollToPosition(browser.contentFragment.cloudFiles.indexOf(row(name)));
        AppHost.settle(200);
        View hit = null;
        // Row views carry their CloudFile as the tag, and the last matching child is the one
        // clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object file = list.getChildAt(i).getTag();
            if (file instanceof CloudFile && name.equals(((CloudFile) file).getName())) hit = list.getChildAt(i);
        }
        assertNotNull("no row " + name, hit);
        hit.performClick();
        AppHost.settle(100);
    }

    /** Taps the row of that file; returns the file screen the tap started, or null. */
    private WolframCloudFileWebViewActivity open(String name) throws Exception {
        tap(name);
        return started();
    }

    /** The page the file screen of that file loads; then Back to the browser. */
    private String pageOf(String name) throws Exception {
        // The URL is read before going back, while the screen still exists.
        WolframCloudFileWebViewActivity screen = open(name);
        String page = page(screen);
        back(screen);
        return page;
    }

    private WolframCloudFileWebViewActivity started() throws Exception {
        // This loop skips intents with no component and stops at the first one that has a
        // component, or when none is left.
        do { // the browser's first-run location permission request is not a screen: passed over
            opened = shadowOf(browser).getNextStartedActivity();
        } while (opened != null && opened.getComponent() == null);
        // No started screen gives null; opened is null too in that case.
        if (opened == null) return null;
        // AppHost.start builds the file screen from the intent, and the wait makes sure it has
        // loaded a page before it is returned.
        WolframCloudFileWebViewActivity screen = (WolframCloudFileWebViewActivity) AppHost.start(opened);
        waitUntil(() -> page(screen) != null);
        return screen;
    }

    private void tapFolder(String folder, String file) throws Exception {
        tap(folder);
        // Waiting for a known child shows that the folder's listing has replaced the one before.
        waitUntil(() -> row(file) != null);
    }

    private void section(int item, String shown) throws Exception {
        // Opens a section from the navigation drawer and waits until a file known to be in it is
        // listed.
        browser.navigationView.getMenu().performIdentifierAction(item, 0);
        waitUntil(() -> row(shown) != null);
    }

    private static String page(WolframCloudFileWebViewActivity screen) {
        // The URL last given to the shadow WebView, which may be a javascript: URL; null before
        // any load.
        return shadowOf(screen.cloudFileFragment.webView).getLastLoadedUrl();
    }

    /**
     * Resolves an id from its resource name at run time, so button ids can be built from a layout
     * prefix. Android returns 0 for a name that does not exist.
     */
    private static int id(String name) {
        Context app = RuntimeEnvironment.getApplication();
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private static void menu(WolframCloudFileWebViewActivity screen, int item) throws InterruptedException {
        // Runs the action as the menu would, then lets the posted work run.
        screen.actionMenuView.getMenu().performIdentifierAction(item, 0);
        AppHost.settle(200);
    }

    private static AlertDialog dialog(AppCompatActivity activity, String tag) {
        // Null when no fragment has that tag, which lets waitUntil poll for a dialog to appear;
        // the cast assumes an AlertDialog.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /** The dialog's positive button; the dialog's handler runs the click on the main looper. */
    private static void press(AppCompatActivity activity, String tag) throws InterruptedException {
        dialog(activity, tag).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(200);
    }

    private static String message(AppCompatActivity activity, String tag) {
        AlertDialog dialog = dialog(activity, tag);
        // Null while the dialog is missing, so callers can wait on it.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** From the file menu: Rename, type the name, press Rename. */
    private static void rename(WolframCloudFileWebViewActivity screen, String name) throws InterruptedException {
        menu(screen, R.id.rename);
        enterName(screen, name, "rename_item_two_buttons_", "rename");
    }

    /** Types the name into the open rename dialog and presses its button. */
    private static void enterName(WolframCloudFileWebViewActivity screen, String name, String layout, String button) throws InterruptedException {
        // Ids are the layout prefix plus a suffix, for example "rename_item_two_buttons_" with
        // "rename" gives rename_item_two_buttons_rename_view.
        AlertDialog dialog = dialog(screen, "CloudRenameDialogFragment");
        ((EditText) dialog.findViewById(id(layout + "edittextview"))).setText(name);
        dialog.findViewById(id(layout + button + "_view")).performClick();
        AppHost.settle(300);
    }

    /** Back on the file screen; the browser gets the result it finished with, as from the system. */
    private void back(WolframCloudFileWebViewActivity screen) throws InterruptedException {
        screen.onBackPressed();
        AppHost.settle(100);
        // Back must finish the screen; otherwise no result would reach the browser.
        assertTrue(screen.isFinishing());
        deliverResult(screen);
    }

    private void deliverResult(WolframCloudFileWebViewActivity screen) throws InterruptedException {
        // Hands the browser the file screen's result code and data under the intent it was started
        // with, then settles so the listing can reload.
        shadowOf(browser).receiveResult(opened, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppHost.settle(200);
    }
}
