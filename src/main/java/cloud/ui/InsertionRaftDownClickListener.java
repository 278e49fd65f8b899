/*
 * On each click, moves the file browser's selection down by calling moveSelectionDown with
 * CELL_INSERTION_RAFT.
 */
package cloud.ui;

import android.view.View;

public final class InsertionRaftDownClickListener
      implements View.OnClickListener  {

    public final FileBrowserFragment fragment;

    public InsertionRaftDownClickListener(FileBrowserFragment fragment) { this.fragment = fragment; }

    @Override
    public final void onClick(View view) {
        this.fragment.moveSelectionDown("CELL_INSERTION_RAFT");

    }

}
