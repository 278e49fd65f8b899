package cloud.ui;

import android.util.Log;

import com.fenvetra.android.cloud.data.CloudFile;

import java.io.IOException;

public class FavoriteConnectionCallback implements g.g_2 {
    public final FileBrowserFragment owner;

    public FavoriteConnectionCallback(FileBrowserFragment fileBrowserFragment) {
        this.owner = fileBrowserFragment;
    }

    @Override // g.g_2
    public void d(g.f_2 call, g.h0 response) throws IOException {
        Log.i("Wolfram Cloud", response.toString());
        // Only a successful response flips the local favorite flag, so the stored state changes
        // only when the server accepted the request.
        if (response.y()) {
            CloudFile file = this.owner.file;
            file.setFavorite(!file.isFavorite());
            // The fragment may be detached by the time the callback runs, and then there is no
            // activity menu to rebuild.
            if (this.owner.B() != null) {
                this.owner.B().invalidateOptionsMenu();
            }
            response.i.B();
            response.i.close();
        }
    }

    @Override // g.g_2
    public void f(g.f_2 call, IOException iOException) {
        this.owner.handler.post(NoOpRunnable.INSTANCE);
        Log.e("Wolfram Cloud", "WolframCloudConnection " + (this.owner.file.isFavorite() ? "Adding" : "Removing") + " Favorite Exception: " + iOException);
    }
}
