package cloud.ui;

import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fenvetra.android.cloud.WolframCloudApplication;

import java.util.Objects;

/**
 * Requests the storage permissions on older Android versions if they
 * are missing, otherwise continues in the parent fragment.
 */
public final class PermissionClickListener
        implements View.OnClickListener {
    /**
     * The parent fragment.
     */
    public final FileBrowserFragment fragment;

    /**
     * Constructor.
     *
     * @param item - the parent fragment.
     */
    public PermissionClickListener(FileBrowserFragment item) {
        this.fragment = item;
    }

    @Override
    public final void onClick(View v) {
        // The storage permission check runs only below Android 10 (Q). From Q on, the fragment
        // continues straight away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            WolframCloudApplication app =
                    this.fragment.app;
            // Check whether the first storage permission is granted.
            boolean permission =
                    (ContextCompat.checkSelfPermission(Objects.requireNonNull(app),
                            WolframCloudApplication.STORAGE_PERMISSIONS[0])
                            == PackageManager.PERMISSION_GRANTED);
            // Only the first entry of STORAGE_PERMISSIONS is checked, but the whole array is
            // requested. Request code 52 identifies this request when the result comes back.
            if (!permission) {
                // Request the storage permissions. The grant comes back to the activity, which
                // hands it to onPermissionGranted.
                this.fragment.pendingPermissionRequest = 52;
                ActivityCompat.requestPermissions(
                        this.fragment.hostActivity,
                        WolframCloudApplication.STORAGE_PERMISSIONS,
                        52);
                // continueWithStorageAccess does not run on this click when the permission is
                // missing.
                return;
            }
        }
        this.fragment.continueWithStorageAccess();
    }
}
