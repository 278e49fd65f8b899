/*
 * Hosts an opened cloud file in a FileBrowserFragment placed under a custom toolbar. It also
 * tracks the documentation or function-templates fragment that may be on top of that fragment. A
 * fresh start reads the URL, CLOUDFILE and TITLE intent extras. cloudFile is saved and restored
 * under "CLOUDFILE", and after recreation the fragments are found again by tag or as the current
 * fragment. Back and Up both go to navigateBack, which branches on the fragment now shown, and the
 * toolbar menu is built from that same fragment. Menu actions mostly act on cloudFileFragment, and
 * documentation and speech input come back through onActivityResult under request codes 5000 and
 * 2000. onPause and onResume stop and restart the shared location tracker.
 */
package com.fenvetra.android.cloud.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.keyboard.CloudKeyboardView;
import app.cloud.android.core.listener.UpButtonClickListener;
import app.location.LocationUpdater;
import app.cloud.task.FileRestoreTask;

import cloud.ui.DeleteFileDialogFragment;
import cloud.ui.DefaultFontSizeClickListener;
import cloud.ui.FavoriteConnectionCallback;
import cloud.ui.FileBrowserFragment;
import cloud.ui.FunctionTemplatesFragment;
import cloud.ui.LargerFontSizeClickListener;
import cloud.ui.SmallerFontSizeClickListener;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.data.CloudFile;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.util.ArrayList;
import java.util.Objects;

public class WolframCloudFileWebViewActivity extends AppCompatActivity {

    /**
     * Assumed non-null: onCreate throws right away if the application instance is missing.
     */
    public WolframCloudApplication app = WolframCloudApplication.instance;
    public FragmentManager fragmentManager;
    /**
     * Set on a fresh start, or on restore when the file or function templates are showing; most
     * menu actions do nothing while it is null.
     */
    public FileBrowserFragment cloudFileFragment;
    public FileBrowserFragment documentationFragment;
    public FunctionTemplatesFragment functionTemplatesFragment;
    public Toolbar toolbar;
    public TextView titleView;
    public ActionBar actionBar;
    public ActionMenuView actionMenuView;
    public ImageView upButton;
    /**
     * The file whose favorite state the menu toggles and whose menu is prepared; it comes from the
     * intent or the saved bundle.
     */
    public CloudFile cloudFile;

    public final boolean isCloudFileWebView() {
        // Throws NullPointerException if the current fragment has no tag; the cloud file fragment
        // is added with the tag compared here.
        String tag = WolframCloudContentActivity.getCurrentFragment(fragmentManager).getTag();
        Objects.requireNonNull(tag);
        return tag.equals("CloudFileWebViewFragment");
    }

    public final boolean isFunctionTemplates() {
        return WolframCloudContentActivity.getCurrentFragment(fragmentManager) instanceof FunctionTemplatesFragment;
    }

    public static boolean tryCloseFragment(FileBrowserFragment fragment, boolean closeChildren) {
        if (closeChildren) {
            // Passing null drops every pending callback and message of the fragment's handler, so
            // no queued work runs after the close.
            fragment.handler.removeCallbacksAndMessages(null);
            fragment.dismissBottomSheet();
        }
        // hideMenus runs only when hideOverlays returns false, so a single call closes at most one
        // of the two layers and returns true when one of them reports it closed something.
        return fragment.hideOverlays() || fragment.hideMenus();
    }

    /**
     * Checks run in order: documentation, then cloud file, then function templates. backKeyPressed
     * false skips overlay closing and the fragment's own back handling.
     */
    public final void navigateBack(boolean backKeyPressed) {
        if (WolframCloudContentActivity.isDocumentationShowing(fragmentManager)) {
            boolean closed = WolframCloudContentActivity.handleBackNavigation(backKeyPressed, getDocumentationUrl(), fragmentManager, documentationFragment);
            if (closed) {
                // Clearing the title only when the documentation reports itself closed keeps the
                // title while the user is still moving back inside its pages.
                titleView.setText(null);
            }
        } else if (isCloudFileWebView()) {
            if (cloudFileFragment != null) {
                // With backKeyPressed true, each step stops as soon as one consumes the back press.
                if (!backKeyPressed || !tryCloseFragment(cloudFileFragment, true)) {
                    FileBrowserFragment fragment = cloudFileFragment;
                    if (!backKeyPressed || !fragment.handleBackPress()) {
                        AppCompatActivity hostActivity = fragment.hostActivity;
                        // A file still titled with the "unnamed" string is treated as one being
                        // named, so back leaves rename mode or exits instead of going through the
                        // notebook checks.
                        if (fragment.cloudFile != null && hostActivity instanceof WolframCloudFileWebViewActivity
                                && ((WolframCloudFileWebViewActivity) hostActivity).getTitleText().toString()
                                .equals(fragment.app.getString(R.string.unnamed))) {
                            ProgressBar progressBar = fragment.progressBar;
                            // By Java precedence this reads (progressBar present and GONE) or
                            // (status text equals "loading"); either case only leaves rename mode,
                            // and otherwise the file is exited.
                            if (progressBar != null && progressBar.getVisibility() == View.GONE
                                    || fragment.statusTextView.getText().equals(fragment.app.getString(R.string.loading))) {
                                fragment.setRenameMode(false);
                            } else {
                                fragment.exitFile(hostActivity);
                            }
                        } else if (fragment.app.isNetworkConnected() && fragment.isNotebook()
                                && !fragment.isExternalUrl(fragment.webView.getUrl())
                                && fragment.selection.initialSelectionRequested && !fragment.webView.canGoBack()) {
                            // Ask the notebook for its scroll position so its state can be stored
                            String script = "javascript:var messageData = { 'api': 'notebook', 'version': 1, 'rid': '"
                                    + "GET_SCROLL_POSITION_STORE_NOTEBOOK_STATE"
                                    + "', 'command': 'getScrollPosition'};window.postMessage(messageData, '*');";
                            // The back press only posts the message here and does not exit the
                            // file. This applies only online, for a notebook on an internal URL,
                            // with its initial selection restored and no web history.
                            fragment.webView.loadUrl(script);
                        } else {
                            // Reached when the notebook case does not apply, for example while
                            // offline or when the web view can still go back.
                            fragment.exitFile(hostActivity);
                        }
                    }
                }
            }
        } else if (isFunctionTemplates()) {
            // For function templates, back pops that fragment and restores the file title, also
            // dismissing the file's bottom sheet.
            refreshTitle(true);
        }
    }

    /**
     * Picks the documentation link by a substring match on the configured cloud server. The devel
     * host is checked before the test host, and any other server gets the default link; for
     * example, a server string containing the test host returns the test documentation link.
     */
    public static String getDocumentationUrl() {
        WolframCloudApplication app = WolframCloudApplication.instance;
        if (app.cloudServer.contains("www.devel.wolframcloud.com")) {
            return app.getString(R.string.documentation_devel_link_wolfram_cloud);
        }
        if (app.cloudServer.contains("www.test.wolframcloud.com")) {
            return app.getString(R.string.documentation_test_link_wolfram_cloud);
        }
        return app.getString(R.string.documentation_link_wolfram_cloud);
    }

    public CharSequence getTitleText() {
        return titleView.getText();
    }

    public final void refreshTitle(boolean dismissBottomSheet) {
        // The pop runs synchronously, so the current fragment read next is already the one below
        // the popped entry.
        fragmentManager.popBackStackImmediate();
        if (cloudFileFragment == null && WolframCloudContentActivity.getCurrentFragment(fragmentManager) instanceof FileBrowserFragment) {
            cloudFileFragment = (FileBrowserFragment) WolframCloudContentActivity.getCurrentFragment(fragmentManager);
        }
        // The file title is written to whichever activity hosts the fragment: this activity's
        // toolbar title view, or the content activity's title and its currentTitle field.
        if (cloudFileFragment.hostActivity instanceof WolframCloudFileWebViewActivity) {
            ((WolframCloudFileWebViewActivity) cloudFileFragment.hostActivity).titleView.setText(cloudFileFragment.fileTitle);
        } else if (cloudFileFragment.hostActivity instanceof WolframCloudContentActivity) {
            ((WolframCloudContentActivity) cloudFileFragment.hostActivity).setTitle(cloudFileFragment.fileTitle);
            ((WolframCloudContentActivity) cloudFileFragment.hostActivity).currentTitle = cloudFileFragment.fileTitle;
        }
        if (dismissBottomSheet) {
            cloudFileFragment.dismissBottomSheet();
        }
    }

    public void openDocumentation(String documentationUrl) {
        // While offline nothing is launched, and an error dialog is shown instead.
        if (app.isNetworkConnected()) {
            // Overlays are closed before leaving, except the insertion raft of an empty notebook.
            if (isCloudFileWebView() && !cloudFileFragment.selection.selectionPending) {
                tryCloseFragment(cloudFileFragment, true);
            }
            Intent intent = new Intent(WolframCloudFileWebViewActivity.this, WolframCloudDocumentationActivity.class);
            intent.putExtra("com.fenvetra.android.cloud.activity.DOCUMENTATION URL", documentationUrl);
            // Request code 5000 is what onActivityResult matches to refresh a pending selection on
            // return.
            startActivityForResult(intent, 5000);
        } else {
            WolframCloudContentActivity.showErrorDialog(fragmentManager, true);
        }
    }

    public void startSpeechRecognition() {
        Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Request code 2000 routes the recognizer's result back to onActivityResult.
        startActivityForResult(speechIntent, 2000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2000) {
            if (resultCode == RESULT_OK) {
                // This throws if a successful result carries no results list; only the first entry
                // is inserted into the file's web view, and an empty list inserts nothing.
                ArrayList<String> recognition = Objects.requireNonNull(data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
                if (recognition.size() > 0) {
                    CloudKeyboardView.insertText(recognition.get(0), cloudFileFragment.webView, this);
                }
            }
        } else if (requestCode == 5000) {
            // Returning from documentation to an empty notebook, whose insertion raft stayed
            // open, asks the page for its selection again.
            if (cloudFileFragment != null && cloudFileFragment.selection != null && cloudFileFragment.selection.selectionPending) {
                cloudFileFragment.refreshContent();
            }
        }
    }

    @Override
    public void onBackPressed() {
        navigateBack(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Objects.requireNonNull(app);
        // The same constant is passed as both value and mask, so only that one window flag
        // changes.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        setContentView(R.layout.cloud_file_web_view_activity);
        toolbar = findViewById(R.id.cloud_webview_activity_toolbar);
        setSupportActionBar(toolbar);

        titleView = toolbar.findViewById(R.id.cloud_web_view_activity_toolbar_title);
        actionMenuView = toolbar.findViewById(R.id.cloud_web_view_activity_toolbar_action_menu_view);
        // Items of the toolbar's own menu view go through onOptionsItemSelected, so they share
        // handling with the standard options menu.
        actionMenuView.setOnMenuItemClickListener(this::onOptionsItemSelected);

        upButton = toolbar.findViewById(R.id.cloud_web_view_activity_toolbar_up_button);
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 56 dp converted to pixels and truncated, for example 112 px at density 2.0 or 84 px at
        // density 1.5.
        int heightInPixels = (int) (56 * metrics.density);
        upButton.setMinimumHeight(heightInPixels);
        // The custom up button replaces the action bar's own title and Up display, which are left
        // off below.
        upButton.setOnClickListener(new UpButtonClickListener(this));

        actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayShowCustomEnabled(true);
        // The title is shown by titleView in the toolbar, not by the action bar.
        actionBar.setDisplayShowTitleEnabled(false);

        if (!app.isTabletDevice()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        fragmentManager = getSupportFragmentManager();

        if (savedInstanceState == null) { // Create fragment if fresh state (otherwise already exists)
            if (fragmentManager.findFragmentById(R.id.cloud_web_view_activity_content) == null) {
                cloudFileFragment = new FileBrowserFragment();
                // Any of these extras may be absent; with no TITLE the title view is left
                // unchanged.
                String url = getIntent().getStringExtra("URL");
                cloudFile = (CloudFile) getIntent().getSerializableExtra("CLOUDFILE");
                String title = getIntent().getStringExtra("TITLE");
                cloudFileFragment.initialize(url, cloudFile);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.cloud_web_view_activity_content, cloudFileFragment, "CloudFileWebViewFragment");
                // The tag added here is what isCloudFileWebView compares against and what the
                // restore branch looks up.
                fragmentTransaction.addToBackStack("CloudFileWebViewFragment");
                fragmentTransaction.commit();
                if (title != null) {
                    titleView.setText(title);
                }
            }
        } else { // Restore from saved state
            // The key matches the one written in onSaveInstanceState.
            cloudFile = (CloudFile) savedInstanceState.getSerializable("CLOUDFILE");
            if (isCloudFileWebView()) {
                cloudFileFragment = (FileBrowserFragment) fragmentManager.findFragmentByTag("CloudFileWebViewFragment");
            } else if (WolframCloudContentActivity.isDocumentationShowing(fragmentManager)) {
                documentationFragment = (FileBrowserFragment) fragmentManager.findFragmentByTag("CloudDocumentationWebViewFragment");
            } else if (isFunctionTemplates()) {
                // With function templates on top, the file fragment beneath is recovered too, so
                // menu actions and refreshTitle still reach it.
                functionTemplatesFragment = (FunctionTemplatesFragment) WolframCloudContentActivity.getCurrentFragment(fragmentManager);
                cloudFileFragment = (FileBrowserFragment) fragmentManager.findFragmentByTag("CloudFileWebViewFragment");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Items are inflated into the toolbar's ActionMenuView menu rather than the menu passed
        // in, so they appear in the custom toolbar.
        if (WolframCloudContentActivity.isDocumentationShowing(fragmentManager)) {
            menuInflater.inflate(R.menu.wolframcloud_content_fragment_actions, actionMenuView.getMenu());
            documentationFragment.prepareMenu(actionMenuView.getMenu());
        } else if (isCloudFileWebView()) {
            Menu menuActions = actionMenuView.getMenu();
            WolframCloudContentActivity.prepareFileMenu(fragmentManager, getMenuInflater(), menuActions, cloudFile);
            // In this branch the toolbar's menu replaces the parameter before the super call.
            menu = menuActions;
        } else if (isFunctionTemplates()) {
            menuInflater.inflate(R.menu.wolframcloud_function_templates_fragment_actions, actionMenuView.getMenu());
            boolean documentationItemShown = false;
            Menu menuActions = actionMenuView.getMenu();
            // Only the first item with the documentation id stays visible and every other item is
            // hidden; for example, items A, documentation, B end up hidden, shown, hidden.
            for (int i = 0; i < menuActions.size(); i++) {
                if (!documentationItemShown && (menuActions.getItem(i).getItemId() == R.id.wolframcloud_function_templates_fragment_actions_documentation)) {
                    menuActions.getItem(i).setVisible(true);
                    documentationItemShown = true;
                } else {
                    menuActions.getItem(i).setVisible(false);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Up passes false, so navigateBack skips closing overlays and the fragment's own back
            // handling.
            navigateBack(false);
            return true;
        } else if (itemId == R.id.refresh) {
            if (cloudFileFragment != null) {
                cloudFileFragment.reload();
            }
            return true;
        } else if (itemId == R.id.evaluate_all) {
            if (cloudFileFragment != null) {
                cloudFileFragment.webView.loadUrl("javascript: documentInterface.evaluateAll();");
            }
            return true;
        } else if (itemId == R.id.documentation) {
            openDocumentation(getDocumentationUrl());
            return true;
        } else if (itemId == R.id.wolframcloud_function_templates_fragment_actions_documentation) {
            if (cloudFileFragment != null) {
                // With function templates showing, the toolbar title is the search term passed to
                // the documentation search.
                cloudFileFragment.searchDocumentation(getTitleText().toString(), true);
            }
            return true;
        } else if (itemId == R.id.font_size) {
            // The sheet is built only when the font size view is not already in the bottom sheet
            // layout, so repeated taps do not stack a second one.
            if (cloudFileFragment != null && cloudFileFragment.bottomSheetLayout.findViewById(R.id.font_size_bottom_sheet_view) == null) {
                cloudFileFragment.isShowFontSizeBottomSheetSelected = true;
                cloudFileFragment.hideOverlays();
                cloudFileFragment.dismissBottomSheet();
                cloudFileFragment.bottomSheetLayout.setInterceptContentTouch(true);
                // Inflated with attachToRoot false, so showWithSheetView is what adds the sheet to
                // the layout.
                RelativeLayout fontSizeSheet = (RelativeLayout) cloudFileFragment.requireActivity().getLayoutInflater().inflate(R.layout.font_size_bottom_sheet_view, cloudFileFragment.bottomSheetLayout, false);
                cloudFileFragment.bottomSheetLayout.showWithSheetView(fontSizeSheet, cloudFileFragment.bottomSheetCallback);
                View smallerFontSizeRow = fontSizeSheet.findViewById(R.id.smaller_fontsize_layout);
                View defaultFontSizeRow = fontSizeSheet.findViewById(R.id.default_fontsize_layout);
                View largerFontSizeRow = fontSizeSheet.findViewById(R.id.larger_fontsize_layout);
                // The smaller, default and larger rows get the smaller, default and larger
                // font size listeners respectively.
                smallerFontSizeRow.setOnClickListener(new SmallerFontSizeClickListener(cloudFileFragment));
                defaultFontSizeRow.setOnClickListener(new DefaultFontSizeClickListener(cloudFileFragment));
                largerFontSizeRow.setOnClickListener(new LargerFontSizeClickListener(cloudFileFragment));
            }
            return true;
        } else if (itemId == R.id.delete || itemId == R.id.permanently_delete) {
            if (cloudFileFragment != null) {
                String cloudFileName = cloudFileFragment.cloudFile.getTitle();
                DeleteFileDialogFragment dialogFragment = new DeleteFileDialogFragment();
                Bundle arguments = new Bundle();
                arguments.putString("cloud_file_name", cloudFileName);
                arguments.putSerializable("cloud_file", cloudFileFragment.cloudFile);
                dialogFragment.setArguments(arguments);
                dialogFragment.setTargetFragment(cloudFileFragment, 110);
                dialogFragment.cloudFile = cloudFileFragment.cloudFile;
                FragmentManager fragmentManager = cloudFileFragment.hostActivity.getSupportFragmentManager();
                dialogFragment.show(Objects.requireNonNull(fragmentManager), "CloudDeleteDialogFragment");
            }
            return true;
        } else if (itemId == R.id.rename) {
            if (cloudFileFragment != null) {
                cloudFileFragment.hideOverlays();
                cloudFileFragment.setRenameMode(true);
            }
            return true;
        } else if (itemId == R.id.favorite) { // Toggle the file's favorite state on the server
            if (cloudFileFragment != null) {
                // The path is appended directly, so the base URL must end with a slash.
                // The menu shows the activity's file, so that one file is read and toggled.
                String url = cloudFileFragment.app.getBaseUrl() + "app/files/" + cloudFile.getUuid() + "/favorite";
                Request request;
                // A file that is already a favorite sends DELETE and any other file sends PUT,
                // both with an empty body.
                if (cloudFile.isFavorite()) {
                    Request.Builder deleteFavoriteBuilder = new Request.Builder();
                    deleteFavoriteBuilder.url(url);
                    deleteFavoriteBuilder.method("DELETE", okhttp3.internal.Util.EMPTY_REQUEST);
                    request = deleteFavoriteBuilder.build();
                } else {
                    Request.Builder putFavoriteBuilder = new Request.Builder();
                    putFavoriteBuilder.url(url);
                    RequestBody emptyBody = RequestBody.create(new byte[]{}, null);
                    putFavoriteBuilder.method("PUT", emptyBody);
                    request = putFavoriteBuilder.build();
                }
                Call call = cloudFileFragment.app.httpClient.newCall(request);
                FavoriteConnectionCallback callback = new FavoriteConnectionCallback(cloudFileFragment);
                // The request runs asynchronously, and FavoriteConnectionCallback receives the
                // outcome with the file fragment.
                call.enqueue(callback);
            }
            return true;
        } else if (itemId == R.id.restore) {
            if (cloudFileFragment != null) {
                // The restore task gets both the fragment's file and the fragment itself.
                new FileRestoreTask(cloudFileFragment.cloudFile, cloudFileFragment).execute();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocationUpdater locationTracker = app.locationTracker;
        // Updates are switched off only when the tracker's state is 0, the same condition under
        // which onResume switches them back on.
        locationTracker.paused = true;
        if (locationTracker.state == 0) {
            locationTracker.setUpdates(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 51 is camera and 52 is storage. grantResults is not consulted: the state is read again
        // for the first permission of each list. The fragment remembers which of the two it asked
        // for.
        switch (requestCode) {
            case 51: {
                boolean cameraGranted = ContextCompat.checkSelfPermission(Objects.requireNonNull(app), WolframCloudApplication.CAMERA_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED;
                if (cameraGranted && cloudFileFragment != null) {
                    cloudFileFragment.onPermissionGranted();
                }
                break;
            }
            case 52: {
                boolean storageGranted = ContextCompat.checkSelfPermission(Objects.requireNonNull(app), WolframCloudApplication.STORAGE_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED;
                if (storageGranted && cloudFileFragment != null) {
                    cloudFileFragment.onPermissionGranted();
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LocationUpdater locationTracker = app.locationTracker;
        // Clearing paused mirrors onPause, so the tracker's paused flag follows the activity's
        // visible state.
        locationTracker.paused = false;
        if (locationTracker.state == 0) {
            locationTracker.setUpdates(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // cloudFile must be serializable to go into the bundle; onCreate reads it back under the
        // same key.
        outState.putSerializable("CLOUDFILE", cloudFile);
    }
}
