/*
 * Holds metadata about one cloud file, almost all of it plain string fields reached through
 * matching getters and setters. The one piece of logic sorts a listing URL into one of four
 * category constants by comparing it with the application's base URL joined to string resources.
 * getString joins most of the fields into one newline-separated dump for debugging.
 */
package com.fenvetra.android.cloud;

import java.io.Serializable;

/**
 * Data object. Use this class to store info about a file
 */
public class CloudFile implements Serializable {
    /**
     * Java serialization checks this value on read, so changing it makes instances written with
     * the old value throw InvalidClassException when read back.
     */
    private static final long serialVersionUID = 8033796782087852131L;

    /**
     * These four values are the only results decideCategory can return; NO_CATEGORY is the
     * fallback for an empty URL or a URL that matches none of the known listing links.
     */
    public static final String NO_CATEGORY = "no_category";
    public static final String RECENT_FILES_CATEGORY = "recent_files";
    public static final String INSTANT_WEB_FORMS_CATEGORY = "instant_web_forms";
    public static final String SHARED_WITH_YOU_CATEGORY = "shared_with_you";

    private String mName;

    private String mReportName;
    private String mType;
    private String mId;
    private String mUuId;
    private String mCurrentId;
    private String mTaskData;
    private String mMimeType;
    private String mPath;
    private String mTypeDesc;
    private String mExt;
    private String mShared;
    private String mExtraIdentifier;
    private String mFilePermission;
    private String mFileSize;
    private String mOwner;
    private String mOwnerUuId;
    private String mLastAccessed;
    private String mLastModified;
    private String mCreated;
    /**
     * Stored apart from mOwner and never derived from it, so the two stay consistent only if
     * callers set both; it defaults to false.
     */
    private boolean mIsOwner;
    private String mDevUrl;
    private String mPrdUrl;

    /**
     * These flags start as false and change only through their setters; nothing in this class
     * reads them except getString.
     */
    private boolean mIsDirty;
    private boolean mIsNew;
    private boolean mIsActive;

    /**
     * Null until setCategory or setCategoryFromUrl is called, so readers must handle null as well
     * as the category constants.
     */
    private String mCategory;
    private String mDisplayName;

    // Number of sub-directories that the directory has
    private int mNumSubDirectories;

    private String mTitle;

    /**
     * Only the name is set here; every other field keeps its Java default (null, false or 0) until
     * a setter is called.
     */
    public CloudFile(String name) {
        mName = name;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getReportName() {
        return mReportName;
    }

    public void setReportName(String reportName) {
        mReportName = reportName;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getUuId() {
        return mUuId;
    }

    public void setUuId(String uuid) {
        mUuId = uuid;
    }

    public String getCurrentId() {
        return mCurrentId;
    }

    public void setCurrentId(String currentId) {
        mCurrentId = currentId;
    }

    public String getTaskData() {
        return mTaskData;
    }

    public void setTaskData(String taskData) {
        mTaskData = taskData;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getTypeDesc() {
        return mTypeDesc;
    }

    public void setTypeDesc(String typeDesc) {
        mTypeDesc = typeDesc;
    }

    public String getExt() {
        return mExt;
    }

    public void setExt(String ext) {
        mExt = ext;
    }

    public String getShared() {
        return mShared;
    }

    public void setShared(String shared) {
        mShared = shared;
    }

    public String getExtraIdentifier() {
        return mExtraIdentifier;
    }

    public void setExtraIdentifier(String extraIdentifier) {
        mExtraIdentifier = extraIdentifier;
    }

    public String getFilePermission() {
        return mFilePermission;
    }

    public void setFilePermission(String filePermission) {
        mFilePermission = filePermission;
    }

    public String getFileSize() {
        return mFileSize;
    }

    public void setFileSize(String fileSize) {
        mFileSize = fileSize;
    }

    public String getOwner() {
        return mOwner;
    }

    public void setOwner(String owner) {
        mOwner = owner;
    }

    public String getOwnerUuId() {
        return mOwnerUuId;
    }

    public void setOwnerUuId(String ownerUuId) {
        mOwnerUuId = ownerUuId;
    }

    public String getLastAccessed() {
        return mLastAccessed;
    }

    public void setLastAccessed(String lastAccessed) {
        mLastAccessed = lastAccessed;
    }

    public String getLastModified() {
        return mLastModified;
    }

    public void setLastModified(String lastModified) {
        mLastModified = lastModified;
    }

    public String getCreated() {
        return mCreated;
    }

    public void setCreated(String created) {
        mCreated = created;
    }

    public boolean getIsOwner() {
        return mIsOwner;
    }

    public void setIsOwner(boolean isOwner) {
        mIsOwner = isOwner;
    }

    public String getDevUrl() {
        return mDevUrl;
    }

    public void setDevUrl(String devUrl) {
        mDevUrl = devUrl;
    }

    public String getPrdUrl() {
        return mPrdUrl;
    }

    public void setPrdUrl(String prdUrl) {
        mPrdUrl = prdUrl;
    }

    public boolean getIsDirty() {
        return mIsDirty;
    }

    public void setIsDirty(boolean isDirty) {
        mIsDirty = isDirty;
    }

    public boolean getIsNew() {
        return mIsNew;
    }

    public void setIsNew(boolean IsNew) {
        mIsNew = IsNew;
    }

    public boolean getIsActive() {
        return mIsActive;
    }

    public void setIsActive(boolean IsActive) {
        mIsActive = IsActive;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public int getNumSubDirectories() {
        return mNumSubDirectories;
    }

    public void setNumSubDirectories(int numSubDirectories) {
        mNumSubDirectories = numSubDirectories;
    }

    /**
     * Overwrites any category set earlier; the URL must be non-null because decideCategory calls
     * equals on it.
     */
    public void setCategoryFromUrl(String url) {
        mCategory = decideCategory(url);
    }

    /**
     * Category is used to distinguish files that are fetched from different
     * sources. For example the files list that is fetched when Recent Files nav
     * drawer item is clicked should have the RECENT_FILES_CATEGORY category.
     */
    public String decideCategory(String url) {
        // Relies on the application singleton being assigned before this runs; if instance is
        // still null the getBaseUrl call throws NullPointerException.
        WolframCloudApplication application = WolframCloudApplication.instance;
        String serverUrl = application.getBaseUrl();
        String category = NO_CATEGORY;

        // The empty-string check returns before any resource lookups; a null url throws
        // NullPointerException here instead of falling through to NO_CATEGORY.
        if (url.equals("")) return category;

        // Matching is exact string equality against base URL plus resource path. For example, with
        // base URL B and recent-files path P, only the exact string B+P gives
        // RECENT_FILES_CATEGORY; a trailing slash or an added query string makes the comparison
        // fail. Because the checks run in this order, the first matching branch wins.
        if (url.equals(serverUrl +
                application.getString(R.string.recent_files_link_wolfram_cloud))) {
            category = RECENT_FILES_CATEGORY;
        } else if (url.equals(serverUrl +
                application.getString(R.string.instant_web_forms))) {
            category = INSTANT_WEB_FORMS_CATEGORY;
        } else if (url.equals(serverUrl +
                application.getString(R.string.shared_with_you_link_wolfram_cloud))) {
            category = SHARED_WITH_YOU_CATEGORY;
        }

        // Still NO_CATEGORY here when the URL was non-empty but matched none of the three links.
        return category;
    }

    /**
     * Returns a string representing the current state of the object.
     * Useful for debugging purposes.
     * @return a string containing the variable state of the object.
     */
    public String getString() {
        String s = "name = " + mName + "\n" +
                "type = " + mType + "\n" +
                "id = " + mId + "\n" +
                "uuid = " + mUuId + "\n" +
                "mimeType = " + mMimeType + "\n" +
                "path = " + mPath + "\n" +
                "typeDesc = " + mTypeDesc + "\n" +
                "ext = " + mExt + "\n" +
                "shared = " + mShared + "\n" +
                "extraIdentifier = " + mExtraIdentifier + "\n" +
                "filePermission = " + mFilePermission + "\n" +
                "fileSize = " + mFileSize + "\n" +
                "owner = " + mOwner + "\n" +
                "lastAccessed = " + mLastAccessed + "\n" +
                "lastModified = " + mLastModified + "\n" +
                "created = " + mCreated + "\n" +
                "isOwner = " + mIsOwner + "\n" +
                "devUrl = " + mDevUrl + "\n" +
                "prdUrl = " + mPrdUrl + "\n" +
                "dirty = " + mIsDirty + "\n" +
                "new = " + mIsNew + "\n" +
                "active = " + mIsActive + "\n" +
                "category = " + mCategory;
        return s;
    }
}
