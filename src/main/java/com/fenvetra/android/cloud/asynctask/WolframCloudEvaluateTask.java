/*
 * Fetches a batch of cloud URLs on a background thread using the connection supplied by the
 * caller, and returns one response string per non-null URL. When work starts,
 * onEvaluateDoInBackground is posted back to the thread that built the task. When it finishes, the
 * responses and the URL list that was passed in go to the caller's WolframCloudInterface. The
 * activity or fragment passed in must implement that interface, or the constructor cast fails.
 */
package com.fenvetra.android.cloud.asynctask;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Handler;

import com.fenvetra.android.cloud.connection.WolframCloudConnectionOkHttp;
import com.fenvetra.android.cloud.interfaces.WolframCloudInterface;

import java.util.ArrayList;
import java.util.List;

public class WolframCloudEvaluateTask extends AsyncTask<List<String>, Integer, List<String>> {

    private WolframCloudInterface mCallBack;
    private List<String> mUrlList;
    /**
     * Created with the task, so it binds to the constructing thread's Looper; the task must be
     * built on a thread that has one.
     */
    private Handler mHandler = new Handler();

    private WolframCloudConnectionOkHttp mWolframCloudConnectionOkHttp;

    /**
     * Holds the fragment's tag, and stays null when the activity constructor is used.
     */
    public String fragmentTag;

    //Constructor for fragments that call WolframCloudInterface
    public WolframCloudEvaluateTask(WolframCloudConnectionOkHttp wolframCloudConnectionOkHttp, Fragment fragment) {
        mCallBack = (WolframCloudInterface) fragment;
        fragmentTag = fragment.getTag();
        mWolframCloudConnectionOkHttp = wolframCloudConnectionOkHttp;
    }

    // Constructor for Activities that call WolframCloudInterface
    public WolframCloudEvaluateTask(WolframCloudConnectionOkHttp wolframCloudConnectionOkHttp, Activity activity) {
        mCallBack = (WolframCloudInterface) activity;
        mWolframCloudConnectionOkHttp = wolframCloudConnectionOkHttp;
    }

    /**
     * @param urlList List of urls for each cell object
     * @return List of url responses
     */
    @SafeVarargs
    @Override
    protected final List<String> doInBackground(List<String>... urlList) {
        mHandler.post(() -> mCallBack.onEvaluateDoInBackground());

        // Only the first varargs list is read, and it is kept so onPostExecute can return it with
        // the responses.
        mUrlList = urlList[0];
        List<String> jsonResultList = new ArrayList<>();
        for (int i = 0; i < urlList[0].size(); i++) {
            String url = urlList[0].get(i);
            // Null entries are skipped, so the result list shrinks and its positions stop matching
            // mUrlList: the input [a, null, b] yields two responses.
            if (url != null) {
                // Collapses double slashes and drops a trailing slash, so "x//y/" becomes "x/y".
                url = url.replace("//", "/");
                if (url.endsWith("/"))
                    url = url.substring(0, url.length() - 1);
                //Make HTTP call
                jsonResultList.add(mWolframCloudConnectionOkHttp.requestCloud(url));
            }
        }
        return jsonResultList;
    }

    @Override
    protected void onPostExecute(List<String> response) {
        // Activities always receive the result; fragments receive it only while still added.
        if ((mCallBack instanceof Fragment && ((Fragment) mCallBack).isAdded())
                || mCallBack instanceof Activity) {
            //Call back to parent fragment or activity with content
            mCallBack.onEvaluatePostExecute(response, mUrlList);
        }
    }

}
