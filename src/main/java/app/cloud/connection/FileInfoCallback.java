package app.cloud.connection;

import android.app.Activity;
import android.util.Log;

import cloud.ui.FileArchivedDialogFragment;
import cloud.ui.FileBrowserFragment;

import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;

import g.f_2;
import g.g_2;
import g.h0;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results go into the caller's one-element arrays at index 0, where the caller can read them after
 * the call.
 */
public class FileInfoCallback implements g_2 {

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
    public void f(f_2 call, IOException e)
    {
       // A failed request is only logged: no dialog is shown and the web view is not loaded.
       Log.e("Acme Notebook", "WolframCloudConnection Getting File Information Exception: "+e);
    }

    @Override
    public void d(f_2 call, h0 response)  throws IOException
    {
        Log.i("Acme Notebook", response.toString());
        // When y() is false, nothing is written to the arrays and the web view is not loaded.
        if (response.y()) {

            responseBodies[0] = response.i.B();

            try {
                JSONArray jFileInfosArray = new JSONArray(responseBodies[0]);
                // Only the first entry is read. An empty array or a missing "isExpired" key throws
                // JSONException, caught below.
                JSONObject jFileInfo = jFileInfosArray.getJSONObject(0);
                expiredFlags[0] = jFileInfo.getBoolean("isExpired");
                if (expiredFlags[0] = jFileInfo.getBoolean("isExpired") ) {
                    // The activity must be a WolframCloudFileWebViewActivity, or this cast throws.
                    WolframCloudFileWebViewActivity fileActivity = (WolframCloudFileWebViewActivity) activity;
                    new FileArchivedDialogFragment().f1(fileActivity.webViewFragmentManager, "CloudFileArchivedDialogFragment");
                }
                response.i.close();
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
        }

    }


}
