package cloud.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;

public class AboutFragment extends Fragment {

    /**
     * Set in onCreateView and read in onActivityCreated, so it must not be touched before the view
     * has been created.
     */
    public View aboutView;

    public AboutFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if(activity != null){
            try {
                if (activity.getPackageManager() != null) {
                    // The returned info is not kept; a NameNotFoundException here jumps to the
                    // catch and leaves both texts unset.
                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    ((TextView) aboutView.findViewById(R.id.cloud_about_version_view)).setText(String.format("%s %s", getString(R.string.version), WolframCloudApplication.instance.getVersionName()));
                    ((TextView) aboutView.findViewById(R.id.cloud_about_copyright_view)).setText(String.format("%s %s %s", getString(R.string.about_copyright_message_initial_part), getString(R.string.build_year), getString(R.string.about_copyright_message_final_part)));
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // This sits outside the activity check, so the listener is attached even when
        // getActivity() returned null, and it then receives null.
        aboutView.findViewById(R.id.cloud_about_third_party_info_view).setOnClickListener(new ThirdPartyClickListener(activity));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        aboutView = inflater.inflate(R.layout.cloud_about_frag, container, false);
        aboutView.setOnTouchListener(TouchConsumer.INSTANCE);
        return aboutView;
    }
}
