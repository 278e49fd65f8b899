/*
 * Sends a JSON object to a URL on a background thread, using the application's shared OkHttp
 * connection. Nothing is reported back, and the outcome of postLocationRequest is discarded.
 */
package com.fenvetra.android.cloud.asynctask;

import android.os.AsyncTask;

import com.fenvetra.android.cloud.WolframCloudApplication;

import org.json.JSONObject;

public class WolframCloudLocationTask extends AsyncTask<Void, Void, Void> {

    private WolframCloudApplication mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
    private String mUrl;
    private JSONObject mJsonObject;

    public WolframCloudLocationTask(String url, JSONObject jsonObject) {
        mUrl = url;
        mJsonObject = jsonObject;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        //Make HTTP call posting the location
        mWolframCloudApplication.getWolframCloudConnectionOkHttp().postLocationRequest(mUrl, mJsonObject);
        // No result is needed because the task has no onPostExecute override.
        return null;
    }

}
