package cloud.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvetra.android.cloud.R;

/**
 * Shows the notices of the third-party libraries the app uses, read from a string resource.
 */
public class ThirdPartyInformationFragment extends Fragment {

    public ThirdPartyInformationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View thirdPartyView = inflater.inflate(R.layout.cloud_third_party_frag, container, false);
        // Consumes every touch, so touches never reach the about screen beneath.
        thirdPartyView.setOnTouchListener(TouchConsumer.INSTANCE);
        ((TextView) thirdPartyView.findViewById(R.id.cloud_third_party_info_text)).setText(R.string.third_party_notices);
        return thirdPartyView;
    }
}
