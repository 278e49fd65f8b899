package cloud.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.view.CustomCheckBoxPreference;

/**
 * The preferences pane is a fragment showing user preferences in the app.
 */
public class PreferencesFragment extends b.t.f_2
        implements Preference.d_2 {
    public WolframCloudApplication app;

    public PreferencesFragment() {
        this.app = WolframCloudApplication.instance;
    }

    @Override
    public void C0() {
        this.G = true;
        // The cast throws if the key resolves to a preference that is not a
        // CustomCheckBoxPreference.
        final Preference findPreference = (CustomCheckBoxPreference)this.t(this.app.getString(R.string.show_hidden_files_checkbox_preference_key));
        if (findPreference != null) {
            findPreference.g = (Preference.d_2)this;
        }
    }

    @Override
    public void G0(final View view, final Bundle bundle) {
        super.G0(view, bundle);
        this.Q0().setBackgroundResource(R.color.app_backgroundColor);
    }

    /**
     * Inflates R.xml.preferences into the current root screen. The parser is closed even when
     * inflation throws.
     */
    @Override
    public void c1(final Bundle bundle, final String s) {
        final b.t.j preferenceManager = this.Y;
        // Y is null until the parent's creation step has run, so calling earlier fails at once.
        if (preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final Context context = this.E();
        final PreferenceScreen rootScreen = this.Y.g;
        // The e flag stays true only across inflation and the editor apply, then it is reset.
        preferenceManager.e = true;
        final b.t.i inflater = new b.t.i(context, preferenceManager);
        final XmlResourceParser xml = context.getResources().getXml(R.xml.preferences);
        final Preference inflated;
        try {
            inflated = inflater.c(xml, rootScreen);
        }
        finally {
            xml.close();
        }
        final PreferenceScreen preferenceScreen = (PreferenceScreen)inflated;
        preferenceScreen.p(preferenceManager);
        final SharedPreferences.Editor editor = preferenceManager.d;
        if (editor != null) {
            editor.apply();
        }
        boolean changed = false;
        preferenceManager.e = false;
        final b.t.j currentManager = this.Y;
        final PreferenceGroup currentScreen = currentManager.g;
        // Only a different screen replaces the current one, after t() is called on the old one. A
        // change sets a0 and posts message 1 only if b0 is set and none is already queued.
        if (preferenceScreen != currentScreen) {
            if (currentScreen != null) {
                currentScreen.t();
            }
            currentManager.g = preferenceScreen;
            changed = true;
        }
        if (changed) {
            this.a0 = true;
            if (this.b0 && !this.d0.hasMessages(1)) {
                this.d0.obtainMessage(1).sendToTarget();
            }
        }
    }
}
