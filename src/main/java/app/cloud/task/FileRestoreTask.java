/*
 * Restores a file from the trash by moving it back to its path under the user's root, worked out
 * in the constructor, and hands the server response to the fragment's FileRestoreCallback.
 */
package app.cloud.task;

import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import cloud.welrolor.CloudResponse;

import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.data.CloudFile;

public class FileRestoreTask extends AsyncTask<Void, Void, CloudResponse> {
    public String path;
    public FileRestoreCallback callback;
    public CloudFile file;
    public WolframCloudApplication app = WolframCloudApplication.instance;

    public FileRestoreTask(CloudFile cloudFile, Fragment fragment) {
        // The fragment must implement FileRestoreCallback or this cast throws.
        this.callback = (FileRestoreCallback) fragment;
        this.file = cloudFile;
        // Without a cloud service path stays null, and doInBackground then returns null without
        // making a request.
        if (this.app.getCloudService() != null)
            this.path = this.app.getCloudService().encodeUserPath("", cloudFile.getPath());
    }

    @Override
    public CloudResponse doInBackground(Void[] params) {
        return (this.app.getCloudService() != null) ?
                this.app.getCloudService().moveCloudFile(this.path, this.file, true) : null;
    }

    @Override
    public void onPostExecute(CloudResponse response) {
        callback.onFileRestored(response);
    }

    public interface FileRestoreCallback {
        void onFileRestored(CloudResponse response);
    }
}
