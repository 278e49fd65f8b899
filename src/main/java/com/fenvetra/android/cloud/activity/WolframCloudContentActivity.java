/*
 * Hosts the main screen that browses cloud files, switches between drawer sections and opens
 * files, documentation and new notebooks. Drawer choices go through showSection and folder taps go
 * through onCloudFileAction; both build listing URLs and hand them to loadCloudFiles, which puts
 * the content fragment on screen and starts its load. Folder depth is kept in titleList, a stack
 * with one entry per level that navigateBack pops. Files open in a separate web-view activity
 * under request code 4000, and onActivityResult patches or reloads the listing from the result
 * code it returns. Account details and subscription flags arrive asynchronously through the
 * CloudTaskCallback method onResponsesFetched, which fetchAccountName starts at the end of
 * onCreate.
 */
package com.fenvetra.android.cloud.activity;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import app.notebook.bridge.CloudTaskCallback;
import app.cloud.connection.WolframCloudConnection;
import app.cloud.listener.DrawerHeaderClickListener;
import app.cloud.listener.NavigationItemSelectedListener;
import app.location.LocationSettingsManager;
import cloud.welrolor.CloudSession;
import app.cloud.task.ListFilesTask;
import cloud.ui.AboutFragment;
import cloud.ui.AccountFragment;
import cloud.ui.CreateNotebookInfoDialogFragment;
import cloud.ui.FeedbackFragment;
import cloud.ui.FileArchivedDialogFragment;
import cloud.ui.FileBrowserFragment;
import cloud.ui.LoginFragment;
import cloud.ui.PreferencesFragment;
import cloud.ui.ScheduledTasksDialogFragment;
import cloud.ui.SearchCollapseListener;
import cloud.ui.TitledDialogFragment;
import cloud.ui.ThirdPartyInformationFragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.fenvetra.android.cloud.JsonUtil;
import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.data.CloudFile;
import com.fenvetra.android.cloud.data.CloudFilesListTitle;
import com.fenvetra.android.cloud.fragment.WolframCloudContentRecyclerViewFragment;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WolframCloudContentActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener, CloudTaskCallback {
    /**
     * Section index 0 is Recent in the numbering that showSection and getCurrentSectionTitle
     * share.
     */
    public static final int DEFAULT_SECTION = 0;

    /* query fields requested for every cloud file listing */
    private static final String fieldsParameters = "fields=uuid,id,name,path,mimeType,ownerUUID,fileSize,lastAccessed,lastModified,fileHashMD5,created,owner,properties,permissions,isFavorite,expirationTS,isExpired";

    /**
     * Process-wide application singleton; it holds the signed-in account, the cloud service, the
     * hidden-files flag and the sort type that this activity reads and writes.
     */
    public final WolframCloudApplication app = WolframCloudApplication.instance;
    public DrawerLayout drawerLayout;
    public MenuItem checkedMenuItem;
    /**
     * Index into the section submenu of the drawer's last top-level item; it selects the title in
     * getCurrentSectionTitle and is saved and restored across recreation, defaulting to 1 (Home).
     */
    public int checkedNavIndex;
    /**
     * Set when a new notebook is opened from the drawer so that the next return from the web view
     * reloads the listing instead of patching it; updateNavigationState clears it.
     */
    public boolean needsRefresh = false;
    /**
     * Copied from the web view's result; when true, onActivityResult skips its list updates and
     * updateNavigationState does not restore the title from the stack.
     */
    public boolean appKilledAndRestarted;
    public View drawerHeaderView;
    public ActionBarDrawerToggle drawerToggle;
    /**
     * File last acted on; the file menu is built from it, and it is cleared when a listing is
     * reloaded, when the user goes back a folder and when the web view returns.
     */
    public CloudFile selectedFile;
    public Handler handler;
    public NavigationView navigationView;
    public String currentTitle;
    /**
     * Stack of listing levels: the last entry is the folder on screen, the first is the section
     * root; its size decides between the drawer icon and the up arrow.
     */
    public List<CloudFilesListTitle> titleList;
    public FragmentManager fragmentManager;
    public LocationSettingsManager locationSettings;
    /**
     * Derived from the account's subscriptions in parseSubscriptions; isViewer ends up true only
     * when every plan is a viewer plan, and section 9 uses these flags to choose between the info
     * dialog and a new notebook.
     */
    public boolean isViewer,
            hasNonViewerPlan,
            hasNonBPlanType;
    public CreateNotebookInfoDialogFragment viewerAccountDialog;
    public ScheduledTasksDialogFragment scheduledTaskDialog;
    public WolframCloudContentRecyclerViewFragment contentFragment;
    public AccountFragment accountFragment;
    public PreferencesFragment prefsFragment;
    public AboutFragment aboutFragment;
    public ThirdPartyInformationFragment thirdPartyFragment;
    public FeedbackFragment feedbackFragment;
    public FileBrowserFragment documentationFragment;
    /**
     * Most recent listing task; it is cancelled before back navigation and replaced when the
     * listing reloads after the web view returns.
     */
    public ListFilesTask loadTask;
    /**
     * MIME type of the file last opened in the web view; the pseudo type "newNoteBook" makes
     * updateNavigationState check the drawer item again.
     */
    public String currentMimeType;

    /**
     * A null task is ignored, so callers can pass the field before any load has run.
     */
    public static void cancelTask(final ListFilesTask loadTask) {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    /**
     * AlertDialog.getButton returns null until the dialog has been shown; uppercaseButtonText
     * skips null buttons, so calling this too early changes nothing.
     */
    public static void uppercaseDialogButtons(final AlertDialog dialog) {
        // positive and negative buttons
        uppercaseButtonText(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        uppercaseButtonText(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
    }

    public static void uppercaseButtonText(final Button button) {
        if (button != null && button.getText() != null) {
            button.setText(button.getText().toString().toUpperCase());
        }
    }

    /**
     * Joins the session's first and last name with a single space for the drawer header.
     */
    public static String accountDisplayName(final CloudSession cloudSession) {
        return cloudSession.firstName + " " + cloudSession.lastName;
    }

    /**
     * With an empty back stack the fragment is taken from the content container; otherwise it is
     * the fragment whose tag equals the name of the top back-stack entry.
     */
    public static Fragment getCurrentFragment(final FragmentManager fragmentManager) {
        // Pending commits are run first so that the back-stack count and tags below include
        // fragments that were just committed.
        fragmentManager.executePendingTransactions();

        Fragment currentFragment;

        if (fragmentManager.getBackStackEntryCount() == 0) {
            currentFragment = fragmentManager.findFragmentById(R.id.cloud_content_activity_content);
        } else
            currentFragment = fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName());

        return currentFragment;
    }

    /**
     * Maps a file to the small integer that onCloudFileAction switches on: 0 folder, 1 notebook
     * types, 2 form, 3 package source, 4 image, 5 plain text, 6 PDF, 7 HTML, 8 CSS, 9 script, 10
     * API, and 1000 for anything else.
     */
    public static int getFileTypeCode(final CloudFile cloudFile) {
        if (WolframCloudContentRecyclerViewFragment.isDirectory(cloudFile)) {
            return 0;
        }

        // The checks run in order and the first match wins, so for example a "text/html" file
        // returns 7 before the generic text branch can return 5.
        final String mimeType = cloudFile.getMimeType();
        final String fileExtension = cloudFile.getExtension();

        // Without a MIME type every non-folder file is 1000, even if its extension is "m" or "wl",
        // because the extension test sits inside this block.
        if (mimeType != null) {
            if (mimeType.equals("application/mathematica") || mimeType.equals("application/vnd.wolfram.notebook")
                    || mimeType.equals("application/x-netcdf")) {
                return 1;
            }
            if (mimeType.equals("application/vnd.wolfram.expression.form")) {
                return 2;
            }
            // The extension check comes before the image and text checks, so a file with MIME type
            // "text/plain" and extension "wl" yields 3, not 5.
            if (fileExtension != null && (fileExtension.equals("m") || fileExtension.equals("wl"))) {
                return 3;
            }
            // Any MIME type beginning with "image", such as "image/png", yields 4.
            if (mimeType.startsWith("image")) {
                return 4;
            }
            if (mimeType.equals("application/pdf")) {
                return 6;
            }
            if (mimeType.startsWith("text")) {
                if (mimeType.equals("text/html")) {
                    return 7;
                }
                if (mimeType.equals("text/css")) {
                    return 8;
                }
                return 5;
            }
            if (mimeType.equals("application/x-javascript")) {
                return 9;
            }
            if (mimeType.equals("application/vnd.wolfram.expression.api")) {
                return 10;
            }
        }

        return 1000;
    }

    /**
     * Gives the display label for a file's type; a null MIME type and every unmatched type both
     * give "Cloud Object".
     */
    public static String getFileTypeName(final CloudFile cloudFile) {
        final String mimeType = cloudFile.getMimeType();
        final String fileExtension = cloudFile.getExtension();

        if (mimeType == null) {
            return "Cloud Object";
        }
        // The label "Wolfram Notebook" returned here is what isWolframNotebook compares against,
        // so the MIME types listed decide which files get the notebook-only menu items.
        if (mimeType.equals("application/mathematica") || mimeType.equals("application/vnd.wolfram.nb")
                || mimeType.equals("application/vnd.wolfram.mathematica") || mimeType.equals("application/vnd.wolfram.notebook")) {
            return "Wolfram Notebook";
        }
        if (mimeType.equals("application/vnd.wolfram.cdf") || mimeType.equals("application/vnd.wolfram.cdf.text")
                || mimeType.equals("application/x-netcdf")) {
            return "Computable Document Format";
        }
        if (mimeType.equals("application/vnd.wolfram.player")) {
            return "Wolfram CDF Player Notebook";
        }
        // A package is recognised either by MIME type or by the "m" extension alone, so
        // "text/plain" with extension "m" is labelled as a package because this check runs before
        // the plain-text one.
        if (mimeType.equals("application/vnd.wolfram.mathematica.package") || (fileExtension != null && fileExtension.equals("m"))) {
            return "Wolfram Mathematica Package";
        }
        if (mimeType.equals("application/vnd.wolfram.wl") || (fileExtension != null && fileExtension.equals("wl"))) {
            return "Wolfram Language Pack";
        }
        if (mimeType.equals("text/html")) {
            return "HTML";
        }
        if (mimeType.equals("text/xml")) {
            return "XML";
        }
        if (mimeType.equals("text/css")) {
            return "CSS";
        }
        // The label "IMAGE" is what openCloudFile tests to choose the image viewing address.
        if (mimeType.startsWith("image")) {
            return "IMAGE";
        }
        if (mimeType.equals("application/javascript") || mimeType.equals("application/x-javascript")) {
            return "JavaScript";
        }
        if (mimeType.equals("text/plain")) {
            return "Text (plain)";
        }
        if (mimeType.equals("application/vnd.wolfram.expression.task")) {
            return "Scheduled Task";
        }
        // Prefix match: any MIME type starting with this string and not equal to the task type
        // gets "General Form", which is the label isGeneralForm tests.
        if (mimeType.startsWith("application/vnd.wolfram.expression")) {
            return "General Form";
        }
        if (mimeType.equals("application/vnd.wolfram.expression.form")) {
            return "Instant Web Form";
        }
        if (mimeType.equals("application/vnd.wolfram.expression.api")) {
            return "Instant API";
        }
        if (mimeType.equals("application/vnd.wolfram.expression.computation")) {
            return "Instant Web Computation";
        }
        return "Cloud Object";
    }

    /**
     * Joins the application base URL and a path taken from string resources; the base URL is
     * expected to end with a separator, as every other address built here assumes.
     */
    public static String getNewNotebookUrl() {
        final WolframCloudApplication app = WolframCloudApplication.instance;

        return app.getBaseUrl() + app.getResources().getString(R.string.create_new_notebook_link);
    }

    /**
     * True for any file whose label is "General Form"; openCloudFile then opens it through the
     * plain objects address.
     */
    public static boolean isGeneralForm(final CloudFile cloudFile) {
        return cloudFile != null && getFileTypeName(cloudFile).equals("General Form");
    }

    /**
     * "newNoteBook" is the pseudo MIME type that showSection gives the placeholder file for a new
     * notebook; isNewNotebook guards against a null file and a null MIME type.
     */
    public static boolean isNewNotebook(final CloudFile cloudFile) {
        return cloudFile != null
                && cloudFile.getMimeType() != null
                && cloudFile.getMimeType()
                .equals("newNoteBook");
    }

    /**
     * Returns false when the back action was used up inside the documentation web view, and true
     * after popping one fragment off the back stack; navigateBack only refreshes titles and icons
     * in the true case.
     */
    public static boolean handleBackNavigation(final boolean backKeyPressed,
                                               final String htmlPageAddress,
                                               final FragmentManager fragmentManager,
                                               final FileBrowserFragment documentationFragment) {
        if (isDocumentationShowing(fragmentManager)
                && htmlPageAddress != null) {
            // With the back key, the documentation page first goes back within its own history
            // when it is away from the start page; at the start page the search field is collapsed
            // and the fragment is popped.
            if (backKeyPressed) {
                if (documentationFragment != null
                        && documentationFragment.getCurrentUrl() != null
                        && !documentationFragment.getCurrentUrl().equals(htmlPageAddress)) {
                    // If the fragment reports that it could not go back any further, control falls
                    // through to the pop below.
                    if (documentationFragment.handleBackPress()) {
                        return false;
                    }
                } else if (documentationFragment != null) {
                    if (documentationFragment.searchMenuItem != null) {
                        documentationFragment.searchMenuItem.collapseActionView();
                    }
                }
            } else if (documentationFragment != null
                    && documentationFragment.getCurrentUrl() != null
                    && !documentationFragment.getCurrentUrl().equals(htmlPageAddress)
                    && htmlPageAddress.equals(WolframCloudFileWebViewActivity.getDocumentationUrl())) {
                // The toolbar's up arrow on a documentation sub-page reloads the documentation
                // start page instead of leaving, but only when the given address is that start
                // page.
                documentationFragment.webView.loadUrl(htmlPageAddress);
                return false;
            }
        }

        // Reached whenever the documentation is not on screen, the address is null, or the
        // branches above did not return.
        fragmentManager.popBackStack();

        return true;
    }

    public static boolean isWolframNotebook(final CloudFile cloudFile) {
        return cloudFile != null && getFileTypeName(cloudFile).equals("Wolfram Notebook");
    }

    /**
     * Compares the tag of the top fragment with the tag that showDocumentation uses when it adds
     * the documentation fragment.
     */
    public static boolean isDocumentationShowing(final FragmentManager fragmentManager) {
        return getCurrentFragment(fragmentManager) != null && getCurrentFragment(fragmentManager).getTag().equals("CloudDocumentationWebViewFragment");
    }

    /**
     * Builds the per-user path query; for a user id "ab c" it returns "path=user-ab+c/" because
     * URLEncoder turns a space into "+"; with no account or an empty id it returns "", which
     * showSection's Home case uses to postpone the load.
     */
    public static String getPathParameter() throws UnsupportedEncodingException {
        final WolframCloudApplication app = WolframCloudApplication.instance;
        final CloudSession account = app.account;

        if (account != null) {
            final String userId = account.userId;

            if (userId != null && !userId.isEmpty()) {
                return "path=user-" + URLEncoder.encode(app.account.userId, "UTF-8") + "/";
            }
        }

        return "";
    }

    /**
     * Rebuilds the toolbar menu for a file view: trashed files get the trash actions, other files
     * the normal actions, and while the documentation is on top every existing item is hidden
     * instead.
     */
    public static Menu prepareFileMenu(final FragmentManager fragmentManager,
                                       final MenuInflater menuInflater,
                                       final Menu menu,
                                       final CloudFile cloudFile) {
        if (!isDocumentationShowing(fragmentManager)) {
            menu.clear();

            // A file counts as trashed here only when it also has a path.
            if (cloudFile.isInTrash() && cloudFile.getPath() != null) {
                menuInflater.inflate(R.menu.wolframcloud_webview_fragment_trash_actions, menu);
            } else {
                menuInflater.inflate(R.menu.wolframcloud_webview_fragment_actions, menu);

                if (cloudFile.isFavorite()) {
                    menu.findItem(R.id.favorite)
                            .setTitle(WolframCloudApplication.instance.getString(R.string.remove_favorite));
                }

                // font size and evaluation only apply to notebooks
                if (!isWolframNotebook(cloudFile) && !isNewNotebook(cloudFile)
                        && (cloudFile.getDisplayName() == null || !cloudFile.getDisplayName().equals("Wolfram Desktop URL"))) {
                    // Hides the font-size and evaluate-all items by ID so that they stay only for
                    // notebooks, new notebooks and files opened from a desktop link (display name
                    // "Wolfram Desktop URL", set in onCreate).
                    for (int index = 0; index < menu.size(); index++) {
                        if (menu.getItem(index).getItemId() == R.id.font_size
                                || menu.getItem(index).getItemId() == R.id.evaluate_all) {
                            menu.getItem(index).setVisible(false);
                        }
                    }
                }
            }
        } else {
            // The menu is not cleared in this branch, so the documentation menu's items stay
            // inflated but invisible.
            for (int index = 0; index < menu.size(); index++) {
                menu.getItem(index).setVisible(false);
            }
        }

        return menu;
    }

    /**
     * Shows a titled dialog whose text depends on noConnection: true gives the no-connection
     * message, false the server-error message; a null manager shows nothing.
     */
    public static void showErrorDialog(final FragmentManager fragmentManager, final boolean noConnection) {
        if (fragmentManager != null) {
            final Application application = WolframCloudApplication.instance;
            final String message;
            final String title;

            if (noConnection) {
                message = application.getString(R.string.no_connection_cloud_message);
                title = application.getString(R.string.no_connection_cloud_title);
            } else {
                message = application.getString(R.string.server_error_dialog_fragment_message);
                title = application.getString(R.string.server_error_dialog_fragment_title);
            }

            final Fragment errorDialogFragment = new TitledDialogFragment();
            final Bundle arguments = new Bundle();

            arguments.putString("message", message);
            arguments.putString("title", title);
            errorDialogFragment.setArguments(arguments);

            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // add
            fragmentTransaction.add(errorDialogFragment, "CloudServerErrorDialogFragment");
            // commitAllowingStateLoss lets this be called after the activity state has been saved,
            // such as from an asynchronous callback, without throwing.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Starts a listing load for the fragment and returns the task to keep; an earlier task is
     * cancelled only when it was started for a fragment with the same tag.
     */
    public static ListFilesTask startLoadTask(final List<String> urlList,
                                              final Fragment fragment,
                                              ListFilesTask loadTask) {
        if (loadTask != null
                && loadTask.fragmentTag != null
                && fragment.getTag() != null
                && loadTask.fragmentTag.equals(fragment.getTag())) {
            cancelTask(loadTask);
        }

        final WolframCloudApplication app = WolframCloudApplication.instance;

        // A new ListFilesTask is created and run on the URL list only when the application already
        // has a cloud service.
        if (app.cloudService != null) {
            loadTask = new ListFilesTask(app.cloudService, fragment);

            loadTask.execute(urlList);
        } else {
            // Without a service, the saved login state is loaded and the fragment starts its own
            // request; the task passed in is then returned unchanged.
            LoginFragment.loadSavedState();
            WolframCloudContentRecyclerViewFragment.startCloudRequest(fragment);
        }

        return loadTask;
    }

    /**
     * Reacts to a tap on a file according to its type code from getFileTypeCode; without a network
     * it only shows the no-connection dialog, and codes not handled in the switch do nothing.
     */
    public void onCloudFileAction(final CloudFile cloudFile, final int fileTypeCode) {
        if (app.isNetworkConnected()) {
            // Stored before the switch so that later menu building and returns from the web view
            // can see which file was tapped.
            selectedFile = cloudFile;

            final String cloudFileTitle = cloudFile.getDisplayName();

            switch (fileTypeCode) {
                case 0: { // folder
                    // Going into a folder replaces the drawer icon with the up arrow, which
                    // onOptionsItemSelected routes to navigateBack.
                    setDrawerIndicatorEnabled(false);

                    if (cloudFileTitle != null) {
                        setTitle(cloudFileTitle);
                        currentTitle = cloudFileTitle;
                    }

                    final String baseUrl = app.getBaseUrl();
                    final String mimeType = cloudFile.getMimeType();

                    String address = "";

                    // App-link folders stand for listing categories rather than real paths; a
                    // category of -1 means none was assigned, and the folder's own path is used as
                    // the address instead.
                    if (mimeType != null && mimeType.contains("inode/x-wolfram-cloud-app-link")) {
                        final int filesApiCategory = cloudFile.getFilesApiCategory();

                        // Categories 0 to 10 each add a different query; category 10 lists the
                        // user's home through getPathParameter, and if encoding fails endOfUrl
                        // stays empty and the unfiltered listing URL is used.
                        if (filesApiCategory != -1) {
                            String endOfUrl = "";

                            switch (filesApiCategory) {
                                case 0: {
                                    endOfUrl = "&path=";

                                    break;
                                }
                                case 1: {
                                    endOfUrl = "&category=API";

                                    break;
                                }
                                case 2: {
                                    endOfUrl = "&category=WebComputation";

                                    break;
                                }
                                case 3: {
                                    endOfUrl = "&category=Form";

                                    break;
                                }
                                case 4: {
                                    endOfUrl = "&" + getString(R.string.shared_by_you_link_wolfram_cloud);

                                    break;
                                }
                                case 5: {
                                    endOfUrl = "&" + getString(R.string.shared_with_you_link_wolfram_cloud);

                                    break;
                                }
                                case 6: {
                                    endOfUrl = "&category=PublishedPage";

                                    break;
                                }
                                case 7: {
                                    endOfUrl = "&category=ScheduledTask";

                                    break;
                                }
                                case 8: {
                                    endOfUrl = "&" + getString(R.string.reports_link_wolfram_cloud);

                                    break;
                                }
                                case 9: {
                                    endOfUrl = "&category=Template";

                                    break;
                                }
                                case 10: {
                                    try {
                                        endOfUrl = getPathParameter()
                                                + getString(R.string.home_link_wolfram_cloud);
                                    } catch (final UnsupportedEncodingException uee) {
                                        uee.printStackTrace();
                                    }

                                    break;
                                }
                                default: {
                                    break;
                                }
                            }

                            // The category query is appended after the fields parameter, giving an
                            // address under app/files with the category filter.
                            address = app.getBaseUrl() + "app/files?" + fieldsParameters + "&" + endOfUrl;
                        } else {
                            // Here the address is the base URL followed directly by the file's
                            // stored path, with no listing query.
                            address = baseUrl + cloudFile.getPath();
                        }
                    } else {
                        try {
                            final String subFolderCloudFilePath = cloudFile.getPath().substring(cloudFile.getPath().indexOf("/") + 1);
                            final String encodedSubFolderCloudFilePath = URLEncoder.encode(subFolderCloudFilePath + "/*", "UTF-8");

                            // The per-user "path=user-…/" prefix from getPathParameter comes right
                            // before the encoded sub-path, so the final query reads
                            // "path=user-x/docs%2Fa%2F*".
                            address = baseUrl + "app/files?" + fieldsParameters + "&" + getPathParameter() + encodedSubFolderCloudFilePath;
                        } catch (final UnsupportedEncodingException uee) {
                            uee.printStackTrace();
                        }
                    }

                    // Copied to a final local so the anonymous list initialiser below can capture
                    // it; if encoding failed it is the empty string.
                    final String finalCloudFileUrl = address;

                    // The search field is collapsed before the new folder loads so that an old
                    // filter does not carry over.
                    contentFragment.collapseSearch(false);

                    // preserveTitles true pushes a new stack level instead of resetting the stack,
                    // and -1 marks the load as a folder rather than a drawer section.
                    loadCloudFiles(
                            new ArrayList<String>() {
                                private static final long serialVersionUID = 754658686460587554L;

                                {
                                    add(finalCloudFileUrl);
                                }
                            },
                            true,
                            -1
                    );

                    break;
                }
                // Images, notebooks (code 1) and forms (code 2) all go through openCloudFile,
                // which picks the viewing address.
                case 4: {
                    openCloudFile(
                            cloudFile
                    );

                    break;
                }
                // Code 3 files do not open; a fresh dialog instance is shown under its tag each
                // time instead.
                case 3: {
                    scheduledTaskDialog = new ScheduledTasksDialogFragment();

                    scheduledTaskDialog.show(
                            fragmentManager,
                            "CloudScheduledTaskDialogFragment"
                    );

                    break;
                }
                case 1: {
                    openCloudFile(
                            cloudFile
                    );

                    break;
                }
                case 2: {
                    openCloudFile(
                            cloudFile
                    );

                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            // true selects the no-connection wording of the error dialog.
            showErrorDialog(
                    fragmentManager,
                    true
            );
        }
    }

    /**
     * Pushes a blank level onto titleList for a folder being entered; it holds no files, no URLs,
     * no title and no query, so updateNavigationState and navigateBack leave the title alone for
     * it until it is filled in.
     */
    public void pushEmptyTitle() {
        final CloudFilesListTitle emptyCloudFileListTitle = new CloudFilesListTitle(
                new ArrayList<>(),
                null,
                new ArrayList<>(),
                null
        );

        titleList.add(emptyCloudFileListTitle);
    }

    /**
     * Maps checkedNavIndex to the drawer section's title; any index not listed, including 9 and
     * above, returns the Home title.
     */
    public final String getCurrentSectionTitle() {
        switch (checkedNavIndex) {
            case 0: { // RECENT
                return getString(R.string.recent);
            }
            case 1: {
                return getString(R.string.home);
            }
            case 2: { // ALL FILES
                return getString(R.string.all_files);
            }
            case 3: { // DEPLOYMENTS
                return getString(R.string.deployments);
            }
            case 4: { // REPORTS
                return getString(R.string.reports);
            }
            case 5: { // RESOURCES/CONTROLLERS
                return getString(R.string.resources_controllers);
            }
            case 6: { // SHARED BY YOU
                return getString(R.string.shared_by_you);
            }
            case 7: { // SHARED WITH YOU
                return getString(R.string.shared_with_you);
            }
            case 8: { // TRASH
                return getString(R.string.trash);
            }
            default: {
                return getString(R.string.home);
            }
        }
    }

    /**
     * True only when the content fragment exists and the top stack entry has a non-null, non-empty
     * saved query; an empty or missing stack gives false.
     */
    public final boolean hasSearchQuery() {
        boolean isSearchViewOnScreen;

        if (titleList != null && titleList.size() >= 1) {
            final CloudFilesListTitle currentCloudFilesListTitle =
                    titleList.get(titleList.size() - 1);

            if (contentFragment != null && currentCloudFilesListTitle.searchQuery != null && !currentCloudFilesListTitle.searchQuery.equals("")) {
                isSearchViewOnScreen = true;
            } else {
                isSearchViewOnScreen = false;
            }
        } else {
            isSearchViewOnScreen = false;
        }

        return isSearchViewOnScreen;
    }

    public final boolean isAboutShowing() {
        return getCurrentFragment(fragmentManager) instanceof AboutFragment;
    }

    public final boolean isAccountShowing() {
        return getCurrentFragment(fragmentManager) instanceof AccountFragment;
    }

    /**
     * True when the account fragment is on top or is still registered under its tag somewhere
     * below, for example under another fragment opened from the account screen.
     */
    public final boolean isAccountScreenShowing() {
        return isAccountShowing() || (!isAccountShowing() && fragmentManager.findFragmentByTag("CloudAccountFragment") != null);
    }

    public final boolean isContentShowing() {
        return getCurrentFragment(fragmentManager) instanceof WolframCloudContentRecyclerViewFragment;
    }

    /**
     * Restores the screen after a return from the web view: it clears needsRefresh, unlocks the
     * drawer, takes the title and pending search from the top stack entry, checks the drawer item
     * again after a new notebook, and picks the drawer icon or the up arrow.
     */
    public final void updateNavigationState() {
        needsRefresh = false;

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // After the process was killed, the stack entries are not used to restore the title.
        if (!appKilledAndRestarted) {
            if (titleList != null && titleList.size() >= 1) {
                final CloudFilesListTitle currentCloudFilesListTitle
                        = titleList.get(titleList.size() - 1);

                if (currentCloudFilesListTitle != null
                        && currentCloudFilesListTitle.title != null) {
                    final String currentTitle = currentCloudFilesListTitle.title;

                    setTitle(currentTitle);
                    this.currentTitle = currentTitle;

                    if (contentFragment != null && currentCloudFilesListTitle.searchQuery != null) {
                        contentFragment.applySearchQuery(currentCloudFilesListTitle.searchQuery);

                        // The saved query is cleared once applied so that a later restore does not
                        // apply it a second time.
                        currentCloudFilesListTitle.searchQuery = "";
                    }
                }
            }
        }

        // After a new notebook, mark the current navigation item as checked again:
        if (currentMimeType != null && currentMimeType.equals("newNoteBook")) {
            // The drawer's last top-level item holds the section submenu; the index check keeps
            // getItem from going out of range when checkedNavIndex is larger than the submenu.
            if (navigationView.getMenu().size() - 1 >= 0
                    && navigationView.getMenu().size() - 1 < navigationView.getMenu().size()) {
                if (checkedNavIndex < navigationView.getMenu().getItem(navigationView.getMenu().size() - 1).getSubMenu().size()) {
                    navigationView.getMenu()
                            .getItem(
                                    navigationView.getMenu()
                                            .size() - 1
                            )
                            .getSubMenu()
                            .getItem(
                                    checkedNavIndex
                            )
                            .setChecked(true);
                }
            }
        }

        // The drawer icon is shown for a null stack or a stack with zero or one entries (a section
        // root); deeper levels show the up arrow.
        if (titleList != null && titleList.size() <= 1) {
            setDrawerIndicatorEnabled(true);
        } else {
            setDrawerIndicatorEnabled(false);
        }
    }

    /**
     * Opens the documentation browser at the given address: it locks the drawer closed, sets the
     * title, prepares the fragment with a placeholder file of type "documentation" and adds it to
     * the back stack unless it is already on top.
     */
    public final void showDocumentation(final String htmlPageAddress) {
        if (navigationView != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        if (drawerToggle != null) {
            setDrawerIndicatorEnabled(false);
        }

        final CloudFile cloudFile = new CloudFile(getString(
                R.string.documentation_center
        ));

        cloudFile.setMimeType(
                "documentation"
        );

        final String documentationTitle = getString(R.string.documentation_center);

        setTitle(documentationTitle);

        currentTitle = documentationTitle;

        if (cloudFile.getMimeType() != null
                && cloudFile.getMimeType()
                .equals(
                        "documentation"
                )) {
            // The fragment instance is kept in a field and reused, so a second call reinitialises
            // the same fragment with the new address.
            if (documentationFragment == null) {
                documentationFragment = new FileBrowserFragment();
            }

            documentationFragment.initialize(
                    htmlPageAddress,
                    cloudFile
            );

            // When the documentation is already on top only initialize runs, so repeated calls
            // never stack a second copy.
            if (!isDocumentationShowing(fragmentManager)) {
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // add
                fragmentTransaction.add(
                        R.id.cloud_content_activity_content,
                        documentationFragment,
                        "CloudDocumentationWebViewFragment"
                );
                fragmentTransaction.addToBackStack("CloudDocumentationWebViewFragment");
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Shows the navigation section with the given index.
     *
     * @param sectionId section index
     */
    public final void showSection(final int sectionId) {
        // Switches to a drawer section: sections that list files set the title and call
        // loadCloudFiles with preserveTitles false, which resets the folder stack; index 9 starts
        // a new notebook, 10 opens documentation and 11 lists favourites.
        final String urlString = app.getBaseUrl();

        // Collapsing the search first keeps a query typed in the previous section from filtering
        // the new one.
        if (contentFragment != null) {
            contentFragment.collapseSearch(false);
        }

        switch (sectionId) {
            case 0: { // RECENT
                if (drawerToggle != null) {
                    setDrawerIndicatorEnabled(true);
                }

                final String recentTitle = getString(R.string.recent);

                setTitle(recentTitle);

                currentTitle = recentTitle;

                final ArrayList<String> urls = new ArrayList<String>() {
                    private static final long serialVersionUID = -5843029802952768512L;

                    {
                        add(urlString + "app/files?" + fieldsParameters + "&" + getString(R.string.recent_files_link_wolfram_cloud));
                    }
                };

                // sectionId is passed as contentType so the content fragment knows which section
                // it is showing.
                loadCloudFiles(urls, false, sectionId);

                break;
            }
            case 1: { // HOME
                if (drawerToggle != null) {
                    setDrawerIndicatorEnabled(true);
                }

                final String homeTitle = getString(R.string.home);

                setTitle(homeTitle);

                currentTitle = homeTitle;

                ArrayList<String> urls = new ArrayList<>();
                String address;

                try {
                    address = app.getBaseUrl()
                            + "app/files?"
                            + fieldsParameters + "&"
                            + getPathParameter()
                            + getString(R.string.home_link_wolfram_cloud);

                    // without the user id Home is listed once the account arrives (onResponsesFetched)
                    if (!getPathParameter().isEmpty()) {
                        urls.add(
                                address
                        );
                    }

                    // Called even with an empty list, so the content fragment is shown and reset
                    // while Home waits for the account data.
                    loadCloudFiles(urls, false, sectionId);
                } catch (final UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                }

                break;
            }
            case 2: { // ALL FILES
                if (drawerToggle != null) {
                    setDrawerIndicatorEnabled(true);
                }

                final String allFilesTitle = getString(R.string.all_files);

                setTitle(allFilesTitle);

                currentTitle = allFilesTitle;

                // All Files, Deployments and Resources pass no URL; only the section index in
                // contentType reaches the fragment for these.
                loadCloudFiles(
                        new ArrayList<>(),
                        false,
                        sectionId
                );

                break;
            }
            case 3: { // DEPLOYMENTS
                if (drawerToggle != null) {
                    setDrawerIndicatorEnabled(true);
                }

                final String deploymentsTitle = getString(R.string.deployments);

                setTitle(deploymentsTitle);

                currentTitle = deploymentsTitle;

                loadCloudFiles(
                        new ArrayList<>(),
                        false,
                        sectionId
                );

                break;
            }
            case 4: { /* REPORTS */
                if (drawerToggle != null) {
                    setDrawerIndicatorEnabled(true);
                }

                final String reportsTitle = getString(R.string.reports);

                setTitle(reportsTitle);

                currentTitle = reportsTitle;

                loadCloudFiles(
                        new ArrayList<String>() {
                            private static final long serialVersionUID = -7067086697176059071L;

                            {
                                add(urlString + "app/files?" + fieldsParameters + "&" + getString(R.string.reports_link_wolfram_cloud));
                            }
                        },
                        false,
                        sectionId
                );

                break;
            }
            case 5: { // RESOURCES/CONTROLLERS
                if (drawerToggle != null) {
                    setDrawerIndicatorEnabled(true);
                }

                final String resourcesControllersTitle = getString(R.string.resources_controllers);

                setTitle(resourcesControllersTitle);

                currentTitle = resourcesControllersTitle;

                loadCloudFiles(
                        new ArrayList<>(),
                        false,
                        sectionId
                );

                break;
            }
            case 6: { // SHARED BY YOU
                if (drawerToggle != null) {
                    setDrawerIndicatorEnabled(true);
                }

                final String sharedByYouTitle = getString(R.string.shared_by_you);

                setTitle(sharedByYouTitle);

                currentTitle = sharedByYouTitle;

                loadCloudFiles(
                        new ArrayList<String>() {
                            private static final long serialVersionUID = -1704147937329049804L;

                            {
                                add(urlString + "app/files?" + fieldsParameters + "&" + getString(R.string.shared_by_you_link_wolfram_cloud));
                            }
                        },
                        false,
                        sectionId
                );

                break;
            }
            case 7: { // SHARED WITH YOU
                if (drawerToggle != null) {
                    setDrawerIndicatorEnabled(true);
                }

                final String sharedWithYouTitle = getString(R.string.shared_with_you);

                setTitle(sharedWithYouTitle);

                currentTitle = sharedWithYouTitle;

                loadCloudFiles(
                        new ArrayList<String>() {
                            private static final long serialVersionUID = 3870802058470844054L;

                            {
                                add(urlString + "app/files?" + fieldsParameters + "&" + getString(R.string.shared_with_you_link_wolfram_cloud));
                            }
                        },
                        false,
                        sectionId
                );

                break;
            }
            case 8: { // TRASH
                if (drawerToggle != null) {
                    setDrawerIndicatorEnabled(true);
                }

                final String trashTitle = getString(R.string.trash);

                setTitle(trashTitle);

                currentTitle = trashTitle;

                try {
                    final String trashUrl = urlString
                            + "app/files?"
                            + fieldsParameters + "&"
                            + getPathParameter()
                            + getString(R.string.trash_link_wolfram_cloud);

                    loadCloudFiles(
                            new ArrayList<String>() {
                                private static final long serialVersionUID = 5454037791457923357L;

                                {
                                    add(trashUrl);
                                }
                            },
                            false,
                            sectionId
                    );
                } catch (final UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                }

                break;
            }
            case 9: {
                // Only the first true flag acts: a viewer-only account gets the info dialog, an
                // account with any other plan opens the new-notebook page, and neither flag set
                // does nothing.
                if (isViewer) {
                    viewerAccountDialog = new CreateNotebookInfoDialogFragment();

                    viewerAccountDialog.show(
                            fragmentManager,
                            "CloudCreateNewNotebookMathematicaOnlineViewerAccountDialogFragment"
                    );
                } else if (hasNonViewerPlan) {
                    // The drawer stays locked closed until updateNavigationState unlocks it when
                    // the web view returns.
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                    if (drawerToggle != null) {
                        setDrawerIndicatorEnabled(false);
                    }

                    final CloudFile cloudFile = new CloudFile(getString(
                            R.string.create_new_notebook
                    ));

                    cloudFile.setMimeType(
                            "newNoteBook"
                    );

                    // the list gains the new notebook: reload it on return
                    needsRefresh = true;

                    // The placeholder file's "newNoteBook" type is saved in currentMimeType by
                    // openWebView, which later makes updateNavigationState check the drawer item
                    // again.
                    openWebView(getNewNotebookUrl(), cloudFile, getString(R.string.create_new_notebook));
                }

                break;
            }
            case 10: {
                // The documentation start page is used as the address, which handleBackNavigation
                // also compares against.
                showDocumentation(WolframCloudFileWebViewActivity.getDocumentationUrl());
                break;
            }
            case 11: { // Favs
                if (drawerToggle != null) {
                    setDrawerIndicatorEnabled(true);
                }

                final String favsTitle = getString(R.string.favorites);

                setTitle(favsTitle);

                currentTitle = favsTitle;

                // Favourites use the base URL, the fields list and a resource query, with no
                // per-user path.
                final String favsUrl = urlString
                        + "app/files?"
                        + fieldsParameters + "&" + getString(R.string.favorite_link_wolfram_cloud);

                loadCloudFiles(
                        new ArrayList<String>() {
                            private static final long serialVersionUID = -135759107348864063L;

                            {
                                add(favsUrl);
                            }
                        },
                        false,
                        sectionId
                );

                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Shows and starts a file listing: without preserveTitles the stack is reset and the selection
     * cleared, with it a new blank level is pushed; then the content fragment is put on screen if
     * needed and given the URL list and contentType.
     */
    public final void loadCloudFiles(final List<String> urls,
                                     final boolean preserveTitles,
                                     final int contentType) {
        if (app.isNetworkConnected()) {
            if (!preserveTitles) {
                selectedFile = null;
                titleList = new ArrayList<>();
            } else {
                // A folder load keeps the parent levels so that navigateBack can return to them.
                pushEmptyTitle();

                if (contentFragment != null) {
                    contentFragment.collapseSearch(true);
                }
            }

            if (contentFragment == null) {
                contentFragment = new WolframCloudContentRecyclerViewFragment();
            }

            // When another fragment is on top, one back-stack entry is popped and the content
            // fragment replaces the container content under a back-stack name equal to its tag,
            // which getCurrentFragment relies on.
            if (!isContentShowing()) {
                fragmentManager.popBackStack();

                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // replace
                fragmentTransaction.replace(
                        R.id.cloud_content_activity_content,
                        contentFragment,
                        "CloudFileContentRecyclerViewFragment"
                );

                fragmentTransaction.addToBackStack("CloudFileContentRecyclerViewFragment");
                fragmentTransaction.commit();
            }

            // A copy is stored so the fragment's list is a separate object from the caller's and
            // can be changed later, as onResponsesFetched adds to it.
            contentFragment.urlList = new ArrayList<>(urls);

            contentFragment.contentType = contentType;

            // The load starts right away only when the fragment's activity field is already set;
            // otherwise only the URL list and content type are stored here.
            if (contentFragment.activity != null) {
                contentFragment.loadInitialListing();
            }
        } else {
            showErrorDialog(
                    fragmentManager,
                    true
            );
        }
    }

    /**
     * Opens a file in the web-view activity, or shows the archived dialog for an expired file; the
     * viewing address depends on the file type, and the drawer is locked closed while the file is
     * open.
     */
    public final void openCloudFile(final CloudFile cloudFile) {
        if (cloudFile.isExpired()) {
            final FileArchivedDialogFragment fileArchivedDialogFragment = new FileArchivedDialogFragment();

            fileArchivedDialogFragment.show(
                    fragmentManager,
                    "CloudFileArchivedDialogFragment"
            );
        } else {
            // disabling side menu
            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            final String baseUrl = app.getBaseUrl();

            final String mimeType = cloudFile.getMimeType();
            final String cloudObjectUuid = cloudFile.getUuid();
            final String displayName = cloudFile.getDisplayName();
            final String fileExtension = cloudFile.getExtension();

            String address;

            // Checked in order: general forms and cloud CDF HTML use base + "objects/" + uuid; for
            // uuid "u1" that is base + "objects/u1".
            if (isGeneralForm(cloudFile)
                    || (mimeType != null && mimeType.equals("application/vnd.wolfram.cloudcdf.html"))) {
                address = baseUrl + "objects/" + cloudObjectUuid;

                openWebView(address, cloudFile, displayName);
            } else if ((mimeType != null && mimeType.startsWith("text"))
                    || (fileExtension != null
                    && (fileExtension.equals("m") || fileExtension.equals("wl")))) {
                // Any text MIME type, HTML included, and any "m" or "wl" file opens through the
                // file viewer at base + "app/view/file/" + uuid.
                address = baseUrl + "app/view/file/" + cloudObjectUuid;

                openWebView(address, cloudFile, displayName);
            } else if (getFileTypeName(cloudFile).equals("IMAGE")) {
                // Images use base + "app/objects/" + uuid.
                address = baseUrl + "app/objects/" + cloudObjectUuid;

                openWebView(address, cloudFile, displayName);
            } else {
                // Everything else, notebooks included, opens the object with the mobile view
                // parameter and the mobile version from resources appended as a query.
                address = baseUrl + "objects/" + cloudObjectUuid + "?_view=MOBILE&_mobileversion=" + getString(R.string.mobile_version);

                openWebView(address, cloudFile, displayName);
            }
        }
    }

    /**
     * Handles both the back key (backKeyPressed true) and the toolbar up arrow (false): at a
     * section root it closes the drawer or ends the activity, inside folders it pops one stack
     * level, and on other screens it pops a fragment and fixes the title and drawer state.
     */
    public void navigateBack(final boolean backKeyPressed) {
        // A listing still loading for the level being left is cancelled so that its result does
        // not land in the screen being returned to.
        cancelTask(loadTask);
        app.hideKeyboard(this, null);

        if (titleList != null) {
            // Pending transactions are run so that the back-stack count and top fragment checked
            // below are current.
            fragmentManager.executePendingTransactions();

            // One back-stack entry, one stack level and the listing on top mean the user is at a
            // section root.
            if (fragmentManager.getBackStackEntryCount() == 1
                    && titleList.size() == 1
                    && isContentShowing()) {
                if (drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawer(navigationView, true);
                } else {
                    // Result code 12 tells the caller that the user backed out of the main screen.
                    setResult(
                            12
                    );
                    finish();
                }
            } else if (!isDocumentationShowing(fragmentManager)
                    && !isAccountScreenShowing()
                    && !isAboutShowing()
                    && fragmentManager.findFragmentByTag("CloudAboutFragment") == null) {
                // go back to the parent folder
                selectedFile = null;

                // Going from two levels to one returns to a section root, so the drawer icon comes
                // back.
                if (titleList.size() == 2) {
                    setDrawerIndicatorEnabled(true);
                }

                // The parent level at size-2 supplies the title, files, URLs and saved query that
                // are shown again without reloading.
                if (titleList.size() >= 2) {
                    final CloudFilesListTitle previousCloudFilesListTitle = titleList.get(titleList.size() - 2);

                    if (previousCloudFilesListTitle != null) {
                        final String previousTitle = previousCloudFilesListTitle.title;

                        setTitle(previousTitle);

                        currentTitle = previousTitle;

                        final CloudFilesListTitle currentCloudFilesListTitle = titleList.get(titleList.size() - 1);

                        // If the level being left has no visible files, the loading indicator is
                        // hidden as well, since its load may not have finished.
                        if (currentCloudFilesListTitle != null
                                && contentFragment.hasNoVisibleFiles(currentCloudFilesListTitle.cloudFilesList)) {
                            final String title = previousCloudFilesListTitle.title;

                            setTitle(title);

                            currentTitle = title;

                            contentFragment.hideLoading();
                            contentFragment.setContentFiles(
                                    previousCloudFilesListTitle.cloudFilesList,
                                    previousCloudFilesListTitle.urlList
                            );
                        } else {
                            contentFragment.setContentFiles(
                                    previousCloudFilesListTitle.cloudFilesList,
                                    previousCloudFilesListTitle.urlList
                            );
                        }

                        // The parent's query is reapplied once and then cleared so that it is not
                        // applied again later.
                        contentFragment.applySearchQuery(previousCloudFilesListTitle.searchQuery);

                        previousCloudFilesListTitle.searchQuery = "";

                        // The top level is taken off the stack, which leaves the parent as the
                        // current folder.
                        titleList.remove(titleList.remove(titleList.size() - 1));
                    }
                }
            } else {
                // Every screen reached through this branch can use the drawer again, so it is
                // unlocked first.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                // Read before the pop because afterwards the account fragment may be gone, and
                // this value decides whether the hidden-files preference is rechecked below.
                final boolean wasAccountScreenShowing = isAccountScreenShowing();

                // Title and icon updates run only when a fragment was really popped, not when the
                // documentation handled the back step itself.
                if (handleBackNavigation(
                        backKeyPressed,
                        WolframCloudFileWebViewActivity.getDocumentationUrl(),
                        fragmentManager,
                        documentationFragment
                )) {
                    fragmentManager.executePendingTransactions();

                    // Titles are set only when back at the bottom fragment or on the account or
                    // about screen.
                    if (fragmentManager.getBackStackEntryCount() <= 1
                            || isAccountShowing() || isAboutShowing()) {
                        /* allow the drawer to expand on every "home" screen */
                        if (titleList.size() <= 1
                                && !isAccountShowing() && !isAboutShowing()) {
                            setDrawerIndicatorEnabled(true);
                        }

                        if (isAccountShowing()) {
                            final String accountTitle = getString(R.string.account);

                            setTitle(accountTitle);

                            currentTitle = accountTitle;
                        } else if (isAboutShowing()) { /* user navigates back to the about screen */
                            final String aboutTitle = getString(R.string.about);

                            setTitle(
                                    aboutTitle
                            );

                            currentTitle = aboutTitle;
                        } else if (titleList.size() >= 1) { // sets title based on the current folder
                            final CloudFilesListTitle currentCloudFilesListTitle =
                                    titleList.get(titleList.size() - 1);

                            if (contentFragment == null) {
                                contentFragment = (WolframCloudContentRecyclerViewFragment) fragmentManager.findFragmentByTag(
                                        "CloudFileContentRecyclerViewFragment"
                                );
                            }

                            if (currentCloudFilesListTitle != null
                                    && contentFragment != null) {
                                final String title = currentCloudFilesListTitle.title;
                                setTitle(
                                        title
                                );

                                currentTitle = title;

                                contentFragment.applySearchQuery(currentCloudFilesListTitle.searchQuery);
                            }

                            // Leaving the account area may have changed the hidden-files
                            // preference; the current listing is redrawn only when the stored
                            // value differs from the application's flag.
                            if (wasAccountScreenShowing) {
                                final boolean showHiddenFiles = PreferenceManager
                                        .getDefaultSharedPreferences(
                                                this
                                        )
                                        .getBoolean(
                                                getString(
                                                        R.string.show_hidden_files_checkbox_preference_key
                                                ),
                                                false
                                        );

                                // The application flag is updated first, and setContentFiles is
                                // then given the files of the current level.
                                if (showHiddenFiles != app.showHiddenFiles) {
                                    app.showHiddenFiles = showHiddenFiles;

                                    if (currentCloudFilesListTitle != null) {
                                        contentFragment.setContentFiles(
                                                currentCloudFilesListTitle.cloudFilesList,
                                                currentCloudFilesListTitle.urlList
                                        );
                                    }
                                }
                            }

                            /* mark the corresponding navigation item as switched back to */
                            if (navigationView.getMenu().size() - 1 >= 0
                                    && navigationView.getMenu().size() - 1 < navigationView.getMenu().size()
                                    && checkedNavIndex < navigationView.getMenu().getItem(navigationView.getMenu().size() - 1).getSubMenu().size()) {
                                navigationView.getMenu()
                                        .getItem(
                                                navigationView.getMenu()
                                                        .size() - 1)
                                        .getSubMenu()
                                        .getItem(
                                                checkedNavIndex)
                                        .setChecked(true);
                            }
                        } else if (titleList.size() == 0) {
                            // With an empty stack the title falls back to the drawer section's
                            // name.
                            final String sectionTitle = getCurrentSectionTitle();

                            setTitle(
                                    sectionTitle
                            );

                            currentTitle = sectionTitle;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the account JSON's "subscriptions" array and sets the three plan flags; a missing
     * array or planInfo field makes the JSON calls throw JSONException, which onResponsesFetched
     * catches.
     */
    public final void parseSubscriptions(final String data) throws JSONException {
        isViewer = false;
        hasNonViewerPlan = false;
        hasNonBPlanType = false;

        final JSONObject value = new JSONObject(data);
        final JSONArray subscriptions = value.getJSONArray("subscriptions");

        // Example: plans [Viewer/B, Pro/C] give isViewer true on the first entry, then
        // hasNonViewerPlan and hasNonBPlanType true on the second, which stops the loop; the last
        // line then makes isViewer false.
        for (int index = 0; index < subscriptions.length(); ++index) {
            final JSONObject subscription = (JSONObject) subscriptions.get(index);
            final String planName = subscription.getJSONObject("planInfo")
                    .getString("name");
            final String planType = subscription.getJSONObject("planInfo")
                    .getString("planType");

            if (planName.compareToIgnoreCase("Viewer") == 0) {
                isViewer = true; // contains a viewer plan
            } else {
                hasNonViewerPlan = true; // contains a non viewer plan
            }

            if (planType.compareToIgnoreCase("B") != 0) {
                hasNonBPlanType = true; // contains a plan type other than B
            }

            // Once both "other" flags are set no later subscription can change the outcome, so the
            // loop stops early.
            if (hasNonViewerPlan && hasNonBPlanType) {
                break;
            }
        }

        // isViewer stays true only for accounts whose every plan is named Viewer; with a plan list
        // [Viewer/B] it stays true.
        isViewer = isViewer && !hasNonViewerPlan;
    }

    /**
     * Removes every view from the window's decor view before the activity finishes.
     */
    @Override
    public void finish() {
        ((ViewGroup) this.getWindow().getDecorView())
                .removeAllViews();

        super.finish();
    }

    /**
     * A null toggle is ignored, so callers may use this before onCreate has created it.
     */
    public final void setDrawerIndicatorEnabled(final boolean enable) {
        if (drawerToggle != null) {
            drawerToggle.setDrawerIndicatorEnabled(enable);
        }
    }

    /**
     * Starts the web-view activity for a file with its address, the file and a title; the result
     * comes back to onActivityResult under request code 4000.
     */
    public final void openWebView(final String address,
                                  final CloudFile cloudFile,
                                  final String title) {
        if (contentFragment != null) {
            contentFragment.collapseSearch(false);
        }

        // Kept so that updateNavigationState can tell, after the web view returns, that a new
        // notebook was open.
        currentMimeType = cloudFile.getMimeType();

        /* opens a WolframCloudFileWebViewActivity encapsulating the Android stock WebView object */
        final Intent wolframCloudFileWebViewIntent = new Intent(
                this,
                WolframCloudFileWebViewActivity.class
        );

        wolframCloudFileWebViewIntent.putExtra(
                "URL",
                address
        );
        wolframCloudFileWebViewIntent.putExtra(
                "CLOUDFILE",
                cloudFile
        );
        wolframCloudFileWebViewIntent.putExtra(
                "TITLE",
                title
        );

        // 4000 is the request code that onActivityResult checks; using another code would skip the
        // listing updates there.
        startActivityForResult(
                wolframCloudFileWebViewIntent,
                4000
        );
    }

    /**
     * Receives the account response started by fetchAccountName: it stores the parsed account,
     * fills the drawer header, sets the plan flags and starts a Home listing that was waiting for
     * the user id.
     */
    @Override
    public void onResponsesFetched(final List<String> items, final List<String> urls) {
        try {
            // Only the first response item is used, for both the account and the subscriptions.
            app.account = JsonUtil.parseAccount(
                    items.get(0)
            );

            final TextView userNameTV = drawerHeaderView.findViewById(R.id.drawer_account_header_name);
            userNameTV.setText(
                    accountDisplayName(
                            app.account
                    )
            );

            final TextView userEmailTV = drawerHeaderView.findViewById(R.id.drawer_account_header_email);
            userEmailTV.setText(
                    app.account.email
            );

            // Parsed after the header is filled, so a subscription parsing error still leaves the
            // name and email shown.
            parseSubscriptions(
                    items.get(0)
            );

            // Home waited for the user id of its path (showSection)
            if (checkedNavIndex == 1 && contentFragment != null && contentFragment.urlList.isEmpty()) {
                // Home is on screen with an empty URL list only when showSection had no user id;
                // now getPathParameter can supply the per-user path, and the load starts.
                contentFragment.urlList.add(app.getBaseUrl() + "app/files?" + fieldsParameters + "&"
                        + getPathParameter() + getString(R.string.home_link_wolfram_cloud));
                contentFragment.loadInitialListing();
            }
        } catch (Exception e) {
            // Any failure above lands here; a failed request to the new account address retries
            // once with the old address, while a failure of the old address is only logged, so the
            // retry cannot repeat.
            if (urls.size() == 1) {
                if (urls.get(0) != null && urls.get(0).contains(getString(R.string.account_name_link_new))) {
                    Log.e("Wolfram Cloud", "Falling back to the old user account URL as the new user account URL is not working and here is WolframCloudConnection Reading JSON Exception for the new account URL: " + e);

                    fetchAccountName(true);
                } else if (urls.get(0) != null && urls.get(0).contains(getString(R.string.account_name_link_old))) {
                    Log.e("Wolfram Cloud", "Here is the WolframCloudConnection Reading JSON Exception for the old account URL: " + e);
                }
            }
        }
    }

    /**
     * Requests the account details from either the new or the old account address in resources;
     * the answer arrives in onResponsesFetched because this activity is passed as the task's
     * callback.
     */
    public void fetchAccountName(final boolean fallBackToOldUrl) {
        final ArrayList<String> urls = new ArrayList<String>() {
            private static final long serialVersionUID = 4379118522408592246L;

            {
                add(
                        app.getBaseUrl() + getString(
                                fallBackToOldUrl ? R.string.account_name_link_old : R.string.account_name_link_new
                        )
                );
            }
        };

        // Without a cloud service no request is made and the drawer header keeps its current
        // contents.
        if (app.cloudService != null) {
            final ListFilesTask accountTask = new ListFilesTask(app.cloudService, this);

            accountTask.execute(urls);
        }
    }

    /**
     * Applies the outcome of the file web view (request 4000) or of the location settings screen
     * (request 1000) to this screen.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return from the web view clears the selection, whatever the result code.
        if (requestCode == 4000) {
            selectedFile = null;

            if (data != null) {
                // When no data Intent comes back, the flag keeps its previous value.
                appKilledAndRestarted = data.getBooleanExtra(
                        "IS_APP_KILLED_AND_RESTARTED",
                        false
                );
            }

            // Result code 11 sends the content fragment back to the login screen.
            if (resultCode == 11) {
                contentFragment.returnToLogin();
            } else if (!appKilledAndRestarted && (resultCode == 15 || resultCode == 16)) {
                // Codes 15 and 16 require a data Intent; requireNonNull throws a
                // NullPointerException if it is missing.
                final Intent intent = Objects.requireNonNull(
                        data
                );

                hasSearchQuery();

                setDrawerIndicatorEnabled(true);

                // if cloud file was a new file or an unnamed notebook:
                if (intent.getBooleanExtra(
                        "CLOUD_FILE_IS_NEW_NOTEBOOK_OR_UNNAMED_NOTEBOOK",
                        false
                ) || needsRefresh) {
                    // A new or unnamed notebook, or a notebook created from the drawer
                    // (needsRefresh), cannot be patched in place, so the listing is reloaded from
                    // its URLs.
                    loadTask = startLoadTask(
                            contentFragment.urlList,
                            contentFragment,
                            loadTask
                    );
                } else { // rename the file in the list:
                    // Otherwise the returned UUID and new name are used to rename the matching
                    // file in the list the fragment holds.
                    final String objectUUID = intent.getStringExtra(
                            "CLOUD_FILE_UUID"
                    );
                    final String cloudObjectNewName = intent.getStringExtra(
                            "CLOUD_FILE_NEW_FILENAME"
                    );

                    if (contentFragment.cloudFiles != null) {
                        for (int index = 0; index < contentFragment.cloudFiles.size(); ++index) {
                            final CloudFile cloudFile = contentFragment.cloudFiles.get(index);

                            if (contentFragment.sortSpinner != null
                                    && cloudFile != null
                                    && objectUUID.equals(cloudFile.getUuid())) {
                                cloudFile.setName(
                                        cloudObjectNewName
                                );
                                cloudFile.setDisplayName(
                                        cloudObjectNewName
                                );

                                // The list is sorted again with the spinner's current choice
                                // because the new name can change the file's position.
                                contentFragment.applySortOrder(
                                        contentFragment.sortSpinner.getSelectedItemPosition()
                                );
                                // The top stack entry gets the updated list so that navigating
                                // back to this level later shows the new name.
                                if (contentFragment.activity.titleList != null
                                        && contentFragment.activity.titleList.get(contentFragment.activity.titleList.size() - 1)
                                        != null) {
                                    contentFragment.activity.titleList.get(contentFragment.activity.titleList.size() - 1)
                                            .cloudFilesList = contentFragment.cloudFiles;
                                }

                                break; // no need to continue the loop
                            }
                        }
                    }
                }

                // Run after the list update so that the title and search restored from the stack
                // apply to the updated list.
                updateNavigationState();
            } else if (!appKilledAndRestarted
                    && resultCode == 13) {
                // Code 13 removes a deleted or trashed file; the search state is read before the
                // removal so the removal knows whether a filter is showing.
                final Intent intent = Objects.requireNonNull(
                        data
                );

                final boolean isSearchViewOnScreen = hasSearchQuery();

                setDrawerIndicatorEnabled(true);

                final boolean isTrashed = intent.getBooleanExtra(
                        "CLOUD_FILE_IS_IN_TRASH",
                        false
                );

                // A file that was already in the trash has now been permanently deleted, and a
                // short snackbar says so.
                if (isTrashed) {
                    Snackbar.make(
                            findViewById(android.R.id.content),
                            R.string.cloud_object_permanently_deleted,
                            Snackbar.LENGTH_SHORT
                    ).show();
                }

                // Removes the file when it was permanently deleted, or when it was moved to the
                // trash while a section other than Trash is on screen.
                if (isTrashed || (!isTrashed && !getCurrentSectionTitle().equals(getString(R.string.trash)))) {
                    contentFragment.removeFileByUuid(
                            intent.getStringExtra(
                                    "CLOUD_FILE_UUID"
                            ),
                            isSearchViewOnScreen,
                            false
                    );
                }

                updateNavigationState();
            } else if (!appKilledAndRestarted
                    && resultCode == 17) {
                final Intent intent = Objects.requireNonNull(
                        data
                );

                final boolean isSearchViewOnScreen = hasSearchQuery();

                setDrawerIndicatorEnabled(true);

                // Code 17 removes the returned file by UUID in every case.
                contentFragment.removeFileByUuid(
                        intent.getStringExtra(
                                "CLOUD_FILE_UUID"
                        ),
                        isSearchViewOnScreen,
                        false
                );

                updateNavigationState();
            } else {
                // Any other result code only restores the navigation state.
                updateNavigationState();
            }
        } else if (requestCode == 1000) {
            // Location settings are resent after the user returns from the settings screen,
            // passing whether a location provider is now available.
            if (locationSettings != null) {
                locationSettings.sendSettings(locationSettings.isLocationProviderAvailable(this), this);
            }
        }
    }

    /**
     * The system back key counts as a back-key press, so the documentation browser can step back
     * through its own history first.
     */
    @Override
    public void onBackPressed() {
        navigateBack(true);
    }

    /**
     * The drawer toggle has to be told about configuration changes so its icon matches the new
     * configuration.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up the drawer, toolbar and navigation, restores the saved section and folder stack and
     * rebinds fragment fields to the fragments the framework recreated, opens the section or deep
     * link, handles first-run location setup and finally requests the account details.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are fixed to portrait; tablets keep the default orientation.
        if (!app.isTabletDevice()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.cloud_content_activity);

        // Must be set before anything calls getCurrentFragment or the is…Showing checks below.
        fragmentManager = getSupportFragmentManager();

        /* listen to back stack changes */
        fragmentManager.addOnBackStackChangedListener(this);

        drawerLayout = findViewById(R.id.drawer_layout);

        /* drawer toggle */
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );

        // Registering the toggle as a drawer listener keeps its icon in step with the drawer
        // opening and closing.
        drawerLayout.addDrawerListener(drawerToggle);

        /* action bar toolbar */
        final Toolbar actionBarToolBar = findViewById(R.id.cloud_content_activity_toolbar);
        setSupportActionBar(actionBarToolBar);

        // The up button is what onOptionsItemSelected receives as android.R.id.home when the
        // drawer icon is off.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        /* navigation drawer view */
        navigationView = findViewById(R.id.navigation_view);
        /* sets a listener for every drawer item */
        navigationView.setNavigationItemSelectedListener(
                new NavigationItemSelectedListener(this)
        );

        // Header view 0 shows the account name and email that onResponsesFetched fills in.
        drawerHeaderView = navigationView.getHeaderView(0);

        if (drawerHeaderView != null) {
            drawerHeaderView.setOnClickListener(
                    new DrawerHeaderClickListener(this)
            );
        }

        // After recreation, the saved section index and stack are restored, and the fragment
        // fields point again at the fragments the framework restored, found by their tags.
        if (savedInstanceState != null) {
            /*
             *  Restore values from Bundle object:
             *  Default value for checkedState is -1.
             * */
            final int checkedState = savedInstanceState.getInt(
                    "com.fenvetra.android.cloud.activity.STATE_CHECKED",
                    -1
            );

            if (checkedState > -1) {
                checkedNavIndex = checkedState;
            }
            // Keys and types match what onSaveInstanceState wrote; the stack is read back as a
            // serialized list.
            titleList = (List<CloudFilesListTitle>) savedInstanceState.getSerializable(
                    "com.fenvetra.android.cloud.activity.STATE_CLOUD_FILES_LIST_TITLE_LIST"
            );

            // Each non-content screen turns off the drawer icon so its up arrow leads back through
            // navigateBack.
            if (isContentShowing()) {
                contentFragment = (WolframCloudContentRecyclerViewFragment) fragmentManager.findFragmentByTag("CloudFileContentRecyclerViewFragment");
            } else if (isAboutShowing()) {
                aboutFragment = (AboutFragment) fragmentManager.findFragmentByTag("CloudAboutFragment");

                setDrawerIndicatorEnabled(false);
            } else if (isAccountShowing()) {
                accountFragment = (AccountFragment) fragmentManager.findFragmentByTag("CloudAccountFragment");

                // The account screen also closes the drawer and locks it closed.
                drawerLayout.closeDrawers();
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                setDrawerIndicatorEnabled(false);
            } else if (getCurrentFragment(fragmentManager) instanceof FeedbackFragment) {
                feedbackFragment = (FeedbackFragment) fragmentManager.findFragmentByTag("CloudFeedbackFragment");

                setDrawerIndicatorEnabled(false);
            } else if (isDocumentationShowing(fragmentManager)) {
                documentationFragment = (FileBrowserFragment) fragmentManager.findFragmentByTag("CloudDocumentationWebViewFragment");

                setDrawerIndicatorEnabled(false);
            } else if (getCurrentFragment(fragmentManager) instanceof PreferencesFragment) {
                prefsFragment = (PreferencesFragment) fragmentManager.findFragmentByTag("CloudPrefsFragment");

                setDrawerIndicatorEnabled(false);
            } else if (getCurrentFragment(fragmentManager) instanceof ThirdPartyInformationFragment) {
                thirdPartyFragment = (ThirdPartyInformationFragment) fragmentManager.findFragmentByTag("CloudThirdPartyInformationFragment");

                setDrawerIndicatorEnabled(false);
            }
        } else {
            /* set the "Home" menu item as the default active item */
            checkedNavIndex = 1;
        }

        // Checks the restored or default section item in the drawer's last submenu; the index is
        // checked against the submenu size so getItem stays in range.
        if (navigationView.getMenu().size() - 1 >= 0
                && navigationView.getMenu().size() - 1 < navigationView.getMenu().size()
                && checkedNavIndex < navigationView.getMenu().getItem(navigationView.getMenu().size() - 1).getSubMenu().size()) {
            final MenuItem checkedMenuItem = navigationView.getMenu().getItem(navigationView.getMenu().size() - 1).getSubMenu().getItem(checkedNavIndex);
            checkedMenuItem.setCheckable(true);
            checkedMenuItem.setChecked(true);
            this.checkedMenuItem = checkedMenuItem;
        }

        // The account is reset on every creation and filled again by fetchAccountName at the end
        // of this method.
        app.account = null;

        // Launched from a link: the flag is cleared at once so that a later recreation does not
        // handle the same link twice, Home is loaded, and the link then opens a cloud object or a
        // documentation page over it.
        if (app.openedFromLink) {
            WolframCloudApplication.instance.openedFromLink = false;

            //Setting the "Home" menu as active:
            showSection(1);

            final Uri linkData = getIntent().getData();

            // A launch flagged as coming from a link must carry link data; a missing URI throws a
            // NullPointerException here.
            Objects.requireNonNull(linkData);

            final String link = linkData.toString();

            if (link.contains("wolfram+cloudobject://")) {
                // The text after the last "/" of a cloud-object link is used as the object's UUID.
                String cloudObjectName =
                        link.substring(link.lastIndexOf("/") + 1);

                final CloudFile cloudFile = new CloudFile(
                        "Wolfram Desktop URL"
                );

                cloudFile.setDisplayName("Wolfram Desktop URL");
                cloudFile.setUuid(cloudObjectName);
                // The placeholder's display name is what prepareFileMenu checks to keep the
                // notebook menu items for desktop links.
                cloudFile.setMimeType("nb");

                openCloudFile(cloudFile);
            } else if (link.contains("wolfram+helpreference://")) {
                // The page path starts one character after the "//" marker, so a link ending in
                // "//ref/Plot" gives the reference address followed by "/ref/Plot.html".
                final String htmlPageAddress = "https://reference.wolframcloud.com/cloudplatform"
                        + link.substring(link.indexOf("//") + 1) + ".html";

                showDocumentation(htmlPageAddress);
            }
        } else if (fragmentManager.findFragmentById(R.id.cloud_content_activity_content) == null) {
            //Setting the "Home" menu as active:
            showSection(1);
        }

        // Looks up the platform's action-bar title view by resource name; when it cannot be found
        // or the application has no medium typeface, the title font is left unchanged.
        final TextView actionBarTitle = findViewById(getResources().getIdentifier("action_bar_title", "id", "android"));

        if (WolframCloudApplication.mediumTypeface != null && actionBarTitle != null) {
            actionBarTitle.setTypeface(WolframCloudApplication.mediumTypeface);
        }

        // On the first run the preference is cleared so later starts skip this step, and location
        // settings are sent now if permission is held, or after the request with code 50 is
        // answered.
        if (app.isFirstTime) {
            locationSettings = new LocationSettingsManager();
            locationSettings.app.isFirstTime = false;

            final SharedPreferences.Editor sharedPrefsEditor = PreferenceManager.getDefaultSharedPreferences(
                    this
            )
                    .edit();

            sharedPrefsEditor.putBoolean(
                    getString(R.string.is_first_time_preference_key),
                    false
            );
            sharedPrefsEditor.apply();

            if (!locationSettings.app.hasLocationPermission()) {
                ActivityCompat.requestPermissions(this, WolframCloudApplication.LOCATION_PERMISSIONS, 50);
            } else {
                locationSettings.sendSettings(true, this);
            }
        }

        // Requested last so that the drawer header views and navigation state already exist when
        // onResponsesFetched runs.
        fetchAccountName(false);
    }

    /**
     * Builds the toolbar menu for whichever fragment is on top: the listing menu with its search
     * field, the documentation menu, or the file menu for the selected file.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();

        if (contentFragment != null && isContentShowing()) {
            menuInflater.inflate(R.menu.wolframcloud_content_fragment_actions, menu);

            final WolframCloudContentRecyclerViewFragment fragment = contentFragment;

            // The search view is wired to the content fragment, which handles query text; the
            // collapse listener lets the fragment react when the search field closes.
            fragment.searchMenuItem = menu.findItem(R.id.action_search);
            fragment.searchView = (SearchView) fragment.searchMenuItem.getActionView();
            fragment.searchView.setOnQueryTextListener(fragment);
            fragment.searchView.setSubmitButtonEnabled(false);
            fragment.searchView.setIconifiedByDefault(true);
            // Marks a search as waiting for the content fragment once the menu has been built.
            fragment.searchPending = true;
            fragment.searchMenuItem.setOnActionExpandListener(new SearchCollapseListener(fragment));

            // While the fragment is restoring its state the saved query is not applied here.
            if (!fragment.restoringState) {
                fragment.applySearchQuery(fragment.searchQuery);
            }
        } else if (isDocumentationShowing(fragmentManager)) {
            // The documentation fragment adjusts the freshly inflated documentation menu itself.
            menuInflater.inflate(R.menu.wolframcloud_documentation_webview_fragment_actions, menu);

            if (documentationFragment != null) {
                documentationFragment.prepareMenu(menu);
            }
        } else if (getCurrentFragment(fragmentManager) instanceof FileBrowserFragment) {
            // A file view reuses prepareFileMenu with the file stored by onCloudFileAction.
            prepareFileMenu(fragmentManager, menuInflater, menu, selectedFile);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Routes toolbar actions: the drawer toggle takes the home button only while the drawer icon
     * is shown, the up arrow goes to navigateBack(false), and the two documentation actions open
     * the browser or return it to its start page.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        /* pass the event to the drawer toggle first */
        if (drawerToggle.isDrawerIndicatorEnabled()
                && handleSelectedDrawerItem(item)) {
            // When the toggle has handled the tap, for example by opening the drawer, nothing else
            // runs.
            return true;
        }

        final int itemId = item.getItemId();

        // Reached for the home button only when the drawer icon is off, so here it acts as a
        // toolbar up arrow rather than a back-key press.
        if (itemId == android.R.id.home) {
            // go to previous screen
            navigateBack(false);

            return true;
        }

        if (itemId == R.id.documentation) {
            showSection(10);

            return true;
        }

        // Collapses the documentation search and loads the documentation start page; with no
        // documentation fragment the action still counts as handled.
        if (itemId == R.id.action_documentation_home) {
            if (documentationFragment != null) {

                if (documentationFragment.searchMenuItem != null) {
                    documentationFragment.searchMenuItem
                            .collapseActionView();
                }

                documentationFragment.webView.loadUrl(WolframCloudFileWebViewActivity.getDocumentationUrl());
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Delegates to the toggle, which returns true only for the home item while its drawer icon is
     * enabled.
     */
    private boolean handleSelectedDrawerItem(final MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item);
    }

    /**
     * The chosen sort order is saved every time the activity pauses so that it persists in the
     * default preferences.
     */
    @Override
    public void onPause() {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

        sharedPrefsEditor.putInt(
                getString(R.string.sort_type_preference_key),
                app.sortType
        );
        sharedPrefsEditor.apply();

        super.onPause();
    }

    /**
     * The toggle's icon is synced after the saved state has been restored, so an open drawer shows
     * the right icon.
     */
    @Override
    public void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // sync the state of drawer toggle:
        drawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        );

        // Without the permission the time zone is posted alone.
        if (requestCode == 50 && locationSettings != null) {
            // Request code 50 matches the permission request made in onCreate; without the
            // permission the time zone is sent alone.
            locationSettings.sendSettings(app.hasLocationPermission(), this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the section index and folder stack under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(
                outState
        );

        /*
         *  Save the current state of the navigation bar menu item selection:
         * */
        outState.putInt(
                "com.fenvetra.android.cloud.activity.STATE_CHECKED",
                checkedNavIndex
        );

        // The stack is stored as a Serializable, so its list and CloudFilesListTitle entries must
        // be serializable.
        outState.putSerializable(
                "com.fenvetra.android.cloud.activity.STATE_CLOUD_FILES_LIST_TITLE_LIST",
                (Serializable) titleList
        );
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Back-stack changes need no handling here; navigateBack updates the titles itself.
     */
    @Override
    public void onBackStackChanged() {
    }

    /**
     * The connection-check callbacks from CloudTaskCallback need no action on this screen.
     */
    @Override
    public void onConnectionChecked(final WolframCloudConnection connection, final boolean appObjectSaveMsg) {
    }

    /**
     * Instance state is read in onCreate instead; this override does not call the superclass
     * method.
     */
    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
    }

    @Override
    public void onConnectionCheckStarted() {
    }

    /**
     * No loading indicator is shown when the account fetch starts.
     */
    @Override
    public void onFetchStarted() {
    }
}
