package com.fenvetra.android.cloud.asynctask;

import android.app.Fragment;
import android.os.AsyncTask;

import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.data.CloudFile;

/**
 * The task to delete the file from the cloud.
 * The fragment which calls this task needs to implement the interface WolframCloudDeleteInterface
 */

public class WolframCloudDeleteTask extends AsyncTask<Void, Void, String> {

    /**
     * Callback interface to be called once data request in done.
     */
    public interface WolframCloudDeleteInterface {
        void onDeletePostExecute(String content);
    }

    //Parent fragment class which needs implementation of WolframCloudDeleteInterface onDeletePostExecute
    private WolframCloudDeleteInterface mCallBack;
    private WolframCloudApplication mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
    private String mUrl;
    private CloudFile mCloudFile;


    //Constructor for fragments that call WolframCloudDeleteInterface
    public WolframCloudDeleteTask(CloudFile cloudFile, Fragment fragment) {
        // The fragment must implement WolframCloudDeleteInterface, or this cast throws
        // ClassCastException.
        mCallBack = (WolframCloudDeleteInterface) fragment;
        mCloudFile = cloudFile;
        // The URL is fixed at construction and the base is joined without a separator, so it must
        // end in "/". For file id abc the URL ends in "/cloud-storage/json/file/abc".
        mUrl = mWolframCloudApplication.getWolframCloudUrl() + "cloud-storage/json/file/" + mCloudFile.getId();
    }

    @Override
    protected String doInBackground(Void... arg0) {
        //Make HTTP call and get content

        String content = mWolframCloudApplication.getWolframCloudConnectionOkHttp().deleteCloudFileRequest(mUrl);
        return content;
    }

    /**
     * No isAdded check is made here, so the callback runs whatever state the fragment is in.
     */
    @Override
    protected void onPostExecute(String content) {
        //Call back to parent fragment with content
        mCallBack.onDeletePostExecute(content);
    }

}
