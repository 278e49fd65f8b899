/*
 * Connects JavaScript in a notebook or form WebView to the hosting fragment, deciding which
 * keyboard, raft or bottom sheet to show. JavaScript calls the annotated methods on a WebView
 * background thread. Each window-post-message JSON reply is parsed, and a repeated
 * selection-change event is dropped. decideKeyboard then sets the cell-insertion or cell-selection
 * mode flags, and handleNotebookMessageResponse routes the reply by its rid or event. Many
 * branches send a further JavaScript query tagged with another rid, so replies form chains such as
 * selection-change, then is-cell-evaluatable, then move-selection-directions, then raft. UI work
 * is posted to a Handler bound to the thread that built this object, while the mode and selection
 * fields are shared state across these calls.
 */
package com.fenvetra.android.cloud.interfaces;

import android.content.ClipData;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.fenvetra.android.cloud.JsonUtil;
import com.fenvetra.android.cloud.WolframCloudApplication;
import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;
import com.fenvetra.android.cloud.data.NotebookMessageResponse;
import com.fenvetra.android.cloud.fragment.WolframCloudFileWebViewFragment;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewInterface {

    /**
     * Public selection and scroll state, written by the reply branches below and by
     * onEditorFocusHandler, and readable by other code holding this interface.
     */
    public double cursorPositionTop;
    public int scrollPositionTop;
    public String selectedCellId;
    public String selectedGroupId;
    public boolean isSelectedCellEvaluatable;
    public boolean isEmptyNotebook;
    /**
     * Set to true only when an INITIAL_GET_SELECTION reply carries the marker in both separator
     * slots; nothing in this class resets it.
     */
    public boolean isInitialSelectionMessage = false;
    /**
     * The *_RID values tag requests, and each is compared with getRid() of a reply to pick its
     * branch; the *_EVENT values are compared with getEvent() instead.
     */
    public final static String DISMISS_SELECTION_WINDOW_POST_MESSAGE_RID = "DISMISS_SELECTION";
    public final static String NAVIGATE_PASTE_TEXT_WINDOW_POST_MESSAGE_RID = "NAVIGATE_PASTE_TEXT";
    public final static String NAVIGATE_CUT_TEXT_WINDOW_POST_MESSAGE_RID = "NAVIGATE_CUT_TEXT";
    public final static String NAVIGATE_COPY_TEXT_WINDOW_POST_MESSAGE_RID = "NAVIGATE_COPY_TEXT";
    public final static String CUT_COPY_JSON_ARRAY_TEXT_DATA_LABEL = "CutCopyData";
    public final static String GET_SCROLL_POSITION_STORE_NOTEBOOK_STATE_WINDOW_POST_MESSAGE_RID = "GET_SCROLL_POSITION_STORE_NOTEBOOK_STATE";
    public final static String GET_SCROLL_POSITION_SHOW_WCKEYBOARD_WINDOW_POST_MESSAGE_RID = "GET_SCROLL_POSITION_SHOW_WCKEYBOARD";
    public final static String GET_SELECTION_WINDOW_POST_MESSAGE_RID = "GET_SELECTION";
    public final static String SET_SCROLL_POSITION_WINDOW_POST_MESSAGE_RID = "SET_SCROLL_POSITION";
    public final static String INITIAL_GET_SELECTION_WINDOW_POST_MESSAGE_RID = "INITIAL_GET_SELECTION";
    public final static String GET_ELEMENTS_WINDOW_POST_MESSAGE_RID = "GET_ELEMENTS";
    public final static String INSERT_CELL_OPTION_WINDOW_POST_MESSAGE_RID = "INSERT_CELL_OPTION";
    public final static String INSERT_AUTOCOMPLETION_WINDOW_POST_MESSAGE_RID = "INSERT_AUTOCOMPLETION";
    public final static String INSERT_FUNCTION_TEMPLATE_WINDOW_POST_MESSAGE_RID = "INSERT_FUNCTION_TEMPLATE";
    public final static String SCROLL_POSITION_CHANGE_EVENT_LISTENER_WINDOW_POST_MESSAGE_RID = "SCROLL_POSITION_CHANGE_EVENT_LISTENER";
    public final static String SCROLL_POSITION_CHANGE_WINDOW_POST_MESSAGE_EVENT = "scroll-position-change";
    public final static String ACTIVATE_PULL_TO_REFRESH_EVENT_LISTENER_WINDOW_POST_MESSAGE_RID = "ACTIVATE_PULL_TO_REFRESH_EVENT_LISTENER";
    public final static String ACTIVATE_PULL_TO_REFRESH_WINDOW_POST_MESSAGE_EVENT = "activate-pull-to-refresh";
    public final static String AUTOCOMPLETIONS_EVENT_LISTENER_WINDOW_POST_MESSAGE_RID = "AUTOCOMPLETIONS_EVENT_LISTENER";
    public final static String AUTOCOMPLETIONS_WINDOW_POST_MESSAGE_EVENT = "autocompletions";
    public final static String SELECTION_CHANGE_EVENT_LISTENER_WINDOW_POST_MESSAGE_RID = "SELECTION_CHANGE_EVENT_LISTENER";
    public final static String SELECTION_CHANGE_WINDOW_POST_MESSAGE_EVENT = "selection-change";
    public final static String ABORT_EVALUATION_WINDOW_POST_MESSAGE_RID = "ABORT_EVALUATION";
    public final static String BACKING_OUT_OF_DOCUMENTATION_GET_SELECTION_WINDOW_POST_MESSAGE_RID = "BACKING_OUT_OF_DOCUMENTATION_GET_SELECTION";
    public final static String EVALUATE_SELECTION_WINDOW_POST_MESSAGE_RID = "EVALUATE_SELECTION";
    public final static String NAVIGATE_DOWN_WINDOW_POST_MESSAGE_RID = "NAVIGATE_DOWN";
    public final static String NAVIGATE_UP_WINDOW_POST_MESSAGE_RID = "NAVIGATE_UP";
    public final static String NAVIGATE_LEFT_WINDOW_POST_MESSAGE_RID = "NAVIGATE_LEFT";
    public final static String NAVIGATE_RIGHT_WINDOW_POST_MESSAGE_RID = "NAVIGATE_RIGHT";
    public final static String NAVIGATE_EVALUATION_WINDOW_POST_MESSAGE_RID = "NAVIGATE_EVALUATION";
    public final static String NAVIGATE_PREVIOUS_WINDOW_POST_MESSAGE_RID = "NAVIGATE_PREVIOUS";
    public final static String NAVIGATE_NEXT_WINDOW_POST_MESSAGE_RID = "NAVIGATE_NEXT";
    public final static String NAVIGATE_OPEN_CLOSE_GROUP_WINDOW_POST_MESSAGE_RID = "NAVIGATE_OPEN_CLOSE_GROUP";
    public final static String GET_FUNCTION_TEMPLATES_WINDOW_POST_MESSAGE_RID = "GET_FUNCTION_TEMPLATES";
    public final static String MAGNIFICATION_WINDOW_POST_MESSAGE_RID = "MAGNIFICATION";
    public final static String NOTEBOOK_MESSAGE_RESPONSE_INITIAL_GET_SELECTION_SEPARATOR = "INITIAL_GET_SELECTION_SEPARATOR";
    /**
     * Private rids exist so that the same JavaScript query can be sent for two flows, letting the
     * reply branch pick the raft path or the keyboard path.
     */
    private final static String IS_CELL_EVALUATABLE_RAFT_WINDOW_POST_MESSAGE_RID = "IS_CELL_EVALUATABLE_RAFT_WINDOW_POST_MESSAGE_RID";
    private final static String IS_CELL_EVALUATABLE_KEYBOARD_WINDOW_POST_MESSAGE_RID = "IS_CELL_EVALUATABLE_KEYBOARD_WINDOW_POST_MESSAGE_RID";
    private final static String MOVE_SELECTION_DIRECTIONS_INSERTION_CELL_WINDOW_POST_MESSAGE_RID = "MOVE_SELECTION_DIRECTIONS_INSERTION_CELL";
    private final static String MOVE_SELECTION_DIRECTIONS_SELECTION_CELL_WINDOW_POST_MESSAGE_RID = "MOVE_SELECTION_DIRECTIONS_SELECTION_CELL";
    private WolframCloudFileWebViewFragment mWolframCloudFileWebViewFragment;
    private boolean isEditorFocus;
    private boolean isPullToRefreshActive;
    /**
     * Starts as an empty response and is replaced only by replies that pass the duplicate and
     * all-null filters.
     */
    private NotebookMessageResponse notebookMessageResponse = new NotebookMessageResponse();
    /**
     * Holds the GET_ELEMENTS reply for a group selection, or a fresh empty response for a cell
     * selection, and is handed to the CELL_SELECTION_RAFT.
     */
    public NotebookMessageResponse notebookGetElementsMessageResponse;
    /**
     * Mode flags from decideKeyboard: insertion true with selection false means the insertion
     * raft, the reverse means the selection raft, and both false means neither.
     */
    private boolean mIsCellSelectionKeyboard;
    private boolean mIsCellInsertionKeyboard;
    /**
     * True only while the latest accepted reply was a selection-change event; decideKeyboard
     * clears it for any other reply.
     */
    private boolean mSelectionChangeEvent;
    /**
     * Read only by the hide branch of a selection change, so a pure de-selection event does not
     * hide the keyboard.
     */
    private boolean mAreAllSelectionChangeAttributesNull = false;
    /**
     * Handler() binds to the Looper of the constructing thread, so posted work runs there instead
     * of on the JavaScript bridge thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Last accepted selection-change JSON string; the empty string means none has been seen yet,
     * and other replies never overwrite it.
     */
    private String mPreviousNotebookMessageJsonResponseString = "";
    private WolframCloudApplication mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
    public JSONObject cutCopyJsonObjectData;

    /**
     * Must run on a thread that has a Looper, because the Handler field initializer requires one.
     */
    public WebViewInterface(WolframCloudFileWebViewFragment wolframCloudFileWebViewFragment) {
        mWolframCloudFileWebViewFragment = wolframCloudFileWebViewFragment;
    }

    @JavascriptInterface
    public void onInputFileElementClicked() {
        // Passes false, so on API 19 the disabled-upload dialog appears unless the release starts
        // with 4.4.3 or 4.4.4; on any other SDK it never appears.
        if (!isFileUploadAvailable(false)) {
            mHandler.post(() -> mWolframCloudFileWebViewFragment.showHtmlInputFileElementDisabledDialogFragment());
        }
    }

    // On API 19 file upload only works on 4.4.3 and 4.4.4, and never when a correct MIME type is needed
    private static boolean isFileUploadAvailable(boolean needsCorrectMimeType) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
            return true;
        }
        // A null release becomes "", which fails both prefix checks; for example, "4.4.2" gives
        // false, and "4.4.4" gives true only when no correct MIME type is needed.
        String version = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
        return !needsCorrectMimeType && (version.startsWith("4.4.3") || version.startsWith("4.4.4"));
    }

    @JavascriptInterface
    public void onEditorFocus(String cursorPositionYString) {
        // JavaScript interface methods run on a WebView background thread, so the focus handling
        // is posted to the Handler's thread.
        mHandler.post(() -> onEditorFocusHandler(cursorPositionYString));
    }

    @JavascriptInterface
    public void onEditorBlur(boolean hideKeyboard) {
        mHandler.post(() -> onEditorBlurHandler(hideKeyboard));
    }

    @JavascriptInterface
    public void onJsonWindowMessageResponse(String currentJsonResponseString) {
        // Handling Window Post Message Notebook Response
        try {
            // If this parse throws, nothing below runs and no field changes.
            NotebookMessageResponse notebookMessageResponseLocal = JsonUtil.readJsonWindowMessageResponse(currentJsonResponseString);
            //Eliminating selection-change event called twice
            boolean isCurrentNotebookMessageResponseSelectionChangeEvent = isSelectionChangeEvent(notebookMessageResponseLocal);
            boolean isPreviousNotebookMessageResponseSelectionChangeEvent;
            if (mPreviousNotebookMessageJsonResponseString.equals("")) {
                isPreviousNotebookMessageResponseSelectionChangeEvent = false;
            } else {
                NotebookMessageResponse previousNotebookMessageResponse = JsonUtil.readJsonWindowMessageResponse(mPreviousNotebookMessageJsonResponseString);
                isPreviousNotebookMessageResponseSelectionChangeEvent = isSelectionChangeEvent(previousNotebookMessageResponse);
            }
            // Drops a selection-change only when the previous accepted selection-change string is
            // identical; for example, two equal selection-change strings with other replies
            // between them still count as a repeat.
            boolean isSelectionChangeEventCalledTwice = (isPreviousNotebookMessageResponseSelectionChangeEvent && isCurrentNotebookMessageResponseSelectionChangeEvent
                    && mPreviousNotebookMessageJsonResponseString.equals(currentJsonResponseString));
            if (isSelectionChangeEventCalledTwice) {
                notebookMessageResponseLocal = null;
            } else if (isCurrentNotebookMessageResponseSelectionChangeEvent) {
                mPreviousNotebookMessageJsonResponseString = currentJsonResponseString;
            }
            // Replies that are selection-change events with no elements, no cell and both
            // separators equal to the marker are discarded before decideKeyboard, so they change
            // no mode flag.
            if (notebookMessageResponseLocal != null && !areAllSelectionChangeAttributesNull(notebookMessageResponseLocal)) {
                notebookMessageResponse = notebookMessageResponseLocal;
                // decideKeyboard must run first because several branches below read the mode flags
                // it sets from this same reply.
                decideKeyboard(notebookMessageResponse);
                handleNotebookMessageResponse(notebookMessageResponse);
            }
        } catch (IOException | JSONException e) {
            Log.e("Wolfram Cloud", "Window Post Message Response Reading JSON Exception: " + e);
        }
    }

    /**
     * One if-else chain picks one branch per reply, so order matters: rid and event matches come
     * before the mSelectionChangeEvent branch, and the editor-focus GET_SELECTION branch comes
     * before it too.
     */
    private void handleNotebookMessageResponse(NotebookMessageResponse notebookMessageResponse){
        if (notebookMessageResponse.getRid() != null && notebookMessageResponse.getRid().equals(INSERT_FUNCTION_TEMPLATE_WINDOW_POST_MESSAGE_RID)
                && notebookMessageResponse.getIsSuccess()) {
            // The keyboard is shown again only when the template insertion reports success.
            postShowKeyboardRunnable("NOTEBOOK_KEYBOARD");
        } else if (notebookMessageResponse.getRid() != null && notebookMessageResponse.getRid().equals(GET_FUNCTION_TEMPLATES_WINDOW_POST_MESSAGE_RID)) {
            //check for function-templates window post message response rid
            if (!notebookMessageResponse.getFunctionTemplateImagesDataUris().isEmpty()) {
                postShowWolframCloudFunctionTemplates(notebookMessageResponse);
            }
        } else if (notebookMessageResponse.getEvent() != null && notebookMessageResponse.getEvent().equals(AUTOCOMPLETIONS_WINDOW_POST_MESSAGE_EVENT)) {
            postShowAutocompletionsView(notebookMessageResponse);
        } else if (notebookMessageResponse.getEvent() != null && notebookMessageResponse.getEvent().equals(ACTIVATE_PULL_TO_REFRESH_WINDOW_POST_MESSAGE_EVENT)) {
            // Only sets the flag; nothing is posted for this event.
            isPullToRefreshActive = true;
        } else if (notebookMessageResponse.getRid() != null && notebookMessageResponse.getRid().equals(NAVIGATE_PASTE_TEXT_WINDOW_POST_MESSAGE_RID)) {
            postMoveSelectionDirectionsJsRunnable(MOVE_SELECTION_DIRECTIONS_INSERTION_CELL_WINDOW_POST_MESSAGE_RID);
        } else if (notebookMessageResponse.getRid() != null && notebookMessageResponse.getRid().equals(INSERT_CELL_OPTION_WINDOW_POST_MESSAGE_RID)) {
            // Goes through the public entry point so focus handling is still posted; a null string
            // is passed, and only the form branch of onEditorFocusHandler parses it.
            onEditorFocus(null);
        } else if (notebookMessageResponse.getRid() != null && notebookMessageResponse.getRid().equals(INITIAL_GET_SELECTION_WINDOW_POST_MESSAGE_RID)) {
            // Both separator slots must hold the marker to apply the stored notebook state; any
            // other value, including a null array, is handled as an empty notebook.
            if (notebookMessageResponse.getSeparator() != null && notebookMessageResponse.getSeparator()[0] != null && notebookMessageResponse.getSeparator()[0].equals(NOTEBOOK_MESSAGE_RESPONSE_INITIAL_GET_SELECTION_SEPARATOR) &&
                    notebookMessageResponse.getSeparator()[1] != null && notebookMessageResponse.getSeparator()[1].equals(NOTEBOOK_MESSAGE_RESPONSE_INITIAL_GET_SELECTION_SEPARATOR)) {
                isInitialSelectionMessage = true;
                postApplyNotebookStateRunnable();
            } else {
                //Empty notebook: show the cell insertion raft without move selection directions
                mIsCellInsertionKeyboard = true;
                mIsCellSelectionKeyboard = false;
                isEmptyNotebook = true;
                // Uses the directions of a freshly built response instead of asking JavaScript,
                // because an empty notebook has nothing to move between.
                postShowRaftRunnable("CELL_INSERTION_RAFT", new NotebookMessageResponse().getMoveSelectionDirections(), notebookMessageResponse);
            }
        } else if (notebookMessageResponse.getEvent() != null && notebookMessageResponse.getEvent().equals(SCROLL_POSITION_CHANGE_WINDOW_POST_MESSAGE_EVENT)) {
            // Updated directly on the bridge thread without posting, since only a field changes.
            scrollPositionTop = notebookMessageResponse.getTopScroll();
        } else if (notebookMessageResponse.getRid() != null && notebookMessageResponse.getRid().equals(GET_SCROLL_POSITION_STORE_NOTEBOOK_STATE_WINDOW_POST_MESSAGE_RID)) {
            postStoreNotebookStateRunnable(notebookMessageResponse.getTopScroll());
        } else if (isEditorFocus && notebookMessageResponse.getRid() != null && notebookMessageResponse.getRid().equals(GET_SELECTION_WINDOW_POST_MESSAGE_RID)) {
            //Editor Focus for Keyboard
            isEditorFocus = false;
            // Takes element 1 of the cursor position array, then asks whether the focused cell can
            // be evaluated, with the keyboard rid so the reply shows the notebook keyboard.
            cursorPositionTop = notebookMessageResponse.getCursorPosition()[1];
            selectedCellId = notebookMessageResponse.getInCell();
            postLoadIsCellEvaluatableJsRunnable(IS_CELL_EVALUATABLE_KEYBOARD_WINDOW_POST_MESSAGE_RID);
        } else if (mSelectionChangeEvent) {
            //Selection Change Raft
            if ((mIsCellInsertionKeyboard && !mIsCellSelectionKeyboard)) {
                //WC Cell Insertion WC Keyboard
                postMoveSelectionDirectionsJsRunnable(MOVE_SELECTION_DIRECTIONS_INSERTION_CELL_WINDOW_POST_MESSAGE_RID);
            } else if (!mIsCellInsertionKeyboard && mIsCellSelectionKeyboard) {
                //WC Group or Cell Selection WC Keyboard
                NotebookMessageResponse.NotebookElement notebookFirstElement = notebookMessageResponse.getElements().get(0);
                // Only the first element is inspected: type "group" takes the group path, and any
                // other type is treated as a single cell.
                if (notebookFirstElement.type.equals("group")) {
                    //WC Group Selection WC Keyboard
                    isSelectedCellEvaluatable = false;
                    selectedCellId = null;
                    selectedGroupId = notebookFirstElement.id;
                    // The group path continues in the GET_ELEMENTS branch, which stores the
                    // elements and then asks for move-selection directions.
                    postLoadGetElementsJsRunnable(notebookFirstElement.id);
                } else {
                    //WC Cell Selection WC Keyboard
                    selectedCellId = notebookFirstElement.id;
                    selectedGroupId = null;
                    // Replaces any earlier group elements so a later CELL_SELECTION_RAFT does not
                    // show stale group data.
                    notebookGetElementsMessageResponse = new NotebookMessageResponse();
                    postLoadIsCellEvaluatableJsRunnable(IS_CELL_EVALUATABLE_RAFT_WINDOW_POST_MESSAGE_RID);
                }
            } else if (!mIsCellInsertionKeyboard && !mIsCellSelectionKeyboard && !isEditorFocus && !mAreAllSelectionChangeAttributesNull) {
                //hide only for an actual selection and not just a de-selection event
                postHideKeyboardOrBottomSheet();
            }
        } else if (notebookMessageResponse.getRid() != null && notebookMessageResponse.getRid().equals(MOVE_SELECTION_DIRECTIONS_INSERTION_CELL_WINDOW_POST_MESSAGE_RID)) {
            //WC Cell Insertion WC Keyboard
            if ((mIsCellInsertionKeyboard && !mIsCellSelectionKeyboard)) {
                postShowRaftRunnable("CELL_INSERTION_RAFT", notebookMessageResponse.getMoveSelectionDirections(), new NotebookMessageResponse());
            }
        } else if (notebookMessageResponse.getRid() != null && notebookMessageResponse.getRid().equals(MOVE_SELECTION_DIRECTIONS_SELECTION_CELL_WINDOW_POST_MESSAGE_RID)) {
            //WC Cell Selection WC Keyboard
            if ((!mIsCellInsertionKeyboard && mIsCellSelectionKeyboard)) {
                postShowRaftRunnable("CELL_SELECTION_RAFT", notebookMessageResponse.getMoveSelectionDirections(), notebookGetElementsMessageResponse);
            }
        } else if (notebookMessageResponse.getRid() != null && notebookMessageResponse.getRid().equals(GET_ELEMENTS_WINDOW_POST_MESSAGE_RID)) {
            //WC Cell Selection WC Keyboard
            notebookGetElementsMessageResponse = notebookMessageResponse;
            postMoveSelectionDirectionsJsRunnable(MOVE_SELECTION_DIRECTIONS_SELECTION_CELL_WINDOW_POST_MESSAGE_RID);
        } else if (notebookMessageResponse.getRid() != null && notebookMessageResponse.getRid().equals(IS_CELL_EVALUATABLE_RAFT_WINDOW_POST_MESSAGE_RID)) {
            //WC Cell Selection WC Keyboard
            isSelectedCellEvaluatable = notebookMessageResponse.isCellEvaluatable();
            postMoveSelectionDirectionsJsRunnable(MOVE_SELECTION_DIRECTIONS_SELECTION_CELL_WINDOW_POST_MESSAGE_RID);
        } else if (notebookMessageResponse.getRid() != null && notebookMessageResponse.getRid().equals(IS_CELL_EVALUATABLE_KEYBOARD_WINDOW_POST_MESSAGE_RID)) {
            //WC Cell Editor Focus WC Keyboard
            isSelectedCellEvaluatable = notebookMessageResponse.isCellEvaluatable();
            postShowKeyboardRunnable("NOTEBOOK_KEYBOARD");
        } else if (notebookMessageResponse.getRid() != null && (notebookMessageResponse.getRid().equals(NAVIGATE_COPY_TEXT_WINDOW_POST_MESSAGE_RID) || notebookMessageResponse.getRid().equals(NAVIGATE_CUT_TEXT_WINDOW_POST_MESSAGE_RID))) {
            // The plain-text form goes to the system clipboard under the CutCopyData label, and
            // the JSON form is kept in the public cutCopyJsonObjectData field.
            ClipData clipData = ClipData.newPlainText(CUT_COPY_JSON_ARRAY_TEXT_DATA_LABEL, notebookMessageResponse.getCutCopyDataText());
            mWolframCloudFileWebViewFragment.clipboardManager.setPrimaryClip(clipData);
            cutCopyJsonObjectData = notebookMessageResponse.getCutCopyDataJsonObject();
        }
    }

    private void onEditorFocusHandler(String cursorPositionYString) {
        // Set before the query so that the GET_SELECTION reply branch acts on it; that branch
        // clears the flag again.
        isEditorFocus = true;
        if (mWolframCloudFileWebViewFragment.isNotebook()) {
            mWolframCloudFileWebViewFragment.loadGetSelectionJs();
        } else {
            scrollPositionTop = mWolframCloudFileWebViewFragment.getWebViewScrollY();
            // Division binds before subtraction, so only the scroll is scaled by density; for
            // example, "300" with scrollY 600 and density 2.0 gives 300 - 300 = 0.0.
            cursorPositionTop = Integer.parseInt(cursorPositionYString) - scrollPositionTop / mWolframCloudApplication.getDisplayMetrics(mWolframCloudFileWebViewFragment.getActivity()).density;
            mWolframCloudFileWebViewFragment.showKeyboard("FORM_KEYBOARD");
        }
    }

    /**
     * Does nothing when hideKeyboard is false; otherwise it resets the WebView top margin before
     * blurring the active element.
     */
    public void onEditorBlurHandler(boolean hideKeyboard) {
        if (hideKeyboard) {
            mWolframCloudFileWebViewFragment.setTopMarginScrollWebView(false);
            mWolframCloudFileWebViewFragment.blurActiveElementWebView();
        }
    }

    /**
     * For selection-change replies, picks insertion mode, selection mode or neither, and resets
     * the bottom-sheet flags when a mode is entered; any other reply only clears
     * mSelectionChangeEvent.
     */
    private void decideKeyboard(NotebookMessageResponse notebookMessageResponse) {
        if (isSelectionChangeEvent(notebookMessageResponse)) {
            mSelectionChangeEvent = true;
            isEmptyNotebook = false;
            // Insertion mode when nothing is selected, no cell holds the caret and a separator is
            // present that is not the marker, or when both separators are null.
            if ((notebookMessageResponse.getElements().isEmpty() && notebookMessageResponse.getInCell() == null
                    && ((notebookMessageResponse.getSeparator()[0] != null && !notebookMessageResponse.getSeparator()[0].equals(NOTEBOOK_MESSAGE_RESPONSE_INITIAL_GET_SELECTION_SEPARATOR))
                    || (notebookMessageResponse.getSeparator()[1] != null && !notebookMessageResponse.getSeparator()[1].equals(NOTEBOOK_MESSAGE_RESPONSE_INITIAL_GET_SELECTION_SEPARATOR)))) || (notebookMessageResponse.getSeparator()[0] == null
                    && notebookMessageResponse.getSeparator()[1] == null)) {
                //WC Cell Insertion
                mWolframCloudFileWebViewFragment.isShowFontSizeBottomSheetSelected = false;
                mWolframCloudFileWebViewFragment.isShowInsertImageBottomSheetSelected = false;
                mAreAllSelectionChangeAttributesNull = false;
                mIsCellInsertionKeyboard = true;
                mIsCellSelectionKeyboard = false;

            } else if ((!notebookMessageResponse.getElements().isEmpty() && notebookMessageResponse.getInCell() == null)
                    && ((notebookMessageResponse.getSeparator()[0] != null && notebookMessageResponse.getSeparator()[0].equals(NOTEBOOK_MESSAGE_RESPONSE_INITIAL_GET_SELECTION_SEPARATOR))
                    || (notebookMessageResponse.getSeparator()[1] != null && notebookMessageResponse.getSeparator()[1].equals(NOTEBOOK_MESSAGE_RESPONSE_INITIAL_GET_SELECTION_SEPARATOR)))) {
                //WC Group or Cell Selection
                mWolframCloudFileWebViewFragment.isShowFontSizeBottomSheetSelected = false;
                mWolframCloudFileWebViewFragment.isShowInsertImageBottomSheetSelected = false;
                mAreAllSelectionChangeAttributesNull = false;
                mIsCellInsertionKeyboard = false;
                mIsCellSelectionKeyboard = true;
            } else if (areAllSelectionChangeAttributesNull(notebookMessageResponse)) {
                //do not hide or show the WC Keyboard or the Font Size Bottom Sheet
                mAreAllSelectionChangeAttributesNull = true;
                mIsCellInsertionKeyboard = false;
                mIsCellSelectionKeyboard = false;
            } else {
                mAreAllSelectionChangeAttributesNull = false;
                mIsCellInsertionKeyboard = false;
                mIsCellSelectionKeyboard = false;
            }
        } else {
            mSelectionChangeEvent = false;
        }
    }

    /**
     * Null-safe, so it can be given the parse of the previous string as well as the current one.
     */
    private boolean isSelectionChangeEvent(NotebookMessageResponse notebookMessageResponse) {
        return notebookMessageResponse != null && notebookMessageResponse.getEvent() != null &&
                notebookMessageResponse.getEvent().equals(SELECTION_CHANGE_WINDOW_POST_MESSAGE_EVENT);
    }

    /**
     * True only for a selection-change with no elements, no inCell and the marker in both
     * separator slots; these are the replies that onJsonWindowMessageResponse discards.
     */
    private boolean areAllSelectionChangeAttributesNull(NotebookMessageResponse notebookMessageResponse) {
        return (isSelectionChangeEvent(notebookMessageResponse) && notebookMessageResponse.getElements().isEmpty()
                && notebookMessageResponse.getInCell() == null && notebookMessageResponse.getSeparator()[0] != null && notebookMessageResponse.getSeparator()[0].equals(NOTEBOOK_MESSAGE_RESPONSE_INITIAL_GET_SELECTION_SEPARATOR)
                && notebookMessageResponse.getSeparator()[1] != null && notebookMessageResponse.getSeparator()[1].equals(NOTEBOOK_MESSAGE_RESPONSE_INITIAL_GET_SELECTION_SEPARATOR));
    }

    private void postShowWolframCloudFunctionTemplates(NotebookMessageResponse notebookMessageResponse) {
        // The cast requires the fragment to be hosted by WolframCloudFileWebViewActivity; another
        // host would throw ClassCastException when the runnable runs.
        mHandler.post(() -> ((WolframCloudFileWebViewActivity) mWolframCloudFileWebViewFragment.getActivity()).showWolframCloudFunctionTemplates(notebookMessageResponse));
    }

    private void postShowAutocompletionsView(NotebookMessageResponse notebookMessageResponse) {
        mHandler.post(() -> mWolframCloudFileWebViewFragment.showAutocompletionsView(notebookMessageResponse));
    }

    /**
     * The rid given here comes back on the reply, which decides whether the insertion raft or the
     * selection raft follows.
     */
    private void postMoveSelectionDirectionsJsRunnable(String rid) {
        mHandler.post(() -> mWolframCloudFileWebViewFragment.loadMoveSelectionDirectionsJs(rid));
    }

    private void postLoadGetElementsJsRunnable(String groupCellIdToSelect) {
        mHandler.post(() -> mWolframCloudFileWebViewFragment.loadGetElementsJs(groupCellIdToSelect));
    }

    private void postLoadIsCellEvaluatableJsRunnable(String rid) {
        mHandler.post(() -> mWolframCloudFileWebViewFragment.loadIsCellEvaluatableJs(rid));
    }

    private void postShowKeyboardRunnable(String keyboardType) {
        mHandler.post(() -> mWolframCloudFileWebViewFragment.showKeyboard(keyboardType));
    }

    private void postShowRaftRunnable(String raftType, List<String> moveSelectionDirections, NotebookMessageResponse notebookGetElementsMessageResponse) {
        mHandler.post(() -> {
            // The activity is checked when the runnable runs, not when it is posted, so a fragment
            // detached in between shows no raft.
            if (mWolframCloudFileWebViewFragment.getActivity() != null) {
                mWolframCloudFileWebViewFragment.showRaft(raftType, moveSelectionDirections, notebookGetElementsMessageResponse);
            }
        });
    }

    private void postDismissSelectionRunnable() {
        // Like the raft post, this skips the JavaScript call if the fragment has no activity when
        // the runnable runs.
        mHandler.post(() -> {
            if (mWolframCloudFileWebViewFragment.getActivity() != null) {
                mWolframCloudFileWebViewFragment.loadDismissSelectionJs();
            }
        });
    }

    private void postHideKeyboardOrBottomSheet() {
        mHandler.post(() -> {
            // An open font-size or insert-image sheet keeps everything visible; decideKeyboard
            // clears both flags whenever a selection-change enters insertion or selection mode.
            if (!mWolframCloudFileWebViewFragment.isShowFontSizeBottomSheetSelected && !mWolframCloudFileWebViewFragment.isShowInsertImageBottomSheetSelected) {
                WolframCloudFileWebViewActivity.isKeyboardOrBottomSheetVisibleAndHideThem(mWolframCloudFileWebViewFragment, false);
            }
        });
    }

    private void postStoreNotebookStateRunnable(int notebookScrollY) {
        // The scroll value comes from the GET_SCROLL_POSITION_STORE_NOTEBOOK_STATE reply, so the
        // state is stored with the WebView's own position.
        mHandler.post(() -> mWolframCloudFileWebViewFragment.storeNotebookState(notebookScrollY));
    }

    private void postApplyNotebookStateRunnable() {
        // Posted after isInitialSelectionMessage is set on the bridge thread, so the flag is
        // already true when the fragment applies the state.
        mHandler.post(() -> mWolframCloudFileWebViewFragment.applyNotebookState());
    }

    private void postLoadGetScrollRunnable(String rid) {
        // The rid passed here tags the scroll reply, for example
        // GET_SCROLL_POSITION_STORE_NOTEBOOK_STATE, which selects the branch that stores notebook
        // state.
        mHandler.post(() -> mWolframCloudFileWebViewFragment.loadGetScrollJs(rid));
    }

}
