package com.fenvetra.android.cloud;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Data object. Stores the information of the response of a returned websocket
 * message in JSON. All returned data from websocket messages are parsed and
 * stored into this object.
 */
public class NotebookMessageResponse implements Serializable {
    /**
     * Fields keep Java defaults until set. Success is false, scroll values and the visible index
     * are 0, and error, exception, event, inCell and rid are null.
     */
    private List<NotebookElement> mNotebookElements;
    private List<String> mMoveSelectionDirections;
    private String mSeparator[];
    private String mRid;
    private boolean mSuccess;
    private String mErrorMessage;
    private String mExceptionMessage;
    private int mVisibleElementIndex;
    private int mLeftScroll;
    private int mTopScroll;
    private double[] mCursorPosition;
    private String mEvent;
    private String mInCell;
    private boolean mIsClosed;
    private boolean mIsCellEvaluatable;

    private String mCutCopyDataText;
    private transient JSONArray mCutCopyDataJsonArray;

    /**
     * Default constructor. Creates array-dependent objects and sets their default sizes of the
     * relative array.
     */
    public NotebookMessageResponse() {
        // Pre-allocating the lists lets addElement and addSelectionDirection append without null
        // checks. The cursor array has exactly three slots (left, top, bottom) and the separator
        // array two (before and after the cell id). Setters and getString index into these fixed
        // sizes.
        mNotebookElements = new ArrayList<NotebookElement>();
        mMoveSelectionDirections = new ArrayList<String>();
        mCursorPosition = new double[3];
        mSeparator = new String[2];
    }

    /**
     * Gets the notebook elements.
     * @return notebook elements
     */
    public List<NotebookElement> getElements() {
        // Returns the internal list, not a copy, so changes made by the caller alter this
        // response.
        return mNotebookElements;
    }

    /**
     * Adds a notebook element into the list of notebook elements.
     * @param element a notebook element.
     */
    public void addElement(NotebookElement element) {
        mNotebookElements.add(element);
    }

    /**
     * Gets the move selection directions.
     * @return the move selection directions
     */
    public List<String> getMoveSelectionDirections() {
        // Also the internal list; entries keep the order in which addSelectionDirection was
        // called.
        return mMoveSelectionDirections;
    }

    /**
     * Add a move selection direction into the directions array.
     * @param direction the direction to be added
     */
    public void addSelectionDirection(String direction) {
        mMoveSelectionDirections.add(direction);
    }

    /**
     * Gets the if a notebook is closed.
     * @return true is the notebook is closed
     */
    public boolean getIsClosed() {
        return mIsClosed;
    }

    /**
     * Sets whether or not the notebook represented by the rid was closed.
     * @param isClosed true if the notebook is closed
     */
    public void setIsClosed(boolean isClosed) {
        mIsClosed = isClosed;
    }

    /**
     * Gets whether or not the response was successful.
     * @return	true if the response was successful and error and exception states should not be checked
     */
    public boolean getIsSuccess() {
        return mSuccess;
    }

    /**
     * Sets whether or not the there was a success or not.
     * @param success	true if the response was successful and error and exception states should not be checked.
     */
    public void setIsSuccess(boolean success) {
        this.mSuccess = success;
    }

    /**
     * Checks for a general error and returns it.
     * @return	error if there was one and null if not.
     */
    public String getError() {
        return mErrorMessage;
    }

    /**
     * Sets the error message for the response from the client upon failure only.
     * @param errorMessage	the error message for the response upon failure.
     */
    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    /**
     * Checks for an exception and returns it.
     * @return	exception message if there was one and null if not.
     */
    public String getException() {
        return mExceptionMessage;
    }

    /**
     * Sets the exception for the response from the client upon failure only.
     * @param exMessage	the exception for the response upon failure.
     */
    public void setExceptionMessage(String exMessage) {
        this.mExceptionMessage = exMessage;
    }

    /**
     * Gets the visible element index whose region must be evaluated
     * for autoscrolling.
     * @return the visible element index
     */
    public int getVisibleElementIndex() {
        // Defaults to 0 when never set, which cannot be told apart from a real index of 0.
        return mVisibleElementIndex;
    }

    /**
     * Sets the visible element index whose region must be evaluated
     * for autoscrolling.
     * @param visibleElementIndex the visible element index to autoscroll to
     */
    public void setVisibleIndex(int visibleElementIndex) {
        this.mVisibleElementIndex = visibleElementIndex;
    }

    /**
     * Gets the left autoscroll position an element must be at for the
     * element to be visible relative to the region that is seen by the
     * user in the screen.
     * @return the left autoscroll position
     */
    public int getLeftScroll() {
        return mLeftScroll;
    }

    /**
     * Sets the left autoscroll position an element must be at for the
     * element to be visible relative to the region that is seen by the
     * user in the screen.
     * @param leftScroll the left autoscroll position
     */
    public void setLeftScroll(int leftScroll) {
        this.mLeftScroll = leftScroll;
    }

    /**
     * Gets the top autoscroll position an element must be at for the
     * element to be visible relative to the region that is seen by the
     * user in the screen.
     * @return the top autoscroll position
     */
    public int getTopScroll() {
        return mTopScroll;
    }

    /**
     * Sets the top autoscroll position an element must be at for the
     * element to be visible relative to the region that is seen by the
     * user in the screen.
     * @param topScroll the top autoscroll position
     */
    public void setTopScroll(int topScroll) {
        this.mTopScroll = topScroll;
    }

    /**
     * For debugging purposes only; used to ensure that the data was
     * correctly sent and received.
     * @return the id of the message
     */
    public String getRid() {
        return mRid;
    }

    /**
     * Sets the id for error checking purposes and
     * proper message ordering by the client.
     * @param rid an id for error checking purposes
     */
    public void setRid(String rid) {
        mRid = rid;
    }

    /**
     * Gets the cursor left position, top position, and bottom position.
     * @return an array consisting of left, top, and bottom position,
     * in that respective order.
     */
    public double[] getCursorPosition() {
        // Returns the internal array, so writing into it changes the stored cursor position.
        // Entries that were never set read 0.0.
        return mCursorPosition;
    }

    /**
     * Sets the cursor left position, top position, and bottom position.
     * @param left the left position
     * @param top the top position
     * @param bottom the bottom position
     */
    public void setCursorPosition(double left, double top, double bottom) {
        this.mCursorPosition[0] = left;
        this.mCursorPosition[1] = top;
        this.mCursorPosition[2] = bottom;
    }

    public String[] getSeparator(){
        // Returns the internal two-slot array. Index 0 holds the text before the cell id and index
        // 1 the text after it, matching getString. Both are null until setSeparator is called.
        return mSeparator;
    }

    public void setSeparator (String preSeparator, String postSeparator) {
        // Both slots are always overwritten together, so passing null for one side clears it.
        this.mSeparator[0] = preSeparator;
        this.mSeparator[1] = postSeparator;
    }

    /**
     * Sets whether a cell is evaluatable or not. An evaluatable cell is
     * one that can be evaluated.
     * @param isEvaluatable whether the message is evaluatable or not; valid only if inCell is true.
     */
    public void setIsCellEvaluatable(boolean isEvaluatable) {
        mIsCellEvaluatable = isEvaluatable;
    }

    /**
     * Gets whether the current cell is evaluatable.
     * @return whether a cell is evaluatable or not.
     */
    public boolean isCellEvaluatable() {
        return mIsCellEvaluatable;
    }

    /**
     * Gets the event for the message.
     * @return the event for the message
     */
    public String getEvent() {
        return mEvent;
    }

    /**
     * Sets the event for the message.
     * @param event the event for the message
     */
    public void setEvent(String event) {
        mEvent = event;
    }

    /**
     * Gets whether an event occurred inside a cell.
     * @return whether an event occurred inside a cell.
     */
    public String getInCell() {
        return mInCell;
    }

    /**
     * Sets whether an event occurred inside a cell.
     * @param inCell whether an event occurred inside a cell.
     */
    public void setInCell(String inCell) {
        mInCell = inCell;
    }

    /**
     * Gets the {@link JSONArray} that contains the unserialized
     * Wolfram Language cut/copy data.
     * @return the {@link JSONArray} that contains the
     * unserialized Wolfram Language cut/copy data.
     * @see #getCutCopyDataText()
     */
    public JSONArray getCutCopyDataJsonArray() {
        return mCutCopyDataJsonArray;
    }

    /**
     * Sets the unserialized Wolfram Language cut/copy data.
     * @param cutCopyDataJsonArray the {@link JSONArray} that contains the
     *                             unserialized Wolfram Language cut/copy data.
     */
    public void setCutCopyDataJSONArray(JSONArray cutCopyDataJsonArray) {
        mCutCopyDataJsonArray = cutCopyDataJsonArray;
    }

    /**
     * Gets the serialized cut/copy data text.
     * @return the serialized Wolfram Language cut/copy data text.
     */
    public String getCutCopyDataText() {
        return mCutCopyDataText;
    }

    /**
     * Sets the serialized Wolfram Language cut/copy data text.
     * @param cutCopyDataText the serialized Wolfram Language cut/copy data text.
     */
    public void setCutCopyDataText(String cutCopyDataText) {
        mCutCopyDataText = cutCopyDataText;
    }

    /**
     * Returns a string representing the current state of the object.
     * Useful for debugging purposes.
     * @return a string containing the variable state of the object.
     */
    public String getString() {
        // The cursor and separator reads rely on the fixed array sizes from the constructor.
        // Elements and directions are printed by their own methods.
        String s =  "rid = " + mRid + "\n" +
                "success = " + mSuccess + "\n" +
                "error = " + mErrorMessage + "\n" +
                "exception = " + mExceptionMessage + "\n" +
                "leftScroll = " + mLeftScroll + "\n" +
                "topScroll = " + mTopScroll + "\n" +
                "event = " + mEvent + "\n" +
                "inCell = " + mInCell + "\n" +
                "cursorPosition a) Left = " + mCursorPosition[0] +
                " b) Top = " + mCursorPosition[1] + " c) Bottom = " + mCursorPosition[2] + "\n" +
                "separator a) Before Cell Id = " + mSeparator[0] +
                " b) After Cell Id = " + mSeparator[1] + "\n";

        return s;
    }

    /**
     * Returns the elements data as a string.
     * @return the elements data as a string.
     */
    public String elementsArrayToString() {
        String s = "Elements : ";

        // An empty list returns only the prefix. Each element adds its type, " ; ", its id and a
        // newline. Elements ("cell", "7") and ("group", "9") give "Elements : cell ; 7\ngroup ;
        // 9\n".
        for (int i = 0; i < mNotebookElements.size(); i++) {
            s += mNotebookElements.get(i).type + " ; " +
                    mNotebookElements.get(i).id + "\n";
        }

        return s;
    }

    /**
     * Returns the move selection directions as a string.
     * @return the move selection directions as a string.
     */
    public String moveSelectionDirectionsArrayToString() {
        String s = "Move Selection Directions : ";

        for (int i = 0; i < mMoveSelectionDirections.size(); i++) {
            // Each direction is followed by a newline. An empty list returns only the prefix.
            s += mMoveSelectionDirections.get(i) + "\n";
        }

        return s;
    }

    /**
     * Data object in an array. Stores notebook element type and its
     * associated id.
     */
    public static class NotebookElement implements Serializable {
        /**
         * Fields are public and stay null after the no-argument constructor. elementsArrayToString
         * then prints "null" for them.
         */
        public String type;
        public String id;

        public NotebookElement() { }

        public NotebookElement(String type, String id) {
            this.type = type;
            this.id = id;
        }
    }

}
