package com.fenvetra.android.cloud.asynctask;

import android.app.Fragment;
import android.os.AsyncTask;

import com.fenvetra.android.cloud.WolframCloudApplication;

/**
 * The AsyncTask to rename a cloud file using the PUT or POST API
 */

public class WolframCloudRenameTask extends AsyncTask<Void, Void, String> {

    /**
     * Callback interface to be called once data request in done.
     */
    public interface WolframCloudRenameInterface {
        void onRenamePostExecute(String content, String fileName, boolean isPut, boolean finishActivity);
    }

    //Parent fragment class which needs implementation of WolframCloudRenameInterface onRenamePostExecute
    private WolframCloudRenameInterface mCallBack;

    private WolframCloudApplication mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
    private String mUrl;
    private boolean mIsPut;
    private boolean mFinishActivity;
    private String mNewFileName;


    //Constructor for fragments that call WolframCloudRenameInterface
    public WolframCloudRenameTask(Fragment fragment, String url, boolean isPut, boolean finishActivity, String newFileName) {
        // The fragment must implement WolframCloudRenameInterface, or this cast throws
        // ClassCastException.
        mCallBack = (WolframCloudRenameInterface) fragment;
        mUrl = url;
        mIsPut = isPut;
        mFinishActivity = finishActivity;
        // Only mUrl reaches the request. The new name is just handed back to the callback along
        // with the flags.
        mNewFileName = newFileName;

    }

    @Override
    protected String doInBackground(Void... arg0) {
        //Make HTTP call and get content
        String content;
        // isPut picks PUT or POST, and it is passed back so the callback knows which request was
        // made.
        if (mIsPut) {
            content = mWolframCloudApplication.getWolframCloudConnectionOkHttp().putRenameCloudFileRequest(mUrl);
        } else {
            content = mWolframCloudApplication.getWolframCloudConnectionOkHttp().postRenameCloudFileRequest(mUrl);
        }
        return content;
    }

    /**
     * @param response response from the API call.
     */
    @Override
    protected void onPostExecute(String response) {
        //Call back to parent fragment with content
        mCallBack.onRenamePostExecute(response, mNewFileName, mIsPut, mFinishActivity);
    }

}
