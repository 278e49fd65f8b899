package cloud.ui;

import android.net.Uri;
import android.webkit.ValueCallback;

import java.util.Objects;

public final class FileChooserCallback implements ValueCallback {
    public final FileBrowserFragment owner;

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        FileBrowserFragment fileBrowserFragment = this.owner;
        Uri[] uriArr = (Uri[]) obj;
        Objects.requireNonNull(fileBrowserFragment);
        // A null array leaves nothing to handle. When several files are picked, only the first URI
        // is used.
        if (uriArr != null) {
            fileBrowserFragment.handlePickedFile(fileBrowserFragment.resolveUri(uriArr[0]));
        }
    }

    public FileChooserCallback(FileBrowserFragment fileBrowserFragment) {
        this.owner = fileBrowserFragment;
    }
}
