/*
 * Holds a URL list, a title and a navigation drawer position as one serializable value that is
 * fixed at construction.
 */
package com.fenvetra.android.cloud.data;

import java.util.ArrayList;
import java.util.List;

public class CloudContentState implements java.io.Serializable {

    private static final long serialVersionUID = 8388565042360640469L;

    private List<String> urlList;
    private String title;
    private int navigationDrawerPositionClicked;

    public CloudContentState(
            List<String> urlList,
            String title,
            int navigationDrawerPositionClicked) {
        // Copies the list so later changes by the caller don't reach this state; a null list
        // throws NullPointerException.
        this.urlList = new ArrayList<String>(urlList);
        this.title = title;
        this.navigationDrawerPositionClicked =
                navigationDrawerPositionClicked;
    }
}
