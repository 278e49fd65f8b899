/*
 * Fetches a batch of cloud URLs one after another on a background thread and returns each body as
 * a string to a fragment or activity that implements CloudTaskCallback. doInBackground first posts
 * a ListFetchRunnable so onFetchStarted runs on the handler's thread. It then keeps the input list
 * in urls, normalises each URL and sends a GET. onPostExecute passes the bodies together with that
 * original list to onResponsesFetched. A failed request adds an empty string instead of stopping
 * the batch.
 */
package app.cloud.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.notebook.bridge.CloudTaskCallback;
import app.cloud.connection.WolframCloudConnection;
import app.util.AppUtils;

import okhttp3.Request;
import okhttp3.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Task that fetches the contents of a list of cloud URLs.
 */
public class ListFilesTask extends AsyncTask<List, Void, List<String>> {
    /**
     * Created along with the task, so the task must be built on a thread that has a Looper; the
     * ListFetchRunnable runs there.
     */
    public Handler handler = new Handler();
    public CloudTaskCallback callback;
    /**
     * Set only by the fragment constructor; the activity constructor leaves it null.
     */
    public String fragmentTag;
    public WolframCloudConnection connection;
    public List<String> urls;

    public ListFilesTask(WolframCloudConnection cloudConnection, Fragment callback) {
        // The fragment must implement CloudTaskCallback or this cast throws.
        this.callback = (CloudTaskCallback) callback;
        this.fragmentTag = callback.getTag();
        this.connection = cloudConnection;
    }

    public ListFilesTask(WolframCloudConnection cloudConnection, AppCompatActivity callback) {
        this.callback = (CloudTaskCallback) callback;
        this.connection = cloudConnection;
    }

    @Override
    public List<String> doInBackground(List[] urlLists) {
        this.handler.post(new ListFetchRunnable(this));
        // Only the first list passed to execute is used; any further lists are ignored.
        this.urls = urlLists[0];
        List<String> responses = new ArrayList<>();

        // Null URLs are skipped, so responses can be shorter than urls and positions no longer
        // line up.
        for (int i = 0; i < urlLists[0].size(); i++) {
            String url = (String) urlLists[0].get(i);
            if (url != null) {
                url = url.replace("//", "/");
                // One trailing slash is then dropped, so a URL ending "files//" becomes "files/"
                // and then "files".
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }

                // Stays empty if the request throws, so a failed URL still adds exactly one entry.
                String response = "";
                Objects.requireNonNull(this.connection);
                try {
                    Request.Builder builder = new Request.Builder();
                    builder.addHeader("Content-Type", "application/json; charset=utf-32");
                    builder = builder.url(url);

                    Request request = builder.build();
                    Response httpResponse = this.connection.httpClient.newCall(request).execute();
                    Log.i("Wolfram Cloud", httpResponse + "");
                    Objects.requireNonNull(httpResponse.body());
                    response = httpResponse.body().string();
                    Objects.requireNonNull(httpResponse.body());
                    httpResponse.body().close();

                } catch (Exception e) {
                    AppUtils.logError("WolframCloudConnection Request Exception: ", e, "Wolfram Cloud");
                }
                // Entries follow the input order of the non-null URLs.
                responses.add(response);
            }
        }
        return responses;
    }

    @Override
    public void onPostExecute(List<String> responses) {
        // An activity callback always receives the results; a Fragment callback receives them only
        // while it is added.
        if (((this.callback instanceof Fragment) && ((Fragment) this.callback).isAdded())
                || (this.callback instanceof AppCompatActivity))
            this.callback.onResponsesFetched(responses, this.urls);
    }
}
