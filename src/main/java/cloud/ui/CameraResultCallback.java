/*
 * Handles the camera result for a file browser fragment: on success, the fragment's camera image
 * file is turned into a file URI, resolved and handed to its picked-file handling.
 */
package cloud.ui;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import java.util.Objects;

public final class CameraResultCallback implements ActivityResultCallback<Boolean> {
    public final FileBrowserFragment owner;

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Boolean success) {
        FileBrowserFragment fileBrowserFragment = this.owner;
        Objects.requireNonNull(fileBrowserFragment);
        // A false result or no stored image file ends here; a null result would throw while
        // unboxing.
        if (success && fileBrowserFragment.cameraImageFile != null) {
            fileBrowserFragment.handlePickedFile(fileBrowserFragment.resolveUri(Uri.fromFile(fileBrowserFragment.cameraImageFile)));
        }
    }

    public CameraResultCallback(FileBrowserFragment fileBrowserFragment) {
        this.owner = fileBrowserFragment;
    }
}
