package com.fenvetra.android.cloud.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.fenvetra.android.cloud.WolframCloudApplication;

import base.BaseActivity;

public class WolframCloudSplashScreenActivity extends BaseActivity {
    public final WolframCloudApplication application;

    public WolframCloudSplashScreenActivity() {
        // Read once at construction; if null, the phone portrait lock below is skipped.
        application = WolframCloudApplication.instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // not supposed to rotate on phones
        if (application != null) {
            if (!application.isTablet()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        Intent intent = new Intent(this, WolframCloudSSOActivity.class);
        // Finishing first keeps the splash off the back stack, so Back from the SSO screen never
        // returns here.
        finish();
        startActivity(intent);
    }
}
