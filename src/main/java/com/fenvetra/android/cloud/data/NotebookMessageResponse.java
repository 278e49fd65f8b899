/*
 * Collects one notebook message reply in a serializable object. Setters and add methods store the
 * event name, the success and closed flags, scroll values, the cursor position, a separator pair,
 * clipboard data, error texts and three lists, and getters hand back the stored values. Two nested
 * serializable records describe notebook elements and autocompletion results. The arrays and lists
 * are created with the object and handed out directly, so callers that change them change this
 * response.
 */
package com.fenvetra.android.cloud.data;

import java.util.ArrayList;
import java.util.List;

public class NotebookMessageResponse implements java.io.Serializable {

    /**
     * Fixed stream version for Java serialization; altering it breaks reading responses that were
     * serialized earlier.
     */
    private static final long serialVersionUID = 7303129736780687981L;

    /**
     * Null until setAutocompletionsEvent is called.
     */
    private AutocompletionsEvent mAutocompletionsEvent;
    /**
     * This array always has three entries, filled by setCursorPosition in the order left, top, bottom, and
     * all start at 0.0.
     */
    private double[] mCursorPosition = new double[3];
    /**
     * Typed as Object; serializing the response throws NotSerializableException if the stored
     * value is not Serializable.
     */
    private Object mCutCopyDataJsonObject;
    private String mCutCopyDataText;
    private String mErrorMessage;
    private String mEvent;
    private String mExceptionMessage;
    private String mInCell;
    private boolean mIsCellEvaluatable;
    private boolean mIsClosed;
    private boolean mSuccess;
    /**
     * Left scroll is an int while top scroll is a double, so callers pass different types for the
     * two axes.
     */
    private int mLeftScroll;
    /**
     * The three lists are created here and have no setters, so their getters never return null and
     * entries only grow through the add methods.
     */
    private List<NotebookElement> mNotebookElements =
            new ArrayList<NotebookMessageResponse.NotebookElement>();
    private List<String> mMoveSelectionDirections = new ArrayList<String>();
    private List<String> mFunctionTemplatesImagesDataUris =
            new ArrayList<String>();
    private String mRid;
    /**
     * Two slots, both null until setSeparator fills slot 0 with the cell before and slot 1 with
     * the cell after.
     */
    private String[] mSeparator = new String[2];
    private double mTopScroll;
    private int mVisibleElementIndex;


    /**
     * One notebook element as an id and a type, both public and null by default.
     */
    public static class NotebookElement implements java.io.Serializable {

        private static final long serialVersionUID = -6921074048976049491L;

        public String id;
        public String type;
    }

    /**
     * The suggestion list starts empty; needle and type stay null until assigned.
     */
    public static class AutocompletionsEvent implements java.io.Serializable {

        private static final long serialVersionUID = 8536208561540825463L;

        public ArrayList<String> autocompletionsArray =
                new ArrayList<String>();
        public String needle;
        public String type;
    }

    /**
     * Constructor of the class.
     */
    public NotebookMessageResponse() {
    }

    public void setIsCellEvaluatable(boolean isCellEvaluatable) {
        mIsCellEvaluatable = isCellEvaluatable;
    }

    public void setIsClosed(boolean isClosed) {
        mIsClosed = isClosed;
    }

    public void setSuccess(boolean success) {
        this.mSuccess = success;
    }

    public void setLeftScroll(int leftScroll) {
        this.mLeftScroll = leftScroll;
    }

    public void setRid(String rid) {
        this.mRid = rid;
    }

    public void setSeparator(String beforeCellId, String afterCellId) {
        this.mSeparator[0] = beforeCellId;
        this.mSeparator[1] = afterCellId;
    }

    public void setTopScroll(double topScroll) {
        mTopScroll = topScroll;
    }

    public void setVisibleElementIndex(int visibleElementIndex) {
        mVisibleElementIndex = visibleElementIndex;
    }

    /**
     * Appends without checking for duplicates or null, so the list keeps entries in arrival order.
     */
    public void addNotebookElement(NotebookElement notebookElement) {
        this.mNotebookElements.add(notebookElement);
    }

    public void addFunctionTemplatesImagesDataUri(String functionTemplatesImagesDataUri) {
        this.mFunctionTemplatesImagesDataUris.add(functionTemplatesImagesDataUri);
    }

    public void addMoveSelectionDirection(String selectionDirection) {
        mMoveSelectionDirections.add(selectionDirection);
    }

    public AutocompletionsEvent getAutocompletionsEvent() {
        return mAutocompletionsEvent;
    }

    /**
     * Returns the internal array, not a copy, so writing into it changes this response.
     */
    public double[] getCursorPosition() {
        return mCursorPosition;
    }

    public Object getCutCopyDataJsonObject() {
        return mCutCopyDataJsonObject;
    }

    public String getCutCopyDataText() {
        return mCutCopyDataText;
    }

    public List<NotebookElement> getNotebookElements() {
        return mNotebookElements;
    }

    public String getEvent() {
        return mEvent;
    }

    public List<String> getFunctionTemplatesImagesDataUris() {
        return mFunctionTemplatesImagesDataUris;
    }

    public String getInCell() {
        return mInCell;
    }

    public boolean getIsClosed() {
        return mIsClosed;
    }

    public boolean getSuccess() {
        return mSuccess;
    }

    public List<String> getMoveSelectionDirections() {
        return mMoveSelectionDirections;
    }

    public String getRid() {
        return mRid;
    }

    /**
     * Also returns the internal array: index 0 is the before cell id and index 1 is the after cell
     * id.
     */
    public String[] getSeparator() {
        return mSeparator;
    }

    public double getTopScroll() {
        return mTopScroll;
    }

    public boolean getIsCellEvaluatable() {
        return mIsCellEvaluatable;
    }

    public void setAutocompletionsEvent(AutocompletionsEvent autocompletionsEvent) {
        this.mAutocompletionsEvent = autocompletionsEvent;
    }

    public void setCursorPosition(double left, double top, double bottom) {
        mCursorPosition[0] = left;
        mCursorPosition[1] = top;
        mCursorPosition[2] = bottom;
    }

    public void setCutCopyDataJsonObject(
            Object cutCopyDataJsonObject) {
        this.mCutCopyDataJsonObject = cutCopyDataJsonObject;
    }

    public void setCutCopyDataText(String cutCopyDataText) {
        this.mCutCopyDataText = cutCopyDataText;
    }

    public void setErrorMessage(String errorMessage) {
        this.mErrorMessage = errorMessage;
    }

    public void setEvent(String event) {
        this.mEvent = event;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.mExceptionMessage = exceptionMessage;
    }

    public void setInCell(String inCell) {
        this.mInCell = inCell;
    }

}
