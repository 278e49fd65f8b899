/*
 * Takes the URI array returned by a WebView file chooser and passes the first URI, resolved, to
 * the file browser fragment's picked-file handling; a null array is ignored.
 */
package cloud.ui;

import android.net.Uri;
import android.webkit.ValueCallback;

import java.util.Objects;

public final class FileChooserCallback implements ValueCallback {
    public final FileBrowserFragment owner;

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object value) {
        FileBrowserFragment fileBrowserFragment = this.owner;
        Uri[] uris = (Uri[]) value;
        Objects.requireNonNull(fileBrowserFragment);
        if (uris != null) {
            fileBrowserFragment.handlePickedFile(fileBrowserFragment.resolveUri(uris[0]));
        }
    }

    public FileChooserCallback(FileBrowserFragment fileBrowserFragment) {
        this.owner = fileBrowserFragment;
    }
}
