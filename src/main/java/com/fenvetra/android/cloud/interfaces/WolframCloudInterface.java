package com.fenvetra.android.cloud.interfaces;

import com.fenvetra.android.cloud.connection.WolframCloudConnectionOkHttp;

import java.util.List;

// Interface containing callback methods for Wolfram Cloud tasks.
public interface WolframCloudInterface{

    // Called while the connection is being verified in the background.
    void onConnectDoInBackground();
    // Called after the connection has been verified.
    void onConnectPostExecute(WolframCloudConnectionOkHttp wolframCloudConnectionOkHttp, boolean isSessionUsedOnly);
    // Called while an evaluation is being run in the background.
    void onEvaluateDoInBackground();
    // Called after the evaluation has finished with its results and messages.
    void onEvaluatePostExecute(List<String> results, List<String> messages);

} // End of WolframCloudInterface
