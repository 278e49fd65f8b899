package app.notebook.bridge;

import app.cloud.connection.WolframCloudConnection;

import java.util.List;

/**
 * Implemented by notebook hosts; each method is a one-way notification without a result.
 */
public interface NotebookCallback {
    public void onNotebookReady();
    public void onCellListChanged(List<String> cellList, List<String> groupList);
    public void onSelectionCleared();
    public void onEditorStateChanged(WolframCloudConnection conn, boolean isEditingNotebook);
}
