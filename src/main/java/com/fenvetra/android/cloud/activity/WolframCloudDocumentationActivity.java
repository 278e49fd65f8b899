/*
 * Shows a documentation page in a FileBrowserFragment that fills the window. On a fresh start it
 * builds the fragment from the URL in the "DOCUMENTATION URL" intent extra and commits it to
 * android.R.id.content with a fixed tag. After recreation it finds that fragment again by the same
 * tag. Back and Up both go through tryFinish, which leaves the decision to
 * WolframCloudContentActivity.handleBackNavigation. The home menu item reloads the default
 * documentation URL in the same web view. The static decrypt helper XORs parsed bytes with a key
 * that is derived once and cached on the application object.
 */
package com.fenvetra.android.cloud.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cloud.ui.FileBrowserFragment;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.data.CloudFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Activity that shows the online documentation.
 */
public class WolframCloudDocumentationActivity extends AppCompatActivity {

    public FragmentManager fragmentManager;
    public FileBrowserFragment webViewFragment;
    /**
     * Read from the static application instance when the activity object is built; onCreate reads
     * it again if it is still null, and while it stays null the portrait lock is skipped.
     */
    public WolframCloudApplication app = WolframCloudApplication.instance;
    /**
     * Set only from the intent extra, so without that extra the fragment is initialized with null.
     */
    public String documentationUrl;

    /**
     * Finishes only when handleBackNavigation reports the documentation closed. With no fragment
     * attached, back and Up do nothing.
     */
    public final void tryFinish(boolean backKeyPressed) {
        if (webViewFragment != null) {
            boolean closed = WolframCloudContentActivity.handleBackNavigation(backKeyPressed,
                webViewFragment.getCurrentUrl(), fragmentManager, webViewFragment);
            if (closed) {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back passes true, while the Up button passes false.
        tryFinish(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (app == null) {
            app = WolframCloudApplication.instance;
        }

        // Phones are locked to portrait, while tablets keep free rotation.
        if (app != null && !app.isTabletDevice()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        fragmentManager = getSupportFragmentManager();

        if (savedInstanceState == null) { // Create fragment if fresh state (otherwise already exists)
            // A fragment already in the content container is reused rather than added a second
            // time.
            if (fragmentManager.findFragmentById(android.R.id.content) == null) {
                setTitle(getString(R.string.documentation_center));
                webViewFragment = new FileBrowserFragment();
                CloudFile cloudFile = new CloudFile(getString(R.string.documentation_center));
                // The "documentation" MIME type marks this CloudFile as the documentation page for
                // the fragment, instead of a real cloud file.
                cloudFile.setMimeType("documentation");
                if (getIntent() != null && getIntent().getStringExtra("com.fenvetra.android.cloud.activity.DOCUMENTATION URL") != null) {
                    documentationUrl = getIntent().getStringExtra("com.fenvetra.android.cloud.activity.DOCUMENTATION URL");
                }
                webViewFragment.initialize(documentationUrl, cloudFile);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(android.R.id.content, webViewFragment,
                    "CloudDocumentationWebViewFragment");
                // The tag passed to add and the back-stack name are the same string, and the
                // restore branch below looks the fragment up by that tag.
                fragmentTransaction.addToBackStack("CloudDocumentationWebViewFragment");
                fragmentTransaction.commit();

                ActionBar actionBar = getSupportActionBar();
                // This throws if the theme supplies no action bar; the Up arrow is what sends
                // android.R.id.home to onOptionsItemSelected.
                Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
            }
        } else {
            // If documentation is not the current fragment, webViewFragment stays null, and
            // tryFinish then ignores back and Up.
            if (WolframCloudContentActivity.isDocumentationShowing(fragmentManager)) {
                webViewFragment = (FileBrowserFragment)
                    fragmentManager.findFragmentByTag("CloudDocumentationWebViewFragment");
                ActionBar actionBar = getSupportActionBar();
                Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.wolframcloud_documentation_webview_fragment_actions, menu);
        webViewFragment.prepareMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up passes false, unlike onBackPressed.
        if (itemId == android.R.id.home) {
            tryFinish(false);
            return true;
        } else if (itemId == R.id.action_documentation_home) {
            if (webViewFragment != null) {
                // The search action view is collapsed first, so the search field does not stay
                // open over the reloaded home page.
                if (webViewFragment.searchMenuItem != null) {
                    webViewFragment.searchMenuItem.collapseActionView();
                }
                // Loads the URL chosen for the current cloud server rather than the intent's URL,
                // so the home page can differ from the page the activity opened with.
                webViewFragment.webView.loadUrl(WolframCloudFileWebViewActivity.getDocumentationUrl());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Decodes the given string with a key derived from a key file in the app's assets. */
    public static String decrypt(String base64String) {
        WolframCloudApplication app = WolframCloudApplication.instance;
        // On the first call the key file named by a string resource is read from assets, passed
        // through md5Hex, and its bytes are cached in app.signatureBytes. Later calls reuse that
        // cache, and the parsed bytes are XORed with it and read back as UTF-8.
        byte[] data = app.parseBytes(base64String);
        if (app.signatureBytes == null) {
            String keyFile = app.getString(R.string.close_dont_change);
            byte[] key = new byte[0];
            try {
                InputStream stream = app.getAssets().open(keyFile);
                key = new byte[stream.available()];
                stream.read(key);
            } catch (IOException e) {
                e.printStackTrace();
            }
            String signature = app.md5Hex(key);
            app.signatureBytes = signature.getBytes();
        }
        byte[] decrypted = app.xorBytes(data, app.signatureBytes);
        return new String(decrypted, StandardCharsets.UTF_8);
    }
}
