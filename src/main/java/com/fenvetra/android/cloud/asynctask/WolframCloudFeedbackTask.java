package com.fenvetra.android.cloud.asynctask;

import android.app.Fragment;
import android.os.AsyncTask;

import com.fenvetra.android.cloud.WolframCloudApplication;

/**
 * Sends feedback through getWolframCloudConnection rather than the OkHttp connection, and hands
 * the response to the fragment.
 */
public class WolframCloudFeedbackTask extends AsyncTask<Void, Void, String> {

    /**
     * Callback interface to be called once data request in done.
     */
    public interface WolframCloudFeedbackInterface {
        void onFeedbackPostExecute(String content);
    }

    //Parent fragment class which needs implementation of WolframCloudFeedbackInterface onFeedbackPostExecute
    private WolframCloudFeedbackInterface mCallBack;

    private WolframCloudApplication mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
    private String mUrl;

    //Constructor for fragments that call WolframCloudFeedbackInterface
    public WolframCloudFeedbackTask(Fragment fragment, String url) {
        // The fragment must implement WolframCloudFeedbackInterface, or this cast throws
        // ClassCastException.
        mCallBack = (WolframCloudFeedbackInterface) fragment;
        mUrl = url;
    }

    @Override
    protected String doInBackground(Void... arg0) {
        //Make HTTP call and get content

        String content = mWolframCloudApplication.getWolframCloudConnection().sendFeedback(mUrl);
        return content;
    }

    /**
     * @param response response from the API call.
     */
    @Override
    protected void onPostExecute(String response) {
        //Call back to parent fragment with content
        mCallBack.onFeedbackPostExecute(response);
    }

}
