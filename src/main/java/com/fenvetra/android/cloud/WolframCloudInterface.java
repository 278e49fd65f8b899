/*
 * Declares a background hook and a completion hook for connecting, and the same pair for
 * evaluating requests.
 */
package com.fenvetra.android.cloud;

import java.util.List;

public interface WolframCloudInterface {
    void onConnectDoInBackground();
    void onConnectPostExecute(WolframCloudConnectionOkHttp wolframCloudConnection, boolean isConnected);
    void onEvaluateDoInBackground();
    void onEvaluatePostExecute(List<String> evaluateResponseList, List<String> urlList);
}
