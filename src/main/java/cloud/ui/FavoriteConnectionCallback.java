package cloud.ui;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;
import com.fenvetra.android.cloud.data.CloudFile;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class FavoriteConnectionCallback implements Callback {
    public final FileBrowserFragment owner;

    public FavoriteConnectionCallback(FileBrowserFragment fileBrowserFragment) {
        this.owner = fileBrowserFragment;
    }

    @Override // okhttp3.Callback
    public void onResponse(Call call, Response response) throws IOException {
        Log.i("Wolfram Cloud", response.toString());
        // Only a successful response flips the local favorite flag, so the stored state changes
        // only when the server accepted the request. The flag is the activity's file, which its
        // menu shows.
        if (response.isSuccessful()) {
            CloudFile file = ((WolframCloudFileWebViewActivity) this.owner.hostActivity).cloudFile;
            file.setFavorite(!file.isFavorite());
            // The fragment may be detached by the time the callback runs, and then there is no
            // activity menu to rebuild. OkHttp calls back on a worker thread, so the menu is
            // rebuilt on the main thread.
            final FragmentActivity activity = this.owner.getActivity();
            if (activity != null) {
                this.owner.handler.post(activity::invalidateOptionsMenu);
            }
            response.body().string();
            response.body().close();
        } else {
            response.close();
        }
    }

    @Override // okhttp3.Callback
    public void onFailure(Call call, IOException iOException) {
        this.owner.handler.post(NoOpRunnable.INSTANCE);
        Log.e("Wolfram Cloud", "WolframCloudConnection " + (((WolframCloudFileWebViewActivity) this.owner.hostActivity).cloudFile.isFavorite() ? "Adding" : "Removing") + " Favorite Exception: " + iOException);
    }
}
