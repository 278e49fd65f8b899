/*
 * Handles a tap on the navigation drawer's header. It reuses the activity's AccountFragment or
 * creates one, then closes and locks the drawer and turns off the drawer indicator. Only when the
 * account screen is not already up does it set the activity title to the account string and add
 * the fragment over the content container on the back stack.
 */
package app.cloud.listener;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import cloud.ui.AccountFragment;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

/**
 * The drawer header opens the account screen on top of the list (closed by Back).
 */
public final class DrawerHeaderClickListener implements View.OnClickListener {
    public final WolframCloudContentActivity activity;

    public DrawerHeaderClickListener(final WolframCloudContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        // The fragment is created once and then reused on later taps.
        if (activity.accountFragment == null) {
            activity.accountFragment = new AccountFragment();
        }

        // the drawer stays closed and locked while the account screen shows
        activity.drawerLayout.closeDrawers();
        activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        activity.setDrawerIndicatorEnabled(false);

        // Repeated taps don't add a second copy, but the lock and indicator changes above still
        // run each time.
        if (!activity.isAccountScreenShowing()) {
            final String accountTitle = activity.getString(R.string.account);
            activity.setTitle(accountTitle);
            activity.currentTitle = accountTitle;

            final FragmentTransaction transaction = activity.fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // The fragment is added rather than swapped in, and the back-stack entry uses the same
            // name as its tag.
            transaction.add(R.id.cloud_content_activity_content, activity.accountFragment, "CloudAccountFragment");
            transaction.addToBackStack("CloudAccountFragment");
            transaction.commit();
        }
    }
}
