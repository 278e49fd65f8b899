package com.fenvetra.android.cloud.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvetra.android.cloud.WolframCloudApplication;

public class WolframCloudSplashScreenActivity extends AppCompatActivity {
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
            if (!application.isTabletDevice()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        Intent intent = new Intent(this, WolframCloudLoginActivity.class);
        // Finishing first keeps the splash off the back stack, so Back from the sign-in screen never
        // returns here.
        finish();
        startActivity(intent);
    }
}
