/*
 * On click, shows the third-party information screen in the content activity. It keeps one
 * ThirdPartyInformationFragment on the activity, sets the activity title, and adds that fragment
 * over the content with a back-stack entry.
 */
package cloud.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

public final class ThirdPartyClickListener implements View.OnClickListener {

    public final AppCompatActivity activity;

    public ThirdPartyClickListener(AppCompatActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {

      AppCompatActivity activity = this.activity;

        final String  CLOUD_THIRD_PARTY_INFORMATION_FRAGMENT_TAG = "CloudThirdPartyInformationFragment";

      // A null activity makes the click do nothing; a non-null one must be a
      // WolframCloudContentActivity, or the cast throws.
      if (activity != null)  {
            WolframCloudContentActivity wolframCloudActivity = (WolframCloudContentActivity) activity;
              // The fragment is created once and reused on later clicks, so the same instance is
              // added each time.
              if (wolframCloudActivity.thirdPartyFragment  == null) {
                     wolframCloudActivity.thirdPartyFragment = new ThirdPartyInformationFragment();
            }
            // only shown when it is not the current fragment already
            if (! (WolframCloudContentActivity.getCurrentFragment(wolframCloudActivity.fragmentManager) instanceof ThirdPartyInformationFragment) )
              {
                 final String thirdPartyInformationTitle = wolframCloudActivity.getString(R.string.third_party_information);
                 wolframCloudActivity.setTitle(thirdPartyInformationTitle);
                 // currentTitle keeps the same text as the window title.
                 wolframCloudActivity.currentTitle = thirdPartyInformationTitle;
                 FragmentManager fragmentManager =  wolframCloudActivity.fragmentManager;
                 FragmentTransaction  transaction = fragmentManager.beginTransaction() ;
                      // fragment-open transition
                      transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                      // add places the fragment over the current one rather than replacing it, and
                      // the back-stack entry lets Back return to the earlier screen.
                      transaction.add(R.id.cloud_content_activity_content, wolframCloudActivity.thirdPartyFragment, CLOUD_THIRD_PARTY_INFORMATION_FRAGMENT_TAG);
                      transaction.addToBackStack(CLOUD_THIRD_PARTY_INFORMATION_FRAGMENT_TAG);
                      transaction.commit();
            }
      }
    }

}
