package app.cloud.task;

import android.os.AsyncTask;
import android.util.Log;

import app.cloud.connection.WolframCloudConnection;
import app.util.AppUtils;

import com.fenvetra.android.cloud.WolframCloudApplication;

import g.b0;
import g.d0;
import g.g0;
import g.h0;

import java.util.Objects;

import org.json.JSONObject;

/**
 * POSTs the JSON body to the given URL. There is no callback, and the task always returns null.
 */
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
        WolframCloudConnection cloudConnection = this.app.getCloudService();
        String url = this.url;
        JSONObject body = this.body;
        // Throws on the worker thread when there is no cloud service, before any request is built.
        Objects.requireNonNull(cloudConnection);

        b0 mediaType = b0.b("application/json; charset=utf-8");
        g0 requestBody = g0.c(body.toString(), mediaType);

        d0.a_2 extensions = new d0.a_2();
        extensions.f(url);
        extensions.d("POST", requestBody);

        d0 request = extensions.b();
        try {
            h0 re = ((g.l0.g.e_2) cloudConnection.httpClient.b(request)).e();
            Objects.requireNonNull(re.i);
            re.i.B();
            Log.i("Wolfram Cloud", re.toString());
            Objects.requireNonNull(re.i);
            re.i.close();
        } catch (Exception e) {
            // Request failures are only logged and never reported to the caller.
            AppUtils.logError("WolframCloudConnection Location Cloud Request Exception: ", e, "Wolfram Cloud");
        }
        return null;
    }
}
