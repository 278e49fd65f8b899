package app.notebook.bridge;

import app.cloud.connection.WolframCloudConnection;

import java.util.List;

/**
 * Implemented by the screens that start the connection check and fetch tasks; each method is a
 * one-way notification without a result.
 */
public interface CloudTaskCallback {
    public void onConnectionCheckStarted();
    public void onResponsesFetched(List<String> responses, List<String> urls);
    public void onFetchStarted();
    public void onConnectionChecked(WolframCloudConnection connection, boolean isConnected);
}
