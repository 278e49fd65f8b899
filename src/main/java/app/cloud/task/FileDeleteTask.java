/*
 * Deletes a cloud file in two stages: a file not yet in the trash is moved into the user's trash
 * folder, and a file already in the trash is removed with an HTTP DELETE. The constructor works
 * out the trash path up front, doInBackground picks the branch, and onPostExecute passes the
 * CloudResponse, or null when there is no cloud service, to the fragment's FileDeleteCallback.
 */
package app.cloud.task;

import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.cloud.connection.WolframCloudConnection;
import cloud.welrolor.CloudResponse;
import app.util.AppUtils;

import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.data.CloudFile;

import okhttp3.Request;
import okhttp3.Response;

import java.util.Objects;

public class FileDeleteTask extends AsyncTask<Void, Void, CloudResponse> {
    /**
     * Set only when a cloud service exists and the file is outside the trash; otherwise it stays
     * null.
     */
    public String trashPath;
    public FileDeleteCallback callback;
    public CloudFile file;
    public WolframCloudApplication app = WolframCloudApplication.instance;

    public FileDeleteTask(CloudFile file, Fragment fragment) {
        // The fragment must implement FileDeleteCallback or this cast throws.
        this.callback = (FileDeleteCallback) fragment;
        this.file = file;

        if (this.app.getCloudService() != null && !file.isInTrash()) {
            this.trashPath = this.app.getCloudService().encodeUserPath("trash/", file.getPath());
        }
    }

    @Override
    public CloudResponse doInBackground(Void... params) {
        if (this.app.getCloudService() != null) {
            if (this.file.isInTrash())
                return deleteCloudFileWithDetails(this.app.getCloudService(), this.file);
            else
                return this.app.getCloudService().moveCloudFile(this.trashPath, this.file, true);
        } else
            return null;
    }

    @Override
    public void onPostExecute(CloudResponse cloudResponse) {
        callback.onFileDeleted(cloudResponse);
    }

    public interface FileDeleteCallback {
        void onFileDeleted(CloudResponse response);
    }

    private CloudResponse deleteCloudFileWithDetails(final WolframCloudConnection cloudConnection, CloudFile cloudFile) {
        // If the request throws, these defaults reach the callback: an empty message and code 0,
        // which no real HTTP status uses.
        String msg = "";
        int responseCode = 0;

        // Permanent deletion addresses the file by its id, not by its path.
        final String cloudUrl = this.app.getBaseUrl() + "files/" + cloudFile.getId();
        Objects.requireNonNull(cloudConnection);
        Request.Builder builder = new Request.Builder();
        builder.url(cloudUrl);
        builder.delete();

        Request request = builder.build();
        try {
            Response response = cloudConnection.httpClient.newCall(request).execute();
            Log.i("Wolfram Cloud", response.toString());
            Objects.requireNonNull(response.body());
            // The whole body is read as text before the status code is taken.
            msg = response.body().string();
            responseCode = response.code();
            Objects.requireNonNull(response.body());
            response.body().close();

        } catch (Exception e) {
            AppUtils.logError("WolframCloudConnection Deleting Cloud File Request Exception: ", e, "Wolfram Cloud");
        }

        return new CloudResponse(msg, responseCode);
    }
}
