package com.fenvetra.android.cloud.interfaces;

import com.fenvetra.android.cloud.connection.WolframCloudConnectionOkHttp;

import java.util.List;

// Interface containing callback methods for Wolfram Cloud tasks.
public interface WolframCloudInterface{

    // Called while the connection is being verified in the background.
    void onConnectDoInBackground();
    // Called after the connection has been verified.
    void onConnectPostExecute(WolframCloudConnectionOkHttp wolframCloudConnectionOkHttp, boolean isConnected);
    // Called while an evaluation is being run in the background.
    void onEvaluateDoInBackground();
    // Called after the evaluation has finished with its responses and the requested URLs.
    void onEvaluatePostExecute(List<String> responseList, List<String> urlList);

} // End of WolframCloudInterface
