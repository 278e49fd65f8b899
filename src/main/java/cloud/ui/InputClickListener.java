package cloud.ui;

import android.view.View;

/**
 * Inserts an "Input" cell through the parent fragment when clicked.
 */
public final class InputClickListener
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
    public InputClickListener(FileBrowserFragment item) {
        this.fragment = item;
    }

    public final void onClick(View v) {
        // hideOverlays runs first. insertCell then gets the style name "Input" exactly as
        // written.
        this.fragment.hideOverlays();
        this.fragment.insertCell("Input");
    }
}
