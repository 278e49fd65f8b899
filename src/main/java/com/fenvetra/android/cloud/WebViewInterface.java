/*
 * Bridges JavaScript in a Cloud file WebView to the hosting fragment: the page calls the
 * @JavascriptInterface methods, and each one posts its real work through a Handler so that the
 * fragment is only touched from the thread that built this object. Notebook window messages arrive
 * as JSON, are parsed into NotebookMessageResponse, and have repeated selection-change events
 * filtered out. decideKeyboard then sets the insertion/selection mode flags, and
 * handleNotebookMessageResponse routes on the message's rid or event. Many routes post a further
 * JavaScript request whose answer comes back through the same entry point, forming multi-step
 * chains that end in a raft, keyboard or clipboard update. Fields shared across these calls carry
 * state between the steps of a chain.
 */
package com.fenvetra.android.cloud;

import android.content.ClipData;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.fenvetra.android.cloud.activity.WolframCloudFileWebViewActivity;
import com.fenvetra.android.cloud.fragment.WolframCloudFileWebViewFragment;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds both the per-message mode flags and the public values the fragment reads back, such as
 * scroll and cursor positions, the selected cell or group and the cut/copy data.
 */
public class WebViewInterface {

    /**
     * The rid strings tag a request sent into the page so its reply can be matched by getRid();
     * the two event strings are matched against getEvent() for messages the page pushes on its
     * own.
     */
    public static final String SELECTION_CHANGE_EVENT_LISTENER_WINDOW_POST_MESSAGE_RID = "SELECTION_CHANGE_EVENT_LISTENER";
    public static final String SCROLL_POSITION_CHANGE_EVENT_LISTENER_WINDOW_POST_MESSAGE_RID = "SCROLL_POSITION_CHANGE_EVENT_LISTENER";
    public static final String SCROLL_POSITION_CHANGE_WINDOW_POST_MESSAGE_EVENT = "scroll-position-change";
    public static final String SELECTION_CHANGE_WINDOW_POST_MESSAGE_EVENT = "selection-change";
    public static final String INITIAL_GET_SELECTION_WINDOW_POST_MESSAGE_RID = "INITIAL_GET_SELECTION";
    public static final String INSERT_CELL_OPTION_WINDOW_POST_MESSAGE_RID = "INSERT_CELL_OPTION";
    public static final String MOVE_SELECTION_DIRECTIONS_INSERTION_CELL_WINDOW_POST_MESSAGE_RID = "MOVE_SELECTION_DIRECTIONS_INSERTION_CELL";
    public static final String MOVE_SELECTION_DIRECTIONS_SELECTION_CELL_WINDOW_POST_MESSAGE_RID = "MOVE_SELECTION_DIRECTIONS_SELECTION_CELL";
    public static final String GET_SCROLL_POSITION_SHOW_WCKEYBOARD_WINDOW_POST_MESSAGE_RID = "GET_SCROLL_POSITION_SHOW_WCKEYBOARD";
    public static final String DISMISS_SELECTION_WINDOW_POST_MESSAGE_RID = "DISMISS_SELECTION";
    public static final String GET_SELECTION_WINDOW_POST_MESSAGE_RID = "GET_SELECTION";
    public static final String GET_ELEMENTS_WINDOW_POST_MESSAGE_RID = "GET_ELEMENTS";
    public static final String IS_CELL_EVALUATABLE_WINDOW_POST_MESSAGE_RID = "IS_CELL_EVALUATABLE";
    public static final String ABORT_EVALUATION_WINDOW_POST_MESSAGE_RID = "ABORT_EVALUATION";
    public static final String NAVIGATE_EVALUATION_WINDOW_POST_MESSAGE_RID = "NAVIGATE_EVALUATION";
    public static final String GET_SCROLL_POSITION_STORE_NOTEBOOK_STATE_WINDOW_POST_MESSAGE_RID = "GET_SCROLL_POSITION_STORE_NOTEBOOK_STATE";
    public static final String SET_SCROLL_POSITION_WINDOW_POST_MESSAGE_RID = "SET_SCROLL_POSITION";
    public static final String NAVIGATE_OPEN_CLOSE_GROUP_WINDOW_POST_MESSAGE_RID = "NAVIGATE_OPEN_CLOSE_GROUP";
    public static final String BACKING_OUT_OF_DOCUMENTATION_GET_SELECTION_WINDOW_POST_MESSAGE_RID = "BACKING_OUT_OF_DOCUMENTATION_GET_SELECTION";
    public static final String MAGNIFICATION_WINDOW_POST_MESSAGE_RID = "MAGNIFICATION";
    public static final String NAVIGATE_CUT_TEXT_WINDOW_POST_MESSAGE_RID = "NAVIGATE_CUT_TEXT";
    public static final String NAVIGATE_COPY_TEXT_WINDOW_POST_MESSAGE_RID = "NAVIGATE_COPY_TEXT";
    public static final String NAVIGATE_PASTE_TEXT_WINDOW_POST_MESSAGE_RID = "NAVIGATE_PASTE_TEXT";
    public static final String NAVIGATE_LEFT_WINDOW_POST_MESSAGE_RID = "NAVIGATE_LEFT";
    public static final String NAVIGATE_RIGHT_WINDOW_POST_MESSAGE_RID = "NAVIGATE_RIGHT";
    public static final String NAVIGATE_UP_WINDOW_POST_MESSAGE_RID = "NAVIGATE_UP";
    public static final String NAVIGATE_DOWN_WINDOW_POST_MESSAGE_RID = "NAVIGATE_DOWN";
    public static final String NAVIGATE_NEXT_WINDOW_POST_MESSAGE_RID = "NAVIGATE_NEXT";
    public static final String NAVIGATE_PREVIOUS_WINDOW_POST_MESSAGE_RID = "NAVIGATE_PREVIOUS";
    public static final String CUT_COPY_JSON_ARRAY_TEXT_DATA_LABEL = "CutCopyData";
    public static final String NOTEBOOK_MESSAGE_RESPONSE_INITIAL_GET_SELECTION_SEPARATOR = "INITIAL_GET_SELECTION_SEPARATOR";
    /**
     * True when the last accepted message was a selection-change event; set by decideKeyboard and
     * read by handleNotebookMessageResponse.
     */
    private boolean mSelectionChangeEvent;
    /**
     * Together with mIsCellInsertionKeyboard, encodes the mode: insertion is (true insertion,
     * false selection), selection is the reverse, and both false means neither.
     */
    private boolean mIsCellSelectionKeyboard;
    private boolean mIsCellInsertionKeyboard;
    public boolean isInitialSelectionMessage = false;
    /**
     * The last message that passed the duplicate and all-null filters in
     * onJsonWindowMessageResponse.
     */
    public NotebookMessageResponse notebookMessageResponse = new NotebookMessageResponse();
    /**
     * Elements of the selected group from a GET_ELEMENTS reply, or an empty response when a single
     * cell is selected; handed to the selection raft.
     */
    public NotebookMessageResponse notebookGetElementsMessageResponse;
    public boolean isSelectedCellEvaluatable;
    private boolean mAreAllSelectionChangeAttributesNull = false;
    public boolean isEmptyNotebook;
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread running the
     * constructor; JavascriptInterface methods run on a WebView background thread, so their work
     * goes through this handler.
     */
    private Handler mHandler = new Handler();
    public double cursorPositionTop;
    public int scrollPositionTop;
    public boolean isEditorFocus;
    public JSONArray cutCopyJsonArrayData;
    public String selectedGroupId;
    public String selectedCellId;

    private WolframCloudApplication mWolframCloudApplication;
    /**
     * Raw JSON of the last selection-change message that was passed on, or "" when there is none;
     * used only to detect an immediate repeat.
     */
    private String mPreviousNotebookMessageJsonResponseString = "";
    private WolframCloudFileWebViewFragment mWolframCloudFileWebViewFragment;

    /**
     * Returns true on every API level except 19. On 19 it returns true only when no correct MIME
     * type is needed and the release string starts with 4.4.3 or 4.4.4. For example,
     * needsCorrectMimeType false and release "4.4.2" gives false. A null release is treated as ""
     * and so also gives false.
     */
    public static boolean isFileUploadAvailable(boolean needsCorrectMimeType) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            String version = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
            // On API level 19 upload is only available on 4.4.3 and 4.4.4 and never when a correct MIME type is needed
            if (needsCorrectMimeType) {
                return false;
            } else if (version.startsWith("4.4.3") || version.startsWith("4.4.4")) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Captures the application singleton for display metrics and keeps the fragment that every
     * posted runnable calls into.
     */
    public WebViewInterface(WolframCloudFileWebViewFragment wolframCloudFileWebViewFragment) {
        mWolframCloudApplication = WolframCloudApplication.getWolframCloudApplication();
        mWolframCloudFileWebViewFragment = wolframCloudFileWebViewFragment;
    }

    /**
     * Called by the page when a file input is clicked; on platforms where
     * isFileUploadAvailable(false) is false, it posts a dialog to the fragment, and otherwise it
     * does nothing.
     */
    @JavascriptInterface
    public void onInputFileElementClicked() {
        if (!isFileUploadAvailable(false)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mWolframCloudFileWebViewFragment.showHtmlInputFileElementDisabledDialogFragment();
                }
            });
        }
    }

    /**
     * Entry point from the page when an editor gains focus; the string is the cursor's Y position
     * and is only parsed on the non-notebook path.
     */
    @JavascriptInterface
    public void onEditorFocus(final String cursorPositionYString) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onEditorFocusHandler(cursorPositionYString);
            }
        });
    }

    /**
     * In a notebook, it only marks focus and asks the page for the selection, and the
     * GET_SELECTION reply later shows the keyboard. For other files, it computes the cursor top
     * itself and shows the form keyboard at once.
     */
    private void onEditorFocusHandler(String cursorPositionYString) {
        isEditorFocus = true;
        if (mWolframCloudFileWebViewFragment.isNotebook()) {
            mWolframCloudFileWebViewFragment.loadGetSelectionJs();
        } else {
            scrollPositionTop = mWolframCloudFileWebViewFragment.getWebViewScrollY();
            // Division binds first, so the scroll offset is turned from pixels into density units
            // before it is subtracted. For example, cursor "300", scrollY 200 and density 2.0 give
            // 300 - 100 = 200.0.
            cursorPositionTop = Integer.parseInt(cursorPositionYString) - scrollPositionTop / mWolframCloudApplication.getDisplayMetrics(mWolframCloudFileWebViewFragment.getActivity()).density;
            mWolframCloudFileWebViewFragment.showKeyboard("FORM_KEYBOARD");
        }
    }

    @JavascriptInterface
    public void onEditorBlur(final boolean hideKeyboard) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onEditorBlurHandler(hideKeyboard);
            }
        });
    }

    /**
     * A blur without hideKeyboard leaves the layout as it is; with it, the WebView's top margin is
     * reset and the page's active element is blurred.
     */
    public void onEditorBlurHandler(boolean hideKeyboard) {
        if (hideKeyboard) {
            mWolframCloudFileWebViewFragment.setTopMarginScrollWebView(false);
            mWolframCloudFileWebViewFragment.blurActiveElementWebView();
        }
    }

    /**
     * Every JSON window message from the page enters here. One message is swallowed while the
     * fragment's isCtrlEqualKeyPress is set, and that flag is then cleared. Parse failures are
     * logged and the message is dropped with no state change.
     */
    @JavascriptInterface
    public void onJsonWindowMessageResponse(String currentJsonResponseString) {
        if (!mWolframCloudFileWebViewFragment.isCtrlEqualKeyPress) {
            NotebookMessageResponse notebookMessageResponseLocal;
            boolean isSelectionChangeEvent;
            try {
                notebookMessageResponseLocal = JsonUtil.readJsonWindowMessageResponse(currentJsonResponseString);
                boolean isCurrentNotebookMessageResponseSelectionChangeEvent;
                boolean isPreviousNotebookMessageResponseSelectionChangeEvent;
                NotebookMessageResponse previousNotebookMessageResponse;
                // The previous message is re-parsed from its stored string rather than kept as an
                // object, so only selection-change messages ever need to be stored.
                isCurrentNotebookMessageResponseSelectionChangeEvent = isSelectionChangeEvent(notebookMessageResponseLocal);
                if (mPreviousNotebookMessageJsonResponseString.equals("")) {
                    isPreviousNotebookMessageResponseSelectionChangeEvent = false;
                } else {
                    previousNotebookMessageResponse = JsonUtil.readJsonWindowMessageResponse(mPreviousNotebookMessageJsonResponseString);
                    isPreviousNotebookMessageResponseSelectionChangeEvent = isSelectionChangeEvent(previousNotebookMessageResponse);
                }
                isSelectionChangeEvent = false;
                // A message is dropped only if both it and the stored one are selection-change
                // events with byte-identical JSON. For a sequence A, A, A, the first is handled,
                // the second dropped with the store reset to "", and the third handled again. For
                // A, X, A, where X is not a selection change, the store still holds A, so the
                // second A is dropped.
                if (isPreviousNotebookMessageResponseSelectionChangeEvent && isCurrentNotebookMessageResponseSelectionChangeEvent) {
                    if (mPreviousNotebookMessageJsonResponseString.equals(currentJsonResponseString)) {
                        isSelectionChangeEvent = true;
                    }
                }
                if (isSelectionChangeEvent) {
                    // A selection-change message identical to the previous one is ignored
                    mPreviousNotebookMessageJsonResponseString = "";
                    notebookMessageResponseLocal = null;
                } else if (isCurrentNotebookMessageResponseSelectionChangeEvent) {
                    mPreviousNotebookMessageJsonResponseString = currentJsonResponseString;
                }
                // Selection-change messages with no elements, no inCell and both separators equal
                // to the marker are filtered here, so they change neither notebookMessageResponse
                // nor the mode flags.
                if (notebookMessageResponseLocal != null && !areAllSelectionChangeAttributesNull(notebookMessageResponseLocal)) {
                    notebookMessageResponse = notebookMessageResponseLocal;
                    // decideKeyboard must run first, because the routing below reads the flags it
                    // sets for this same message.
                    decideKeyboard(notebookMessageResponse);
                    handleNotebookMessageResponse(notebookMessageResponse);
                }
            } catch (IOException e) {
                Log.e("Wolfram Cloud", "Window Post Message Response Reading JSON Exception: " + e);
            } catch (JSONException e) {
                Log.e("Wolfram Cloud", "Window Post Message Response Reading JSON Exception: " + e);
            }
        } else {
            mWolframCloudFileWebViewFragment.isCtrlEqualKeyPress = false;
        }
    }

    /**
     * Checks are ordered: rid-tagged replies for paste, insert-cell, initial selection and the
     * scroll-position change event come before the selection-change branch, and the remaining rid
     * replies are only reached when the message was not a selection change.
     */
    private void handleNotebookMessageResponse(NotebookMessageResponse notebookMessageResponse) {
        if (notebookMessageResponse.getRid() != null && notebookMessageResponse.getRid().equals(NAVIGATE_PASTE_TEXT_WINDOW_POST_MESSAGE_RID)) {
            // After a paste, asks the page for insertion-point move directions; the reply reaches
            // the MOVE_SELECTION_DIRECTIONS_INSERTION_CELL branch below.
            postMoveSelectionDirectionsJsRunnable(MOVE_SELECTION_DIRECTIONS_INSERTION_CELL_WINDOW_POST_MESSAGE_RID);
        } else if (notebookMessageResponse.getRid() != null && notebookMessageResponse.getRid().equals(INSERT_CELL_OPTION_WINDOW_POST_MESSAGE_RID)) {
            // Reuses the focus path with a null position, which only reads the string on the
            // non-notebook path.
            onEditorFocus(null);
        } else if (notebookMessageResponse.getRid() != null && notebookMessageResponse.getRid().equals(INITIAL_GET_SELECTION_WINDOW_POST_MESSAGE_RID)) {
            // Both separators equal to the marker mean there is an existing selection, so saved
            // notebook state is applied. Anything else is treated as an empty notebook and opens
            // the insertion raft with the default move directions of a fresh response.
            if (!(notebookMessageResponse.getSeparator() != null &&
                    notebookMessageResponse.getSeparator()[0] != null &&
                    notebookMessageResponse.getSeparator()[0].equals(NOTEBOOK_MESSAGE_RESPONSE_INITIAL_GET_SELECTION_SEPARATOR) &&
                    notebookMessageResponse.getSeparator()[1] != null &&
                    notebookMessageResponse.getSeparator()[1].equals(NOTEBOOK_MESSAGE_RESPONSE_INITIAL_GET_SELECTION_SEPARATOR))) {
                mIsCellInsertionKeyboard = true;
                mIsCellSelectionKeyboard = false;
                isEmptyNotebook = true;
                postShowRaftRunnable("CELL_INSERTION_RAFT",
                        new NotebookMessageResponse().getMoveSelectionDirections(), notebookMessageResponse);
            } else {
                isInitialSelectionMessage = true;
                postApplyNotebookStateRunnable();
            }
        } else if (notebookMessageResponse.getEvent() != null && notebookMessageResponse.getEvent().equals(SCROLL_POSITION_CHANGE_WINDOW_POST_MESSAGE_EVENT)) {
            // Page-pushed scroll events only update the stored top; nothing is posted.
            scrollPositionTop = notebookMessageResponse.getTopScroll();
        } else if (notebookMessageResponse.getRid() != null && notebookMessageResponse.getRid().equals(GET_SCROLL_POSITION_STORE_NOTEBOOK_STATE_WINDOW_POST_MESSAGE_RID)) {
            postStoreNotebookStateRunnable(notebookMessageResponse.getTopScroll());
        } else if (isEditorFocus && notebookMessageResponse.getRid() != null && notebookMessageResponse.getRid().equals(GET_SELECTION_WINDOW_POST_MESSAGE_RID)) {
            isEditorFocus = false;
            // Index 1 of the cursor position is used as the vertical coordinate for placing the
            // keyboard.
            cursorPositionTop = notebookMessageResponse.getCursorPosition()[1];
            selectedCellId = notebookMessageResponse.getInCell();
            postShowKeyboardRunnable("NOTEBOOK_KEYBOARD");
        } else if (mSelectionChangeEvent) {
            if (mIsCellInsertionKeyboard && !mIsCellSelectionKeyboard) {
                postMoveSelectionDirectionsJsRunnable(MOVE_SELECTION_DIRECTIONS_INSERTION_CELL_WINDOW_POST_MESSAGE_RID);
            } else if (!mIsCellInsertionKeyboard && mIsCellSelectionKeyboard) {
                // get(0) relies on decideKeyboard choosing selection mode only when the element
                // list is non-empty.
                NotebookMessageResponse.NotebookElement notebookFirstElement = notebookMessageResponse.getElements().get(0);
                // A group first asks the page for its elements (GET_ELEMENTS). A cell clears the
                // stored elements and asks whether it is evaluatable (IS_CELL_EVALUATABLE). Both
                // replies then request selection-cell move directions, whose reply opens the
                // selection raft.
                if (notebookFirstElement.type.equals("group")) {
                    isSelectedCellEvaluatable = false;
                    selectedCellId = null;
                    selectedGroupId = notebookFirstElement.id;
                    postLoadGetElementsJsRunnable(notebookFirstElement.id);
                } else {
                    selectedCellId = notebookFirstElement.id;
                    selectedGroupId = null;
                    notebookGetElementsMessageResponse = new NotebookMessageResponse();
                    postLoadIsCellEvaluatableJsRunnable();
                }
            } else if (!mIsCellInsertionKeyboard && !mIsCellSelectionKeyboard && !isEditorFocus && !mAreAllSelectionChangeAttributesNull) {
                postHideKeyboardOrBottomSheet();
            }
        } else if (
                notebookMessageResponse.getRid() != null &&
                        notebookMessageResponse.getRid().equals(MOVE_SELECTION_DIRECTIONS_INSERTION_CELL_WINDOW_POST_MESSAGE_RID)
                        ) {
            // A move-directions reply is ignored if the mode changed while the request was in
            // flight.
            if (mIsCellInsertionKeyboard && !mIsCellSelectionKeyboard) {
                postShowRaftRunnable("CELL_INSERTION_RAFT",
                        notebookMessageResponse.getMoveSelectionDirections(), new NotebookMessageResponse());
            }
        } else if (
                notebookMessageResponse.getRid() != null &&
                        notebookMessageResponse.getRid().equals(MOVE_SELECTION_DIRECTIONS_SELECTION_CELL_WINDOW_POST_MESSAGE_RID)
                        ) {
            if (!mIsCellInsertionKeyboard && mIsCellSelectionKeyboard) {
                postShowRaftRunnable("CELL_SELECTION_RAFT",
                        notebookMessageResponse.getMoveSelectionDirections(), notebookGetElementsMessageResponse);
            }
        } else if (notebookMessageResponse.getRid() != null && notebookMessageResponse.getRid().equals(GET_ELEMENTS_WINDOW_POST_MESSAGE_RID)) {
            // Stored so the later MOVE_SELECTION_DIRECTIONS_SELECTION_CELL reply can pass these
            // elements to the raft.
            notebookGetElementsMessageResponse = notebookMessageResponse;
            postMoveSelectionDirectionsJsRunnable(MOVE_SELECTION_DIRECTIONS_SELECTION_CELL_WINDOW_POST_MESSAGE_RID);
        } else if (notebookMessageResponse.getRid() != null && notebookMessageResponse.getRid().equals(IS_CELL_EVALUATABLE_WINDOW_POST_MESSAGE_RID)) {
            isSelectedCellEvaluatable = notebookMessageResponse.isCellEvaluatable();
            postMoveSelectionDirectionsJsRunnable(MOVE_SELECTION_DIRECTIONS_SELECTION_CELL_WINDOW_POST_MESSAGE_RID);
        } else if (notebookMessageResponse.getRid() != null && (notebookMessageResponse.getRid().equals(NAVIGATE_COPY_TEXT_WINDOW_POST_MESSAGE_RID) || notebookMessageResponse.getRid().equals(NAVIGATE_CUT_TEXT_WINDOW_POST_MESSAGE_RID))) {
            // Cut and copy put the plain text on the system clipboard under a fixed label and keep
            // the structured JSON separately for in-app pasting.
            ClipData clipData = ClipData.newPlainText(CUT_COPY_JSON_ARRAY_TEXT_DATA_LABEL, notebookMessageResponse.getCutCopyDataText());
            mWolframCloudFileWebViewFragment.clipboardManager.setPrimaryClip(clipData);
            cutCopyJsonArrayData = notebookMessageResponse.getCutCopyDataJsonArray();
        }
    }

    /**
     * Only selection-change messages update the mode flags; any other message just clears
     * mSelectionChangeEvent, so routing falls through to the rid checks.
     */
    private void decideKeyboard(NotebookMessageResponse notebookMessageResponse) {
        if (isSelectionChangeEvent(notebookMessageResponse)) {
            mSelectionChangeEvent = true;
            isEmptyNotebook = false;
            // Since && binds tighter than ||, insertion is chosen either when there are no
            // elements, no inCell and at least one separator is non-null and not the marker, or
            // when both separators are null, whatever the elements or inCell hold.
            if (notebookMessageResponse.getElements().isEmpty() && notebookMessageResponse.getInCell() == null &&
                    (
                            (notebookMessageResponse.getSeparator()[0] != null &&
                                    !notebookMessageResponse.getSeparator()[0].equals(NOTEBOOK_MESSAGE_RESPONSE_INITIAL_GET_SELECTION_SEPARATOR)
                            ) ||
                                    (notebookMessageResponse.getSeparator()[1] != null &&
                                            !notebookMessageResponse.getSeparator()[1].equals(NOTEBOOK_MESSAGE_RESPONSE_INITIAL_GET_SELECTION_SEPARATOR)
                                    )
                    )
                    ||
                    (notebookMessageResponse.getSeparator()[0] == null &&
                            notebookMessageResponse.getSeparator()[1] == null)
                    ) {
                // cell insertion
                mWolframCloudFileWebViewFragment.isShowFontSizeBottomSheetSelected = false;
                mAreAllSelectionChangeAttributesNull = false;
                mIsCellInsertionKeyboard = true;
                mIsCellSelectionKeyboard = false;
            } else if (!notebookMessageResponse.getElements().isEmpty() && notebookMessageResponse.getInCell() == null &&
                    (
                            (notebookMessageResponse.getSeparator()[0] != null &&
                                    notebookMessageResponse.getSeparator()[0].equals(NOTEBOOK_MESSAGE_RESPONSE_INITIAL_GET_SELECTION_SEPARATOR)
                            ) ||
                                    (notebookMessageResponse.getSeparator()[1] != null &&
                                            notebookMessageResponse.getSeparator()[1].equals(NOTEBOOK_MESSAGE_RESPONSE_INITIAL_GET_SELECTION_SEPARATOR)
                                    )
                    )) {
                //cell selection
                mWolframCloudFileWebViewFragment.isShowFontSizeBottomSheetSelected = false;
                mAreAllSelectionChangeAttributesNull = false;
                mIsCellInsertionKeyboard = false;
                mIsCellSelectionKeyboard = true;
            } else if (areAllSelectionChangeAttributesNull(notebookMessageResponse)) {
                // all attributes are null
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
     * Returns false for a null response or a missing event, so callers can pass a freshly parsed
     * or null message.
     */
    private boolean isSelectionChangeEvent(NotebookMessageResponse notebookMessageResponse) {
        return notebookMessageResponse != null && notebookMessageResponse.getEvent() != null &&
                notebookMessageResponse.getEvent().equals(SELECTION_CHANGE_WINDOW_POST_MESSAGE_EVENT);
    }

    /**
     * True only for a selection-change message with an empty element list, a null inCell and both
     * separators equal to the marker; separator entries are compared with a null check first.
     */
    private boolean areAllSelectionChangeAttributesNull(NotebookMessageResponse notebookMessageResponse) {
        return isSelectionChangeEvent(notebookMessageResponse) && notebookMessageResponse.getElements().isEmpty() && notebookMessageResponse.getInCell() == null &&
                notebookMessageResponse.getSeparator()[0] != null && notebookMessageResponse.getSeparator()[0].equals(NOTEBOOK_MESSAGE_RESPONSE_INITIAL_GET_SELECTION_SEPARATOR) &&
                notebookMessageResponse.getSeparator()[1] != null && notebookMessageResponse.getSeparator()[1].equals(NOTEBOOK_MESSAGE_RESPONSE_INITIAL_GET_SELECTION_SEPARATOR);
    }

    /**
     * Asks the page for allowed move directions, tagging the request with the given rid so the
     * reply is routed to the matching insertion or selection branch.
     */
    private void postMoveSelectionDirectionsJsRunnable(final String rid) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWolframCloudFileWebViewFragment.loadMoveSelectionDirectionsJs(rid);
            }
        });
    }

    /**
     * Requests the elements of the given group; the reply arrives tagged GET_ELEMENTS.
     */
    private void postLoadGetElementsJsRunnable(final String groupId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWolframCloudFileWebViewFragment.loadGetElementsJs(groupId);
            }
        });
    }

    /**
     * Requests whether the current cell is evaluatable; the reply arrives tagged
     * IS_CELL_EVALUATABLE.
     */
    private void postLoadIsCellEvaluatableJsRunnable() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWolframCloudFileWebViewFragment.loadIsCellEvaluatableJs();
            }
        });
    }

    private void postShowKeyboardRunnable(final String keyboardType) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWolframCloudFileWebViewFragment.showKeyboard(keyboardType);
            }
        });
    }

    /**
     * The activity is checked when the runnable runs, not when it is posted, so a raft is skipped
     * if the fragment has detached in between.
     */
    private void postShowRaftRunnable(final String raftType, final List<String> moveSelectionDirections, final NotebookMessageResponse notebookGetElementsMessageResponse) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWolframCloudFileWebViewFragment.getActivity() != null) {
                    mWolframCloudFileWebViewFragment.showRaft(raftType, moveSelectionDirections, notebookGetElementsMessageResponse);
                }
            }
        });
    }

    /**
     * Hides the bottom sheet only while the fragment still has an activity at run time.
     */
    private void postDismissRaftRunnable() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mWolframCloudFileWebViewFragment.getActivity() != null) {
                    mWolframCloudFileWebViewFragment.hideBottomSheet();
                }
            }
        });
    }

    /**
     * Leaves the UI alone while the font-size bottom sheet is selected; decideKeyboard clears that
     * flag when insertion or selection mode is entered.
     */
    private void postHideKeyboardOrBottomSheet() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mWolframCloudFileWebViewFragment.isShowFontSizeBottomSheetSelected) {
                    WolframCloudFileWebViewActivity.isKeyboardOrBottomSheetVisibleAndHideThem(mWolframCloudFileWebViewFragment, false);
                }
            }
        });
    }

    /**
     * Passes the scroll top from a GET_SCROLL_POSITION_STORE_NOTEBOOK_STATE reply to the fragment
     * for saving.
     */
    private void postStoreNotebookStateRunnable(final int scrollPositionTop) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWolframCloudFileWebViewFragment.storeNotebookState(scrollPositionTop);
            }
        });
    }

    /**
     * Posted when the initial selection reply shows an existing selection, so saved state is
     * applied after the page reports it.
     */
    private void postApplyNotebookStateRunnable() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWolframCloudFileWebViewFragment.applyNotebookState();
            }
        });
    }

    /**
     * Asks the page for the scroll position tied to the given cell id, on the handler's thread.
     */
    private void postLoadGetScrollRunnable(final String selectedCellId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWolframCloudFileWebViewFragment.loadGetScrollJs(selectedCellId);
            }
        });
    }
}
