package cloud.ui;

import android.view.View;

import b.o.b.a_2;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

public final class SettingsClickListener implements View.OnClickListener {
    public final b.b.c.m activity;

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        b.b.c.m host = this.activity;
        int i = AccountFragment.DEFAULT_ARG;
        // A null host means nothing is shown. Any other host must be a
        // WolframCloudContentActivity, or the cast throws.
        if (host != null) {
            WolframCloudContentActivity wolframCloudContentActivity = (WolframCloudContentActivity) host;
            // The preferences fragment is created once and then reused on later clicks.
            if (wolframCloudContentActivity.prefsFragment == null) {
                wolframCloudContentActivity.prefsFragment = new PreferencesFragment();
            }
            // Does nothing when preferences are already the current fragment, so repeated taps
            // don't stack duplicates.
            if (!(WolframCloudContentActivity.getCurrentFragment(wolframCloudContentActivity.fragmentManager) instanceof PreferencesFragment)) {
                String string = wolframCloudContentActivity.getString(R.string.settings);
                wolframCloudContentActivity.setTitle(string);
                // currentTitle is kept in step with the title that was just set.
                wolframCloudContentActivity.currentTitle = string;
                b.o.b.e0 fragmentManager = wolframCloudContentActivity.fragmentManager;
                a_2 transaction = new a_2(fragmentManager);
                transaction.f = 4097;
                transaction.i(R.id.cloud_content_activity_content, wolframCloudContentActivity.prefsFragment, "CloudPrefsFragment", 1);
                transaction.d("CloudPrefsFragment");
                transaction.f();
            }
        }
    }

    public SettingsClickListener(b.b.c.m host) {
        this.activity = host;
    }
}
