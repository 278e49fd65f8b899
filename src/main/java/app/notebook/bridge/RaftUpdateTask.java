/*
 * Shows or refreshes the bottom sheet raft named by raftType, either CELL_INSERTION_RAFT or
 * CELL_SELECTION_RAFT; any other type does nothing. For each type, a raft already on the sheet is
 * redrawn only when something changed. Otherwise the overlays are cleared and the raft is shown
 * fresh. The fragment's raftDirections, selectionResponse and raftCellEvaluatable hold what was
 * last drawn, and they are compared with the incoming values to skip redraws.
 */
package app.notebook.bridge;

import android.widget.RelativeLayout;

import cloud.ui.SelectionRaftUpClickListener;
import cloud.ui.SelectionRaftDownClickListener;
import cloud.ui.CopyTextClickListener;
import cloud.ui.CutTextClickListener;
import cloud.ui.EvaluateSelectionClickListener;
import cloud.ui.PasteClickListener;
import cloud.ui.FileBrowserFragment;
import cloud.ui.GroupToggleClickListener;
import cloud.ui.NotebookLeftListener;
import cloud.ui.NotebookNavigateRightListener;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.data.NotebookMessageResponse;

import java.util.List;

public final class RaftUpdateTask implements Runnable {

    public final WebMessageHandler host;
    public final String raftType;
    public final List directions;
    public final NotebookMessageResponse response;

    /**
     * The constructor only stores its arguments; all the work happens in run, which changes views.
     */
    public RaftUpdateTask(WebMessageHandler host, String raftType, List directions, NotebookMessageResponse response) {
        this.host = host;
        this.raftType = raftType;
        this.directions = directions;
        this.response = response;
    }

    @Override
    public final void run() {

        // Nothing runs without an activity, because the selection branch below inflates through
        // requireActivity().
        if (host.notebookView.getActivity() == null) {
            return;
        }

        final FileBrowserFragment notebook = host.notebookView;
        // raftType must not be null, because equals is called on it.
        if (raftType.equals("CELL_INSERTION_RAFT")) {
            // The insertion raft is already showing, so it is rebuilt only when the directions changed.
            // If raftDirections is null, nothing happens.
            if (notebook.bottomSheetLayout.isSheetShowing() && notebook.bottomSheetLayout.getSheetView().findViewById(R.id.cell_insertion_raft) != null) {
                if (notebook.raftDirections != null && !notebook.raftDirections.equals(directions)) {
                    notebook.raftDirections = directions;
                    // Here the directions are stored before showCellInsertionRaft runs, the
                    // reverse of the order used when the raft is first shown.
                    notebook.showCellInsertionRaft(directions);
                }
            } else if (!notebook.bottomSheetLayout.isSheetShowing() || notebook.bottomSheetLayout.getSheetView().findViewById(R.id.cell_insertion_raft) == null) {
                notebook.hideOverlays();
                // Overlays are hidden and the selection is reset before the raft is drawn;
                // raftDirections is then set to the directions that were drawn.
                notebook.resetSelection();
                notebook.showCellInsertionRaft(directions);
                notebook.raftDirections = directions;
            }
        } else if (raftType.equals("CELL_SELECTION_RAFT")) {
            // A raft counts as showing when its root view id can be found in the current sheet
            // view.
            if (notebook.bottomSheetLayout.isSheetShowing() && notebook.bottomSheetLayout.getSheetView().findViewById(R.id.cell_selection_raft) != null) {

                // Leave the raft as it is when the directions are unset or unchanged, the stored
                // response has the same elements, and the evaluatable state is unchanged
                if (notebook.raftDirections == null || notebook.raftDirections.equals(directions)) {
                    if ((notebook.selectionResponse != null && notebook.selectionResponse.getNotebookElements().equals(response.getNotebookElements()))
                            && notebook.raftCellEvaluatable == notebook.selection.isCellEvaluatable) {
                        // This early return keeps the stored values as they are, including a null
                        // raftDirections.
                        return;
                    }
                }

                // All three remembered values are updated before drawing, so the next event
                // compares against this draw.
                notebook.raftDirections = directions;
                notebook.selectionResponse = response;
                notebook.raftCellEvaluatable = notebook.selection.isCellEvaluatable;
                // The response passed here is the new one, the same object just stored in
                // selectionResponse.
                notebook.showCellSelectionRaft(directions, response);
            } else if (!notebook.bottomSheetLayout.isSheetShowing() || notebook.bottomSheetLayout.getSheetView().findViewById(R.id.cell_selection_raft) == null) {
                // Old raft content is removed before a fresh selection layout is added. The layout
                // is inflated without attaching, because showWithSheetView adds it.
                notebook.hideOverlays();
                RelativeLayout selectionRaft = (RelativeLayout) notebook.requireActivity().getLayoutInflater()
                .inflate(R.layout.cell_selection_raft, notebook.bottomSheetLayout, false);

                notebook.bottomSheetLayout.showWithSheetView(selectionRaft, notebook.raftCallback);
                notebook.bottomSheetLayout.setInterceptContentTouch(false);
                // The fragment's button fields are replaced with views from this new layout, so
                // they refer to the raft now on screen.
                notebook.cutButton = selectionRaft.findViewById(R.id.cut_cell_selection_raft_button);
                notebook.openCloseGroupButton = selectionRaft.findViewById(R.id.open_close_group_cell_selection_raft_button);
                notebook.evaluateButton = selectionRaft.findViewById(R.id.evaluate_cell_selection_raft_button);
                notebook.evaluateTextView = selectionRaft.findViewById(R.id.evaluate_cell_selection_raft_textview);
                notebook.pasteButton = selectionRaft.findViewById(R.id.paste_cell_selection_raft_button);
                notebook.copyButton = selectionRaft.findViewById(R.id.copy_cell_selection_raft_button);
                notebook.leftButton = selectionRaft.findViewById(R.id.left_cell_selection_raft_button);
                notebook.rightButton = selectionRaft.findViewById(R.id.right_cell_selection_raft_button);
                notebook.upButton = selectionRaft.findViewById(R.id.up_cell_selection_raft_button);
                notebook.downButton = selectionRaft.findViewById(R.id.down_cell_selection_raft_button);
                notebook.cutButton.setOnClickListener(new CutTextClickListener(notebook));
                notebook.openCloseGroupButton.setOnClickListener(new GroupToggleClickListener(notebook));
                notebook.evaluateButton.setOnClickListener(new EvaluateSelectionClickListener(notebook));
                notebook.pasteButton.setOnClickListener(new PasteClickListener(notebook));
                notebook.copyButton.setOnClickListener(new CopyTextClickListener(notebook));
                notebook.leftButton.setOnClickListener(new NotebookLeftListener(notebook));
                notebook.rightButton.setOnClickListener(new NotebookNavigateRightListener(notebook));
                notebook.upButton.setOnClickListener(new SelectionRaftUpClickListener(notebook));
                notebook.downButton.setOnClickListener(new SelectionRaftDownClickListener(notebook));
                // On this path selectionResponse and raftCellEvaluatable keep their earlier values.
                notebook.showCellSelectionRaft(directions, response);
                // Unlike the update branch above, raftDirections is set only after the raft is
                // drawn here.
                notebook.raftDirections = directions;
            }
        }
    }
}
