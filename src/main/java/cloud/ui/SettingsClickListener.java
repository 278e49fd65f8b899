/*
 * Opens the settings screen in the content activity on click. The preferences fragment is created
 * on first use and kept on the activity. When the current fragment is not already a preferences
 * fragment, the handler sets the settings title, stores it in currentTitle and adds the fragment
 * over the content container. The back-stack transaction lets Back close it again.
 */
package cloud.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

public final class SettingsClickListener implements View.OnClickListener {
    /**
     * Clicks do nothing while this is null; a non-null host must be a WolframCloudContentActivity
     * or the cast throws.
     */
    public final AppCompatActivity activity;

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        AppCompatActivity host = this.activity;
        if (host != null) {
            WolframCloudContentActivity wolframCloudContentActivity = (WolframCloudContentActivity) host;
            if (wolframCloudContentActivity.prefsFragment == null) {
                wolframCloudContentActivity.prefsFragment = new PreferencesFragment();
            }
            // The type check on the current fragment keeps repeated clicks from adding the
            // settings fragment again while it is on top.
            if (!(WolframCloudContentActivity.getCurrentFragment(wolframCloudContentActivity.fragmentManager) instanceof PreferencesFragment)) {
                String string = wolframCloudContentActivity.getString(R.string.settings);
                wolframCloudContentActivity.setTitle(string);
                wolframCloudContentActivity.currentTitle = string;
                FragmentManager fragmentManager = wolframCloudContentActivity.fragmentManager;
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.add(R.id.cloud_content_activity_content, wolframCloudContentActivity.prefsFragment, "CloudPrefsFragment");
                transaction.addToBackStack("CloudPrefsFragment");
                transaction.commit();
            }
        }
    }

    public SettingsClickListener(AppCompatActivity host) {
        this.activity = host;
    }
}
