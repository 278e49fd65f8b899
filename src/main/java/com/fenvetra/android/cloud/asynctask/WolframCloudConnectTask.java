/*
 * Checks a set of credentials off the main thread. doInBackground builds a new
 * WolframCloudConnectionOkHttp from the email and password and records its isConnected result.
 * onPostExecute then hands both the connection and that flag to the caller through
 * WolframCloudInterface. The activity or fragment passed in must implement that interface, or the
 * constructor cast throws ClassCastException.
 */
package com.fenvetra.android.cloud.asynctask;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Handler;

import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.connection.WolframCloudConnectionOkHttp;
import com.fenvetra.android.cloud.fragment.WolframCloudFileWebViewFragment;
import com.fenvetra.android.cloud.interfaces.WolframCloudInterface;

/**
 * User API to authenticate the validity of the user credentials entered
 */
public class WolframCloudConnectTask extends AsyncTask<Void, Void, WolframCloudConnectionOkHttp> {

    private WolframCloudInterface mCallBack;
    private WolframCloudApplication mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
    private String mEmailId;
    private String mPassword;
    private boolean mIsConnected;
    private Fragment mFragment;
    private Handler mHandler;

    //Constructor for activities that call WolframCloudInterface
    public WolframCloudConnectTask(Activity activity, String emailId, String password) {
        mCallBack = (WolframCloudInterface) activity;
        mEmailId = emailId;
        mPassword = password;
    }

    //Constructor for fragments that call WolframCloudInterface
    public WolframCloudConnectTask(Fragment fragment, String emailId, String password) {
        // Only fragments other than WolframCloudFileWebViewFragment get a Handler, and it binds to
        // the constructing thread's Looper.
        if (!(fragment instanceof WolframCloudFileWebViewFragment)) {
            // Used to post the background callback to the creating thread
            mHandler = new Handler();
        }

        mFragment = fragment;
        mCallBack = (WolframCloudInterface) fragment;

        mEmailId = emailId;
        mPassword = password;
    }

    @Override
    protected WolframCloudConnectionOkHttp doInBackground(Void... arg0) {

        if (mFragment != null && !(mFragment instanceof WolframCloudFileWebViewFragment)) {
            // Guarded by the same condition that created mHandler, so it is set here;
            // onConnectDoInBackground runs on the constructing thread, not this worker.
            mHandler.post(() -> mCallBack.onConnectDoInBackground());
        }
        WolframCloudConnectionOkHttp wolframCloudConnectionOkHttp = new WolframCloudConnectionOkHttp(mEmailId, mPassword);
        mIsConnected = wolframCloudConnectionOkHttp.isConnected();
        return wolframCloudConnectionOkHttp;
    }

    @Override
    protected void onPostExecute(WolframCloudConnectionOkHttp wolframCloudConnectionOkHttp) {
        // A null mFragment means the activity constructor was used; a fragment that is no longer
        // added gets no callback.
        if (mFragment == null || ((Fragment) mCallBack).isAdded()) {
            mCallBack.onConnectPostExecute(wolframCloudConnectionOkHttp, mIsConnected);
        }
    }

}
