/*
 * Shows the preferences inflated from R.xml.preferences on the app background colour. Each time
 * the pane resumes, it registers itself as change listener on the show-hidden-files checkbox, and
 * it accepts every change.
 */
package cloud.ui;

import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.view.CustomCheckBoxPreference;

/**
 * The preferences pane is a fragment showing user preferences in the app.
 */
public class PreferencesFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener {
    /**
     * Read from the static application instance at construction and used to resolve the checkbox's
     * key string.
     */
    public WolframCloudApplication app;

    public PreferencesFragment() {
        this.app = WolframCloudApplication.instance;
    }

    @Override
    public void onResume() {
        super.onResume();
        // findPreference returns null when no preference has this key. A preference of another
        // type makes the cast throw ClassCastException.
        final Preference preference = (CustomCheckBoxPreference)this.findPreference(this.app.getString(R.string.show_hidden_files_checkbox_preference_key));
        if (preference != null) {
            // Registered again on every resume; setting the same listener again simply replaces
            // the previous one.
            preference.setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Runs after super has created the list view, so requireView returns it and its background
        // can be set.
        this.requireView().setBackgroundResource(R.color.app_backgroundColor);
    }

    /**
     * Inflates R.xml.preferences into the root screen.
     */
    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
    }

    /**
     * Accepts every change, so the checkbox stores its new value.
     */
    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        return true;
    }
}
