package com.fenvetra.android.cloud;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of the state of the tab content contained in the main
 * activity. The following data factors into the current state:
 * <ul>
 *     <li><b>The navigation drawer.</b> The navigation drawer position
 *     clicked needs to be saved in order to track what content the user
 *     is currently viewing.</li>
 *     <li><b>The tab content list of URLs.</b> Any list of pages navigated
 *     to in a particular tab's content is saved in the form of a list of
 *     URLs.</li>
 *     <li><b>The AppBar title.</b> The title of the tab content.</li>
 * </ul>
 */
public class CloudContentState implements Serializable {
    /**
     * Changing this value makes previously serialized instances fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = 8388565042360640469L;

    /**
     * The position of the navigation drawer item clicked, which affects
     * what tab content should be viewed.
     */
    public int navigationDrawerPositionClicked;

    /**
     * The list of URLs that represent the instantaneous state of a
     * particular tab.
     */
    public List<String> urlList;

    /**
     * The title of the tab content.
     */
    public String title;

    /**
     * The default constructor that creates a copy of the passed in
     * list of saved URLs.
     * @param urlList a list of URLs that represent the instantaneous state
     *                of a particular tab.
     */
    public CloudContentState(List<String> urlList, String title,
                             int navigationDrawerPositionClicked) {
        // The list is copied, so later changes to the caller's list do not alter the saved state.
        // A null list throws NullPointerException here. Title and position are stored as given.
        this.urlList = new ArrayList<String>(urlList);
        this.title = title;
        this.navigationDrawerPositionClicked = navigationDrawerPositionClicked;
    }

}
