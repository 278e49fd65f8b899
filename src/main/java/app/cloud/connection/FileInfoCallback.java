package app.cloud.connection;

import android.app.Activity;
import android.util.Log;

import cloud.ui.FileArchivedDialogFragment;
import cloud.ui.FileBrowserFragment;

import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Results go into the caller's one-element arrays at index 0, where the caller can read them after
 * the call. OkHttp calls back on a worker thread, so the dialog is shown on the main thread, and
 * loadWebView posts its page load there.
 */
public class FileInfoCallback implements Callback {

    public final Activity activity;
    public final FileBrowserFragment fragment;
    public final String fileName;
    public final String[] responseBodies;
    public final boolean[] expiredFlags;

    public FileInfoCallback(WolframCloudConnection connection, String[] responseBodies, boolean[] expiredFlags,
                     Activity activity, FileBrowserFragment fragment, String fileName)
    {
        this.responseBodies = responseBodies;
        this.expiredFlags = expiredFlags;
        this.activity = activity;
        this.fragment = fragment;
        this.fileName = fileName;
    }

    @Override
    public void onFailure(Call call, IOException e)
    {
       // A failed request is only logged: no dialog is shown and the web view is not loaded.
       Log.e("Acme Notebook", "WolframCloudConnection Getting File Information Exception: "+e);
    }

    @Override
    public void onResponse(Call call, Response response)  throws IOException
    {
        Log.i("Acme Notebook", response.toString());
        // When the response is not successful, nothing is written to the arrays and the web view
        // is not loaded.
        if (response.isSuccessful()) {

            responseBodies[0] = response.body().string();

            try {
                JSONArray jFileInfosArray = new JSONArray(responseBodies[0]);
                // Only the first entry is read. An empty array or a missing "isExpired" key throws
                // JSONException, caught below.
                JSONObject jFileInfo = jFileInfosArray.getJSONObject(0);
                expiredFlags[0] = jFileInfo.getBoolean("isExpired");
                if (expiredFlags[0] = jFileInfo.getBoolean("isExpired") ) {
                    // The activity must be a WolframCloudFileWebViewActivity, or this cast throws.
                    WolframCloudFileWebViewActivity fileActivity = (WolframCloudFileWebViewActivity) activity;
                    fragment.handler.post(() -> new FileArchivedDialogFragment().show(fileActivity.fragmentManager, "CloudFileArchivedDialogFragment"));
                }
                response.body().close();
            }
            catch (JSONException e)
            {
               e.printStackTrace();
            }
            finally {
                // an archived file is not loaded
                if ( ! expiredFlags[0])  {
                      // This also runs after a JSONException, and then expiredFlags[0] keeps
                      // whatever value it held before.
                      fragment.loadWebView(fileName);
                }
            }
        } else {
            response.close();
        }

    }


}
