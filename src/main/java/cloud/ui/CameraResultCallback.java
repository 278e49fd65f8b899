package cloud.ui;

import android.net.Uri;

import java.util.Objects;

public final class CameraResultCallback implements b.a.e.b_2 {
    public final FileBrowserFragment owner;

    @Override // b.a.e.b_2
    public final void a(Object obj) {
        FileBrowserFragment fileBrowserFragment = this.owner;
        int i = FileBrowserFragment.DEFAULT_ARG;
        Objects.requireNonNull(fileBrowserFragment);
        // Needs a true result and an existing capture file. A false result or a missing file
        // imports nothing.
        if (((Boolean) obj).booleanValue() && fileBrowserFragment.cameraFile != null) {
            fileBrowserFragment.handlePickedFile(fileBrowserFragment.resolveUri(Uri.fromFile(fileBrowserFragment.cameraFile)));
        }
    }

    public CameraResultCallback(FileBrowserFragment fileBrowserFragment) {
        this.owner = fileBrowserFragment;
    }
}
