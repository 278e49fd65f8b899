/*
 * Renames or moves a cloud file by asking the cloud service to move it to the given path, then
 * hands the server response to the fragment's FileRenameCallback. The new name and the two boolean
 * flags are not used by the task; they travel unchanged to onFileRenamed.
 */
package app.cloud.task;

import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import cloud.welrolor.CloudResponse;

import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.data.CloudFile;

public class FileRenameTask extends AsyncTask<Void, Void, CloudResponse> {
    public String path;
    public FileRenameCallback callback;
    public boolean isPutRequest, isActivityFinish;
    public CloudFile file;
    public String name;
    public WolframCloudApplication app = WolframCloudApplication.instance;

    public FileRenameTask(Fragment fragment, String path, boolean isPutRequest, boolean isActivityFinish,
            CloudFile file, String name) {
        // The fragment must implement FileRenameCallback or this cast throws.
        this.callback = (FileRenameCallback) fragment;
        this.path = path;
        this.isPutRequest = isPutRequest;
        this.isActivityFinish = isActivityFinish;
        this.file = file;
        this.name = name;
    }

    @Override
    public CloudResponse doInBackground(Void[] params) {

        // Requires a cloud service when the task runs; a null service throws here.
        return FileRenameTask.this.app.getCloudService().moveCloudFile(
                FileRenameTask.this.path,
                FileRenameTask.this.file,
                false);
    }

    @Override
    public void onPostExecute(CloudResponse response) {
        this.callback.onFileRenamed(response, this.name, this.isPutRequest, this.isActivityFinish);
    }


    public interface FileRenameCallback {
        void onFileRenamed(CloudResponse response, String name, boolean isPutRequest, boolean isActivityFinish);
    }
}
