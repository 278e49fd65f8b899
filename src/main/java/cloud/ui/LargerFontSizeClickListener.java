package cloud.ui;

import android.view.View;

public final class LargerFontSizeClickListener implements View.OnClickListener {
    public final FileBrowserFragment owner;

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        // Each click asks the owning file browser for option 2; the clicked view is ignored.
        this.owner.changeMagnification(2);
    }

    public LargerFontSizeClickListener(FileBrowserFragment fileBrowserFragment) {
        this.owner = fileBrowserFragment;
    }
}
