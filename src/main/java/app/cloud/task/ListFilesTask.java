package app.cloud.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.notebook.bridge.NotebookCallback;
import app.cloud.connection.WolframCloudConnection;
import app.util.AppUtils;

import b.b.c.m;

import g.d0;
import g.h0;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Task that fetches the contents of a list of cloud URLs.
 */
public class ListFilesTask extends AsyncTask<List, Void, List<String>> {
    /**
     * Handler() binds to the looper of the thread that constructs the task, so the posted runnable
     * runs there.
     */
    public Handler handler = new Handler();
    public NotebookCallback callback;
    public String fragmentTag;
    public WolframCloudConnection connection;
    public List<String> names;

    public ListFilesTask(WolframCloudConnection cloudConnection, Fragment callback) {
        this.callback = (NotebookCallback) callback;
        this.fragmentTag = callback.A;
        this.connection = cloudConnection;
    }

    /**
     * This constructor leaves fragmentTag null.
     */
    public ListFilesTask(WolframCloudConnection cloudConnection, m callback) {
        this.callback = (NotebookCallback) callback;
        this.connection = cloudConnection;
    }

    @Override
    public List<String> doInBackground(List[] listss) {
        // Posted before any request is made, so the callback fires before any result arrives.
        this.handler.post(new ListFetchRunnable(this));
        this.names = listss[0];
        List<String> cellList = new ArrayList<>();

        // Null URLs are skipped, so cellList can be shorter than names and positions no longer
        // line up.
        for (int i = 0; i < listss[0].size(); i++) {
            String url = (String) listss[0].get(i);
            if (url != null) {
                // Example: "/files//x/" becomes "/files/x" once the trailing slash is also
                // trimmed.
                url = url.replace("//", "/");
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() - 1);
                }

                // A failed request adds an empty string, so there is still one entry per non-null
                // URL.
                String response = "";
                Objects.requireNonNull(this.connection);
                try {
                    d0.a_2 extensions = new d0.a_2();
                    extensions.a("Content-Type", "application/json; charset=utf-32");
                    extensions = extensions.f(url);

                    d0 request = extensions.b();
                    h0 re = ((g.l0.g.e_2) this.connection.httpClient.b(request)).e();
                    Log.i("Wolfram Cloud", re + "");
                    Objects.requireNonNull(re.i);
                    response = re.i.B();
                    Objects.requireNonNull(re.i);
                    re.i.close();

                } catch (Exception e) {
                    AppUtils.logError("WolframCloudConnection Request Exception: ", e, "Wolfram Cloud");
                }
                cellList.add(response);
            }
        }
        return cellList;
    }

    @Override
    public void onPostExecute(List<String> cellList) {
        // An m callback always receives the results; a Fragment callback receives them only when
        // its Y() check passes.
        if (((this.callback instanceof Fragment) && ((Fragment) this.callback).Y())
                || (this.callback instanceof m))
            this.callback.onCellListChanged(cellList, this.names);
    }
}
