/*
 * Posts a JSON object to a given URL through the app's cloud connection on a background thread and
 * ignores the reply. The object is serialised with toString and sent as UTF-8 JSON. The response
 * body is read and closed, and request failures are only logged, so nothing is reported to a
 * caller and the task's result is null.
 */
package app.cloud.task;

import android.os.AsyncTask;
import android.util.Log;

import app.cloud.connection.WolframCloudConnection;
import app.util.AppUtils;

import com.fenvetra.android.cloud.WolframCloudApplication;

import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LocationPostTask extends AsyncTask<Void, Void, Object> {
    public String url;
    public JSONObject body;
    public WolframCloudApplication app = WolframCloudApplication.instance;

    public LocationPostTask(String url, JSONObject locationData) {
        this.url = url;
        this.body = locationData;
    }

    @Override
    public Object doInBackground(Void[] params) {
        // A missing cloud connection makes requireNonNull throw before the try block, so that
        // failure is not caught or logged here.
        WolframCloudConnection cloudConnection = this.app.getCloudService();
        String url = this.url;
        JSONObject body = this.body;
        Objects.requireNonNull(cloudConnection);

        MediaType mediaType = MediaType.get("application/json; charset=utf-8");
        // The JSON object must be non-null, since it is serialised before the request is built.
        RequestBody requestBody = RequestBody.create(body.toString(), mediaType);

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.method("POST", requestBody);

        Request request = builder.build();
        try {
            Response response = cloudConnection.httpClient.newCall(request).execute();
            Objects.requireNonNull(response.body());
            // The reply text is read and ignored.
            response.body().string();
            Log.i("Wolfram Cloud", response.toString());
            Objects.requireNonNull(response.body());
            response.body().close();
        } catch (Exception e) {
            AppUtils.logError("WolframCloudConnection Location Cloud Request Exception: ", e, "Wolfram Cloud");
        }
        return null;
    }
}
