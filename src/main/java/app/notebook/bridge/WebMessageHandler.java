/*
 * Receives JSON messages that the notebook web page posts through a JavaScript interface. It
 * parses each one, drops an exact repeat of the last selection-change message, and lets selection
 * changes update the editing and selection flags. dispatchMessage then picks one action by rid or
 * event and posts it as a task on a Handler. Replies chain through this state. In selection mode,
 * a selection change requests elements or an evaluatable check. Either reply requests move
 * directions, and the directions reply posts a raft update that carries elementsResponse.
 */
package app.notebook.bridge;

import android.content.ClipData;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.fenvetra.android.cloud.JsonUtil;
import cloud.ui.FileBrowserFragment;

import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.data.NotebookMessageResponse;

import java.util.List;

public class WebMessageHandler {
    /**
     * Set from evaluatable replies and cleared when a group is selected.
     */
    public boolean isCellEvaluatable;
    public String selectedCellId;
    public String selectedGroupId;
    /**
     * Taken from index 1 of the cursor position in a GET_SELECTION reply.
     */
    public double selectionOffset;
    /**
     * The latest GET_ELEMENTS reply, or an empty response after a single cell is selected. The
     * selection raft receives it.
     */
    public NotebookMessageResponse elementsResponse;
    public boolean selectionMode;
    /**
     * Updated by every scroll-position-change event.
     */
    public double scrollPosition;
    public boolean initialSelectionRequested;
    /**
     * Structured copy or cut data from the last copy or cut reply; the plain text goes to the
     * system clipboard.
     */
    public Object clipboardData;
    /**
     * GET_SELECTION replies are handled only while this is true, and handling one clears it.
     */
    public boolean selectionRequested;
    /**
     * Set when an initial-selection reply switches to editing, and cleared by the next selection
     * change.
     */
    public boolean selectionPending;
    public NotebookMessageResponse lastResponse;
    /**
     * True only while the message being handled is a selection change. Every other message resets
     * it in updateSelectionState.
     */
    public boolean selectionChangeSeen;
    /**
     * Raw text of the last selection-change message. Duplicates are detected by exact string
     * equality.
     */
    public String lastMessage;
    public WolframCloudApplication cloudApp;
    public Handler mainHandler;
    public boolean selectionInitialized;
    public FileBrowserFragment notebookView;
    /**
     * Together with selectionMode and selectionInitialized, this describes whether a cell is being
     * edited, elements are selected, or the initial selection is in place.
     */
    public boolean editingCell;

    public WebMessageHandler(FileBrowserFragment notebookView) {
        this.initialSelectionRequested = false;
        this.lastResponse = new NotebookMessageResponse();
        this.selectionInitialized = false;
        // The no-argument Handler binds to the looper of the constructing thread.
        // JavascriptInterface methods are called on a WebView background thread, so every UI
        // action is posted through it.
        this.mainHandler = new Handler();
        // While empty, no selection change has been recorded, so the first one is never treated as
        // a duplicate.
        this.lastMessage = "";
        this.cloudApp = WolframCloudApplication.instance;
        this.notebookView = notebookView;
    }

    /**
     * True only for a selection change whose getNotebookElements() is empty, getInCell() is null and both getSeparator() entries equal
     * the INITIAL_GET_SELECTION_SEPARATOR marker. getSeparator() must be non-null with at least two entries,
     * or this throws.
     */
    public final boolean isInitialSelection(NotebookMessageResponse resp) {
        return isSelectionChange(resp) && resp.getNotebookElements().isEmpty() && resp.getInCell() == null &&
                resp.getSeparator()[0] != null && resp.getSeparator()[0].equals("INITIAL_GET_SELECTION_SEPARATOR") &&
                resp.getSeparator()[1] != null && resp.getSeparator()[1].equals("INITIAL_GET_SELECTION_SEPARATOR");
    }

    /**
     * Editing applies to an empty selection outside any cell whose separator has a non-marker
     * entry, or to any selection change with both entries null. Elements plus a marker entry give
     * selection mode. The full initial pattern sets selectionInitialized, and anything else clears
     * all three flags. A null getSeparator() throws here.
     */
    public final void updateSelectionState(NotebookMessageResponse resp) {
        if (isSelectionChange(resp)) {
            selectionChangeSeen = true;
            selectionPending = false;
            // The trailing alternative stands alone: when both getSeparator() entries are null this branch is
            // taken whatever getNotebookElements() and getInCell() hold.
            if (resp.getNotebookElements().isEmpty() && resp.getInCell() == null &&
                    (resp.getSeparator()[0] != null &&
                            !resp.getSeparator()[0].equals("INITIAL_GET_SELECTION_SEPARATOR") ||
                            resp.getSeparator()[1] != null &&
                                    !resp.getSeparator()[1].equals("INITIAL_GET_SELECTION_SEPARATOR")) ||
                    (resp.getSeparator()[0] == null && resp.getSeparator()[1] == null)) {
                notebookView.isShowFontSizeBottomSheetSelected = false;
                notebookView.isShowInsertImageBottomSheetSelected = false;
                selectionInitialized = false;
                editingCell = true;
                selectionMode = false;
            } else if (!resp.getNotebookElements().isEmpty() && resp.getInCell() == null &&
                    (resp.getSeparator()[0] != null &&
                            resp.getSeparator()[0].equals("INITIAL_GET_SELECTION_SEPARATOR") ||
                            resp.getSeparator()[1] != null &&
                                    resp.getSeparator()[1].equals("INITIAL_GET_SELECTION_SEPARATOR"))) {
                // A non-empty getNotebookElements() with a marker entry switches from editing to selection mode.
                notebookView.isShowFontSizeBottomSheetSelected = false;
                notebookView.isShowInsertImageBottomSheetSelected = false;
                selectionInitialized = false;
                editingCell = false;
                selectionMode = true;
            } else if (isInitialSelection(resp)) {
                selectionInitialized = true;
                editingCell = false;
                selectionMode = false;
            } else {
                selectionInitialized = false;
                editingCell = false;
                selectionMode = false;
            }
        } else {
            selectionChangeSeen = false;
        }
    }

    /**
     * The first matching branch wins. When this follows updateSelectionState, branches after the
     * selectionChangeSeen test run only for messages that are not selection changes.
     */
    public final void dispatchMessage(NotebookMessageResponse resp) {
        if (resp.getRid() != null &&
                resp.getRid().equals("INSERT_FUNCTION_TEMPLATE") && resp.getSuccess()) {
            // A successful template insertion posts a MessageTask naming NOTEBOOK_KEYBOARD.
            mainHandler.post(new MessageTask(this, "NOTEBOOK_KEYBOARD"));
        } else if (resp.getRid() != null &&
                resp.getRid().equals("GET_FUNCTION_TEMPLATES")) {
            // Nothing is posted when getFunctionTemplatesImagesDataUris() is empty.
            if (!resp.getFunctionTemplatesImagesDataUris().isEmpty()) {
                mainHandler.post(new FunctionTemplatesUpdateTask(this, resp));
            }
        } else if (resp.getEvent() != null &&
                resp.getEvent().equals("autocompletions")) {
            mainHandler.post(new AutocompleteUpdateTask(this, resp));
        } else if (resp.getEvent() != null &&
                resp.getEvent().equals("activate-pull-to-refresh")) {
            // pull-to-refresh activation needs no handling here
        } else if (resp.getRid() != null &&
                resp.getRid().equals("NAVIGATE_PASTE_TEXT")) {
            mainHandler.post(
                    new MoveSelectionTask(this, "MOVE_SELECTION_DIRECTIONS_INSERTION_CELL"));
        } else if (resp.getRid() != null &&
                resp.getRid().equals("INSERT_CELL_OPTION")) {
            // Handled like an editor focus with a null value, which posts a FormKeyboardTask.
            onEditorFocus(null);
        } else if (resp.getRid() != null &&
                resp.getRid().equals("INITIAL_GET_SELECTION")) {
            // A marker in both getSeparator() entries restores the scroll position. Otherwise the notebook
            // switches to editing and an insertion raft is shown.
            if (resp.getSeparator() != null &&
                    resp.getSeparator()[0] != null &&
                    resp.getSeparator()[0].equals("INITIAL_GET_SELECTION_SEPARATOR") &&
                    resp.getSeparator()[1] != null &&
                    resp.getSeparator()[1].equals("INITIAL_GET_SELECTION_SEPARATOR")) {
                initialSelectionRequested = true;
                mainHandler.post(new RestoreScrollPositionTask(this));
            } else {
                editingCell = true;
                selectionMode = false;
                selectionPending = true;
                // The directions come from a newly created response, not from resp.
                List<String> directions = new NotebookMessageResponse().getMoveSelectionDirections();
                mainHandler.post(new RaftUpdateTask(this, "CELL_INSERTION_RAFT",
                        directions, resp));
            }
        } else if (resp.getEvent() != null &&
                resp.getEvent().equals("scroll-position-change")) {
            scrollPosition = resp.getTopScroll();
        } else if (resp.getRid() != null &&
                resp.getRid().equals("GET_SCROLL_POSITION_STORE_NOTEBOOK_STATE")) {
            final double y = resp.getTopScroll();
            mainHandler.post(new SaveScrollStateTask(this, y));
        } else if (selectionRequested &&
                resp.getRid() != null &&
                resp.getRid().equals("GET_SELECTION")) {
            // Clearing the flag first means another GET_SELECTION reply is ignored until the flag
            // is set again.
            selectionRequested = false;
            // getCursorPosition() must hold at least two entries; only index 1 is kept.
            selectionOffset = resp.getCursorPosition()[1];
            selectedCellId = resp.getInCell();
            mainHandler.post(new CheckEvaluatableTask(this, "IS_CELL_EVALUATABLE_KEYBOARD_WINDOW_POST_MESSAGE_RID"));
        } else if (selectionChangeSeen) {
            if (editingCell &&
                    !selectionMode) {
                mainHandler.post(
                        new MoveSelectionTask(this, "MOVE_SELECTION_DIRECTIONS_INSERTION_CELL"));
            } else if (!editingCell && selectionMode) {
                // selectionMode is only set true when getNotebookElements() is non-empty, so index 0 exists for this
                // message.
                NotebookMessageResponse.NotebookElement element =
                        resp.getNotebookElements().get(0);
                // A group drops any cell selection and fetches its elements. A single cell is
                // checked for evaluatability instead.
                if (element.type.equals("group")) {
                    isCellEvaluatable = false;
                    selectedCellId = null;
                    selectedGroupId = element.id;
                    final String groupId = selectedGroupId;
                    mainHandler.post(new GetElementsTask(this, groupId));
                } else {
                    selectedCellId = element.id;
                    selectedGroupId = null;
                    // A lone cell has no elements, so the selection raft later receives an empty
                    // response.
                    elementsResponse = new NotebookMessageResponse();
                    mainHandler.post(new CheckEvaluatableTask(this, "IS_CELL_EVALUATABLE_RAFT_WINDOW_POST_MESSAGE_RID"));
                }
            } else if (!editingCell && !selectionMode && !selectionRequested &&
                    !selectionInitialized) {
                // With all four flags false, nothing is being edited, selected, requested or
                // initialized, so a HideOverlaysTask is posted.
                mainHandler.post(new HideOverlaysTask(this));
            }
        } else if (resp.getRid() != null &&
                resp.getRid().equals("MOVE_SELECTION_DIRECTIONS_INSERTION_CELL")) {
            // A directions reply is ignored when the flags no longer match the mode it was
            // requested for.
            if (editingCell && !selectionMode) {
                List<String> directions = resp.getMoveSelectionDirections();
                NotebookMessageResponse emptyResponse =
                        new NotebookMessageResponse();
                mainHandler.post(new RaftUpdateTask(this, "CELL_INSERTION_RAFT",
                        directions, emptyResponse));
            }
        } else if (resp.getRid() != null &&
                resp.getRid().equals("MOVE_SELECTION_DIRECTIONS_SELECTION_CELL")) {
            if (!editingCell && selectionMode) {
                List<String> directions = resp.getMoveSelectionDirections();
                NotebookMessageResponse elementsResp =
                        elementsResponse;
                mainHandler.post(new RaftUpdateTask(this, "CELL_SELECTION_RAFT",
                        directions, elementsResp));
            }
        } else if (resp.getRid() != null &&
                resp.getRid().equals("GET_ELEMENTS")) {
            // Stored so that the following directions reply can pass it to the selection raft.
            elementsResponse = resp;
            mainHandler.post(
                    new MoveSelectionTask(this, "MOVE_SELECTION_DIRECTIONS_SELECTION_CELL"));
        } else if (resp.getRid() != null &&
                resp.getRid().equals("IS_CELL_EVALUATABLE_RAFT_WINDOW_POST_MESSAGE_RID")) {
            // In selection mode, the evaluatable reply leads on to a directions request; the
            // keyboard variant below reopens the keyboard instead.
            isCellEvaluatable = resp.getIsCellEvaluatable();
            mainHandler.post(
                    new MoveSelectionTask(this, "MOVE_SELECTION_DIRECTIONS_SELECTION_CELL"));
        } else if (resp.getRid() != null &&
                resp.getRid().equals("IS_CELL_EVALUATABLE_KEYBOARD_WINDOW_POST_MESSAGE_RID")) {
            isCellEvaluatable = resp.getIsCellEvaluatable();
            mainHandler.post(new MessageTask(this, "NOTEBOOK_KEYBOARD"));
        } else if (resp.getRid() != null && (resp.getRid().equals("NAVIGATE_COPY_TEXT") || resp.getRid().equals("NAVIGATE_CUT_TEXT"))) {
            // Copy and cut are handled alike: getCutCopyDataText() goes to the system clipboard and getCutCopyDataJsonObject() is kept in
            // clipboardData.
            ClipData clip = ClipData.newPlainText("CutCopyData", resp.getCutCopyDataText());
            notebookView.clipboardManager.setPrimaryClip(clip);
            clipboardData = resp.getCutCopyDataJsonObject();
        }
    }

    /**
     * Null-safe, so a failed or null parse counts as no selection change.
     */
    public final boolean isSelectionChange(NotebookMessageResponse resp) {
        return resp != null &&
                resp.getEvent() != null &&
                resp.getEvent().equals("selection-change");
    }

    @JavascriptInterface
    public void onEditorFocus(String value) {
        // Posts a FormKeyboardTask with the value, which may be null.
        mainHandler.post(new FormKeyboardTask(this, value));
    }

    @JavascriptInterface
    public void onEditorBlur(boolean isFocused) {
        // Posts a BlurActiveElementTask with the flag.
        mainHandler.post(new BlurActiveElementTask(this, isFocused));
    }

    @JavascriptInterface
    public void onInputFileElementClicked() {
    }

    @JavascriptInterface
    public void onJsonWindowMessageResponse(String message) {
        NotebookMessageResponse jsonResponse;
        // Any exception, including malformed JSON or a null getSeparator(), is logged and the message is
        // dropped.
        try {
            jsonResponse = JsonUtil.parseMessageResponse(message);
            boolean selectionChange = isSelectionChange(jsonResponse);
            // A selection-change message identical to the stored one is dropped. Only selection
            // changes replace lastMessage, and while it is non-empty it is parsed again on every
            // call.
            boolean duplicateSelection = !lastMessage.equals("") &&
                    isSelectionChange(JsonUtil.parseMessageResponse(lastMessage)) &&
                    selectionChange && lastMessage.equals(message);
            if (duplicateSelection)
                jsonResponse = null;
            else if (selectionChange)
                lastMessage = message;
            // A message matching isInitialSelection is neither stored nor dispatched, although it
            // has already become lastMessage.
            if (jsonResponse != null &&
                    !isInitialSelection(jsonResponse)) {
                lastResponse = jsonResponse;
                updateSelectionState(lastResponse);
                dispatchMessage(lastResponse);
            }
        } catch (Exception exc) {
            Log.e("NotebookService", "Window Post Message Response Reading JSON Exception: " + exc);
        }
    }
}
