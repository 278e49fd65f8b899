package com.fenvetra.android.cloud.asynctask;

import android.app.Activity;
import android.os.AsyncTask;

import com.fenvetra.android.cloud.WolframCloudApplication;

/**
 * Asks the shared OkHttp connection whether it is connected, off the main thread, and passes the
 * answer back to the activity that created the task.
 */
class WolframCloudCheckConnectionTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Callback interface to be called once data request in done.
     */

    public interface WolframCloudCheckConnectionInterface {
        void onServerReturn(boolean result);
    }

    //Parent Activity class which needs implementation of WolframCloudCheckConnectionInterface onServerReturn
    private WolframCloudCheckConnectionInterface mCallBack;

    private WolframCloudApplication mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
    private String mUrl;

    //Constructor for activities that call WolframCloudCheckConnectionInterface
    public WolframCloudCheckConnectionTask(Activity activity) {
        // The activity must implement WolframCloudCheckConnectionInterface, or this cast throws
        // ClassCastException when the task is built.
        mCallBack = (WolframCloudCheckConnectionInterface) activity;
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        //Check whether the cloud connection is established

        return mWolframCloudApplication.getWolframCloudConnectionOkHttp().isConnected();
    }

    /**
     * @param response whether the cloud connection is established.
     */
    @Override
    protected void onPostExecute(Boolean response) {
        //Call back to parent activity with the result
        mCallBack.onServerReturn(response);
    }
}
