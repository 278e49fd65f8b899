/*
 * Opens the about screen in the content activity when a view is clicked. The about fragment is
 * created once, stored on the activity and reused. Only when it is not already showing does the
 * handler set the title, record it in the activity's currentTitle field and add the fragment over
 * the content container. That add happens in a back-stack transaction, so Back removes it again.
 */
package cloud.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

public final class AboutClickListener implements View.OnClickListener {
    /**
     * May be null, in which case clicks do nothing; any other value must be a
     * WolframCloudContentActivity or the cast in onClick throws.
     */
    public final AppCompatActivity activity;

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        AppCompatActivity host = this.activity;
        if (host != null) {
            WolframCloudContentActivity wolframCloudContentActivity = (WolframCloudContentActivity) host;
            if (wolframCloudContentActivity.aboutFragment == null) {
                wolframCloudContentActivity.aboutFragment = new AboutFragment();
            }
            if (!wolframCloudContentActivity.isAboutShowing()) {
                String string = wolframCloudContentActivity.getString(R.string.about);
                wolframCloudContentActivity.setTitle(string);
                wolframCloudContentActivity.currentTitle = string;
                FragmentManager fragmentManager = wolframCloudContentActivity.fragmentManager;
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.add(R.id.cloud_content_activity_content, wolframCloudContentActivity.aboutFragment, "CloudAboutFragment");
                transaction.addToBackStack("CloudAboutFragment");
                transaction.commit();
            }
        }
    }

    public AboutClickListener(AppCompatActivity host) {
        this.activity = host;
    }
}
