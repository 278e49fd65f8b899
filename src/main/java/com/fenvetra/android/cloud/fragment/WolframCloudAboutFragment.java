package com.fenvetra.android.cloud.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;

/********************************
 * WolframCloudAboutFragment
 ********************************/
public class WolframCloudAboutFragment extends Fragment {

    /**
     * Assigned in onCreateView and read in onActivityCreated, so it is non-null only after
     * inflation.
     */
    private View mCloudAboutFragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mCloudAboutFragmentView = inflater.inflate(R.layout.cloud_about_frag, container, false);

        // Returning true consumes every touch, so taps are not passed on to views behind this
        // fragment.
        mCloudAboutFragmentView.setOnTouchListener((v, event) -> true);

        return mCloudAboutFragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        try {
            activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            final TextView cloud_about_version = (TextView) mCloudAboutFragmentView.findViewById(R.id.cloud_about_version_view);
            // Renders as the localized version label, a space, then the application's version
            // string.
            cloud_about_version.setText(String.format("%s %s", activity.getString(R.string.version), WolframCloudApplication.getWolframCloudApplication().getVersion()));

            final TextView cloud_about_copyright_view = (TextView) mCloudAboutFragmentView.findViewById(R.id.cloud_about_copyright_view);
            // Joins three resources with single spaces: opening text, build year, closing text.
            cloud_about_copyright_view.setText(String.format("%s %s %s", activity.getString(R.string.about_copyright_message_initial_part), activity.getString(R.string.build_year), activity.getString(R.string.about_copyright_message_final_part)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView cloud_about_third_party_info_view = (TextView) mCloudAboutFragmentView.findViewById(R.id.cloud_about_third_party_info_view);
        // The cast requires the host to be WolframCloudContentActivity; any other host throws
        // ClassCastException on click.
        cloud_about_third_party_info_view.setOnClickListener(v -> ((WolframCloudContentActivity) activity).showWolframCloudThirdPartyInformationFragment());
    }
}
