package app.cloud.task;

import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import cloud.welrolor.CloudResponse;

import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.data.CloudFile;

/**
 * Moves the file to path with moveCloudFile's last argument set to false. name and both flags are
 * passed back to the callback unchanged.
 */
public class CloudFileLoadTask extends AsyncTask<Void, Void, CloudResponse> {
    public String path;
    public FileLoadCallback callback;
    public boolean flagA, flagB;
    public CloudFile file;
    public String name;
    public WolframCloudApplication app = WolframCloudApplication.instance;

    public CloudFileLoadTask(Fragment fragment, String path, boolean flaga, boolean flagb,
            CloudFile file, String name) {
        this.callback = (FileLoadCallback) fragment;
        this.path = path;
        this.flagA = flaga;
        this.flagB = flagb;
        this.file = file;
        this.name = name;
    }

    @Override
    public CloudResponse doInBackground(Void[] params) {

        // Requires a cloud service; without one this throws NullPointerException on the worker
        // thread.
        return CloudFileLoadTask.this.app.getCloudService().moveCloudFile(
                CloudFileLoadTask.this.path,
                CloudFileLoadTask.this.file,
                false);
    }

    @Override
    public void onPostExecute(CloudResponse response) {
        // The flags are not read here; they are only handed back to the callback.
        this.callback.onFileLoaded(response, this.name, this.flagA, this.flagB);
    }


    public interface FileLoadCallback {
        void onFileLoaded(CloudResponse response, String name, boolean flaga, boolean flagb);
    }
}
