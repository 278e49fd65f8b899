package com.fenvetra.android.cloud.chromeCustomTabs;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

import java.util.List;

/**
 * Holds one activity's binding to the Custom Tabs service. The client, session and connection are
 * all null while unbound.
 */
public class ChromeCustomTabsActivityHelper {

    private CustomTabsClient mCustomTabsClient;
    private CustomTabsSession mCustomTabsSession;
    private CustomTabsServiceConnection mCustomTabsServiceConnection;
    private ConnectionCallback mConnectionCallback;

    public interface ConnectionCallback {
    }

    /**
     * Opens the URL on a Custom Tab if possible.
     *
     * @param activity         The host activity.
     * @param customTabsIntent a CustomTabsIntent to be used if Custom Tabs is available.
     * @param uri              the Uri to be opened.
     */

    //opens custom tab instead of opening in chrome
    //returns if the custom tab was set or not(Needed to switch to webview if the device does not support custom tabs)
    public static boolean openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri) {
        // This is static and needs no binding, only a browser that supports Custom Tabs.
        String packageName = CustomTabsHelper.getPackageNameToUse(activity);

        //If we cant find a package name, it means theres no browser that supports Chrome Custom Tabs installed.
        if (packageName == null) {
            // false tells the caller to fall back to a WebView.
            return false;
        } else {
            // Pinning the package makes the intent open in the browser found above, not in
            // whatever browser the system picks.
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
            return true;
        }
    }

    /**
     * Unbinds the Activity from the Custom Tabs Service.
     */
    public void unbindCustomTabsService(Activity activity) {
        // Does nothing if the activity was never bound or is already unbound, so repeated calls
        // are harmless.
        if (mCustomTabsServiceConnection == null) return;
        activity.unbindService(mCustomTabsServiceConnection);
        mCustomTabsClient = null;
        mCustomTabsSession = null;
        mCustomTabsServiceConnection = null;
    }

    /**
     * @return a CustomTabsSession.
     */
    public CustomTabsSession getSession() {
        // A session depends on a live client. After unbinding, the cached session is dropped and
        // null is returned. Otherwise a session is created once and reused.
        if (mCustomTabsClient == null) {
            mCustomTabsSession = null;
        } else if (mCustomTabsSession == null) {
            // The null callback means no navigation events are received from this session.
            mCustomTabsSession = mCustomTabsClient.newSession(null);
        }
        return mCustomTabsSession;
    }

    /**
     * Stores a connection callback.
     *
     * @param connectionCallback
     */
    public void setConnectionCallback(ConnectionCallback connectionCallback) {
        this.mConnectionCallback = connectionCallback;
    }

    /**
     * Binds the Activity to the Custom Tabs Service.
     *
     * @param activity the activity to be binded to the service.
     */
    public void bindCustomTabsService(Activity activity) {
        // A connected client means the activity is already bound, so no second binding is made.
        if (mCustomTabsClient != null) return;

        String packageName = CustomTabsHelper.getPackageNameToUse(activity);
        // No supporting browser is installed, so nothing is bound and the client stays null.
        if (packageName == null) return;

        mCustomTabsServiceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                mCustomTabsClient = customTabsClient;
                // The client is only set once the service connects, so getSession and mayLaunchUrl
                // see null until then. warmup asks the browser to start in advance.
                mCustomTabsClient.warmup(0L);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        CustomTabsClient.bindCustomTabsService(activity, packageName, mCustomTabsServiceConnection);
    }

    /**
     * @see {@link CustomTabsSession#mayLaunchUrl(Uri, Bundle, List)} .
     */
    public boolean mayLaunchUrl(Uri uri, Bundle extras, List<Bundle> otherLikelyBundles) {
        // Returns false until the service has connected.
        if (mCustomTabsClient == null) return false;

        CustomTabsSession session = getSession();
        return session != null && session.mayLaunchUrl(uri, extras, otherLikelyBundles);
    }
}
