/*
 * Checks on a background thread whether a cloud connection built from a username and password can
 * reach the server, then reports the connection and a success flag to the fragment that started
 * it. Unless the fragment is a FileBrowserFragment, the constructor makes a Handler, and
 * doInBackground posts a ProgressRunnable through it so onConnectionCheckStarted runs on that
 * handler's thread. The succeeded field carries the outcome from doInBackground to onPostExecute,
 * which AsyncTask runs afterwards.
 */
package app.cloud.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.notebook.bridge.CloudTaskCallback;
import app.cloud.connection.WolframCloudConnection;
import cloud.ui.FileBrowserFragment;
import app.util.AppUtils;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Task that checks whether a cloud connection is valid.
 */
public class ConnectionCheckTask extends AsyncTask<Void, Void, WolframCloudConnection> {
    public CloudTaskCallback callback;
    public Fragment fragment;
    public boolean succeeded;
    public String username, password;
    public Handler handler;

    /**
     * No handler is created for a FileBrowserFragment, so doInBackground must skip the progress
     * post in that case. The fragment must implement CloudTaskCallback or the cast throws.
     */
    public ConnectionCheckTask(Fragment fragment, String username, String password) {
        if (!(fragment instanceof FileBrowserFragment))
            this.handler = new Handler();
        this.fragment = fragment;
        this.callback = (CloudTaskCallback) fragment;
        this.username = username;
        this.password = password;
    }

    @Override
    public WolframCloudConnection doInBackground(Void[] params) {
        if ((this.fragment != null) && !(this.fragment instanceof FileBrowserFragment)) {
            this.handler.post(new ProgressRunnable(this));
        }

        WolframCloudConnection cloudConnection = new WolframCloudConnection(this.username, this.password);
        boolean valid = false;

        // A redirected or auth-failed connection skips the probe and leaves valid false.
        if (!cloudConnection.redirected && !cloudConnection.authFailed) {
            try {
                if (cloudConnection.httpClient != null) {
                    // The probe is a plain GET on the base URL with "app/" appended, and any 2xx
                    // status counts as valid.
                    String url = cloudConnection.app.getBaseUrl() + "app/";
                    Request.Builder builder = new Request.Builder();
                    builder = builder.url(url);
                    Request request = builder.build();

                    Response response = cloudConnection.httpClient.newCall(request).execute();
                    Log.i("Wolfram Cloud", response.toString());
                    valid = response.isSuccessful();
                    // The response is closed without reading its body.
                    response.close();
                }
            } catch (Exception e) {
                AppUtils.logError("WolframCloudConnection Exception: ", e, "Wolfram Cloud");

                // Any failure, including a network error, counts as an invalid connection rather
                // than failing the task.
                valid = false;
            }
        }
        succeeded = valid;
        return cloudConnection;
    }

    @Override
    public void onPostExecute(WolframCloudConnection cloudConnection) {
        // When a fragment was given, the result is delivered only while it is still added to its
        // activity.
        if ((fragment == null) || ((Fragment) callback).isAdded())
            callback.onConnectionChecked(cloudConnection, succeeded);
    }
}
