/*
 * Bundles a URL list, a title, a list of CloudFile items and a search query as one serializable
 * value with public fields.
 */
package com.fenvetra.android.cloud.data;

import java.util.ArrayList;
import java.util.List;

public class CloudFilesListTitle implements java.io.Serializable {

    private static final long serialVersionUID = 4036334924584989101L;

    public List<String> urlList;
    public String title;
    public List<CloudFile> cloudFilesList;
    public String searchQuery;

    public CloudFilesListTitle(
            List<String> urlList,
            String title,
            List<CloudFile> cloudFilesList,
            String searchQuery) {
        // Both lists are copied, so a null list throws NullPointerException; the CloudFile objects
        // themselves are shared, not copied.
        this.urlList = new ArrayList<String>(urlList);
        this.title = title;
        this.cloudFilesList = new ArrayList<CloudFile>(cloudFilesList);
        this.searchQuery = searchQuery;
    }

}
