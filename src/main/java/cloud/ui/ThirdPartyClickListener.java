package cloud.ui;

import android.view.View;

import b.o.b.a_2;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

public final class ThirdPartyClickListener implements View.OnClickListener {

    public final b.b.c.m activity;

    public ThirdPartyClickListener(b.b.c.m activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {

      b.b.c.m activity = this.activity;

        final String  CLOUD_THIRD_PARTY_INFORMATION_FRAGMENT_TAG = "CloudThirdPartyInformationFragment";

      // Without an activity, the click is ignored.
      if (activity != null)  {
            // The activity must be a WolframCloudContentActivity, or this cast throws.
            WolframCloudContentActivity wolframCloudActivity = (WolframCloudContentActivity) activity;
              // Created once on first click and reused afterwards, so its state survives later
              // clicks.
              if (wolframCloudActivity.thirdPartyFragment  == null) {
                     wolframCloudActivity.thirdPartyFragment = new ThirdPartyInformationFragment();
            }
            // only shown when it is not the current fragment already
            if (! (WolframCloudContentActivity.getCurrentFragment(wolframCloudActivity.fragmentManager) instanceof ThirdPartyInformationFragment) )
              {
                 final String thirdPartyInformationTitle = wolframCloudActivity.getString(R.string.third_party_information);
                 wolframCloudActivity.setTitle(thirdPartyInformationTitle);
                 // currentTitle is kept equal to the title just set.
                 wolframCloudActivity.currentTitle = thirdPartyInformationTitle;
                 b.o.b.e0 fragmentManager =  wolframCloudActivity.fragmentManager;
                 a_2  transaction = new a_2(fragmentManager) ;
                      // fragment-open transition
                      transaction.f = 4097;
                      transaction.i(R.id.cloud_content_activity_content, wolframCloudActivity.thirdPartyFragment, CLOUD_THIRD_PARTY_INFORMATION_FRAGMENT_TAG, 1);
                      // The same tag names both the fragment and this entry.
                      transaction.d(CLOUD_THIRD_PARTY_INFORMATION_FRAGMENT_TAG);
                      transaction.f();
            }
      }
    }

}
