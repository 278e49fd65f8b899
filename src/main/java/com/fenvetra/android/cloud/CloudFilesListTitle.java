package com.fenvetra.android.cloud;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of a files list tab's previous state for orientation
 * changes. The following data factors into the current state:
 * - List of files.
 * - The URL list.
 * - The title.
 * - The search query (optional).
 */
public class CloudFilesListTitle implements Serializable {
    /**
     * Changing this value breaks deserialization of instances saved before the change.
     */
    private static final long serialVersionUID = 4036334924584989101L;

    /**
     * The list of files shown in the tab.
     */
    public List<CloudFile> cloudFilesList;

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
     * The search query.
     */
    public CharSequence searchQuery;

    /**
     * The default constructor that creates a copy of the passed in
     * list of saved URLs.
     * @param urlList a list of URLs that represent the instantaneous state
     *                of a particular tab.
     */
    public CloudFilesListTitle(List<String> urlList, String title, List<CloudFile> cloudFilesList,
                               CharSequence searchQuery) {
        this.urlList = new ArrayList<String>(urlList);
        this.title = title;
        // Both lists are copied, but the CloudFile objects are shared with the caller. Null lists
        // throw NullPointerException. searchQuery is kept by reference and serializes only if its
        // runtime type is Serializable, as String is.
        this.cloudFilesList = new ArrayList<CloudFile>(cloudFilesList);
        this.searchQuery = searchQuery;
    }
}
