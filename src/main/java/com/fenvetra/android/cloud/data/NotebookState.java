/*
 * Holds a notebook's uuId, top scroll position and magnification as one serializable value; the
 * constructor takes uuId last, after the two numbers.
 */
package com.fenvetra.android.cloud.data;

public class NotebookState implements java.io.Serializable {

    private static final long serialVersionUID = 6227901878482514680L;

    public String uuId;
    public double scrollPositionTop;
    public float magnification;

    public NotebookState(double scrollPositionTop, float magnification, String uuId) {
        this.uuId = uuId;
        this.scrollPositionTop = scrollPositionTop;
        this.magnification = magnification;
    }
}
