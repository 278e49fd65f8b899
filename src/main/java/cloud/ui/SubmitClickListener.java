package cloud.ui;

import android.view.View;

public final class SubmitClickListener implements View.OnClickListener {

    public final FileBrowserFragment fragment;

    public SubmitClickListener(FileBrowserFragment fragment) {  this.fragment = fragment; }

    @Override
    public final void onClick(View view)  {

        FileBrowserFragment fragment = this.fragment;
        // hideOverlays always runs immediately before submit, on every click.
        fragment.hideOverlays();

        fragment.submit();
    }

}
