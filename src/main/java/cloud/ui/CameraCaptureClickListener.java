/*
 * Handles a tap on the camera control of a FileBrowserFragment, reading and writing that
 * fragment's fields directly. Without the first camera permission it records request code 51 on
 * the fragment and asks the host activity for the permissions. With the permission it goes on only
 * if some app answers the image-capture intent. It then asks the fragment for a new image file,
 * stores it in cameraImageFile, and passes a FileProvider content URI for that file to the
 * fragment's cameraLauncher.
 */
package cloud.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;

import java.io.File;
import java.io.IOException;

/**
 * Requests the camera permission, or launches the camera to capture into a new image file.
 */
public final class CameraCaptureClickListener implements View.OnClickListener {
    public final FileBrowserFragment fragment;

    public CameraCaptureClickListener(final FileBrowserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        final WolframCloudApplication application = this.fragment.app;
        final String[] permissions = WolframCloudApplication.CAMERA_PERMISSIONS;
        // Only the first entry of CAMERA_PERMISSIONS is checked, but the whole array is requested
        // below.
        if (ContextCompat.checkSelfPermission(application, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            // The grant comes back to the activity, which hands it to onPermissionGranted.
            this.fragment.pendingPermissionRequest = 51;
            // The request code matches the value just stored in pendingPermissionRequest.
            ActivityCompat.requestPermissions(this.fragment.hostActivity, permissions, 51);
            return;
        }
        Intent captureImageIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        // When no installed app handles the capture intent, the tap does nothing.
        if (captureImageIntent.resolveActivity(this.fragment.hostActivity
                .getPackageManager()) != null) {
            // Cleared first so a failed createImageFile leaves null rather than the file from an
            // earlier capture.
            this.fragment.cameraImageFile = null;
            try {
                this.fragment.cameraImageFile = this.fragment.createImageFile();
            } catch (IOException exception) {
                // The failure is only logged; the null check below then skips the launch.
                Log.e("Wolfram Cloud", String.format("IOException while creating the camera image file %s",
                        exception));
            }
            if (this.fragment.cameraImageFile != null) {
                final AppCompatActivity activity = this.fragment.hostActivity;
                final String authority = this.fragment
                        .getString(R.string.file_provider_authority);
                final File cameraImageFile = this.fragment.cameraImageFile;
                // FileProvider throws IllegalArgumentException if the file lies outside the paths
                // configured for this authority.
                final Uri uriForFile = FileProvider.getUriForFile(activity, authority, cameraImageFile);
                final FileBrowserFragment fragment = this.fragment;
                fragment.cameraLauncher.launch(uriForFile, null);
            }
        }
    }
}
