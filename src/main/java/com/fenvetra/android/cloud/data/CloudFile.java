/*
 * Holds the metadata of one cloud file or folder as a plain serializable object. A listing fills
 * its flags, counts and strings through setters, and callers read them back through getters.
 * resolveCategory sets mCategory by comparing a URL with three links built from the base URL.
 * Nothing is validated, and any field left unset keeps its default: false, 0, null, or "" for
 * mStatus.
 */
package com.fenvetra.android.cloud.data;

import com.fenvetra.android.cloud.R;
import com.fenvetra.android.cloud.WolframCloudApplication;

import java.io.Serializable;

/**
 * POJO class representing Cloud File.
 */
public class CloudFile implements Serializable {

    /**
     * Fixed stream version for Java serialization; changing it makes objects saved earlier fail to
     * read back with InvalidClassException.
     */
    private static final long serialVersionUID = 8033796782087852131L;

    /**
     * The seven flags start false and change only through their setters.
     */
    private boolean mIsDirty;
    private boolean mIsExpired;
    private boolean mIsFavorite;
    private boolean mIsInTrash;
    private boolean mIsNew;
    private boolean mIsOwner;
    private boolean mIsActive;

    /**
     * Starts at 0 until setNumSubDirectories is called.
     */
    private int mNumSubDirectories;
    /**
     * The constructor sets this to -1, and it stays -1 until setFilesApiCategory assigns another
     * value.
     */
    private int mFilesApiCategory;

    /**
     * Each string below stays null until its setter runs, so getters such as getId or getPath can
     * return null.
     */
    private String mCreated;
    private String mCurrentId;
    private String mDevUrl;
    private String mDisplayName;
    private String mExpirationTS;
    private String mExt;
    private String mExtraIdentifier;
    private String mFilePermission;
    private String mId;
    private String mLastAccessed;
    private String mLastModified;
    private String mMimeType;
    private String mName;
    private String mOwner;
    private String mOwnerUuId;
    private String mPath;
    private String mPrdUrl;
    private String mReportName;
    private String mShared;
    private String mTaskData;
    private String mTitle;
    private String mType;
    private String mTypeDesc;
    private String mUuId;
    private String mFileSize;
    private String mCategory;
    // Folder status; "" when the listing gives none, so the folder icon check never meets null.
    private String mStatus = "";

    /**
     * The name is the only value required at construction; setName can replace it later.
     */
    public CloudFile(String name){
        mName = name;
        mFilesApiCategory = -1;
    }

    /**
     * No range check is made: any int, including -1, is stored as given.
     */
    public void setFilesApiCategory(int filesApiCategory){
        mFilesApiCategory = filesApiCategory;
    }

    public void setId(String id){
        mId = id;
    }

    public void setIsDirty(boolean isDirty){
        mIsDirty = isDirty;
    }

    public void setIsExpired(boolean isExpired){
        mIsExpired = isExpired;
    }

    /**
     * Read back with isFavorite; this setter drops the Is prefix that the other flag setters use.
     */
    public void setFavorite(boolean isFavorite){
        mIsFavorite = isFavorite;
    }

    public void setIsInTrash(boolean isInTrash){
        mIsInTrash = isInTrash;
    }

    public void setIsNew(boolean isNew){
        mIsNew = isNew;
    }

    public void setIsActive(boolean isActive){
        mIsActive = isActive;
    }

    public void setIsOwner(boolean isOwner){
        mIsOwner = isOwner;
    }

    public void setLastAccessed(String lastAccessed){
        mLastAccessed = lastAccessed;
    }

    public void setLastModified(String lastModified){
        mLastModified = lastModified;
    }

    public void setMimeType(String mimeType){
        mMimeType = mimeType;
    }

    public void setName(String name){
        mName = name;
    }

    public void setNumSubDirectories(int numSubDirectories){
        mNumSubDirectories = numSubDirectories;
    }

    public void setOwner(String owner){
        mOwner = owner;
    }

    public void setOwnerUuId(String ownerUuId){
        mOwnerUuId = ownerUuId;
    }

    public void setPath(String path){
        mPath = path;
    }

    public void setPrdUrl(String prdUrl){
        mPrdUrl = prdUrl;
    }

    public void setReportName(String reportName){
        mReportName = reportName;
    }

    public void setShared(String shared){
        mShared = shared;
    }

    public void setTaskData(String taskData){
        mTaskData = taskData;
    }

    public void setTitle(String title){
        mTitle = title;
    }

    public void setType(String type){
        mType = type;
    }

    public void setTypeDesc(String typeDesc){
        mTypeDesc = typeDesc;
    }

    public void setUuid(String uuId){
        mUuId = uuId;
    }

    /**
     * getCurrentId and getId read separate fields: mCurrentId comes from setCurrentId and mId from
     * setId.
     */
    public String getCurrentId(){
        return mCurrentId;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Returns "" rather than null until setStatus runs, but setStatus(null) makes it return null.
     */
    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * Returns the value stored by setExt.
     */
    public String getExtension() {
        return mExt;
    }

    public int getFilesApiCategory() {
        return mFilesApiCategory;
    }

    public String getLastModified() {
        return mLastModified;
    }

    public String getMimeType() {
        return mMimeType;
    }

    /**
     * Returns the constructor's name unless setName has replaced it.
     */
    public String getName() {
        return mName;
    }

    public String getOwner() {
        return mOwner;
    }

    public String getPath() {
        return mPath;
    }

    public String getReportName() {
        return mReportName;
    }

    public String getTaskData() {
        return mTaskData;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return mType;
    }

    public String getUuid() {
        return mUuId;
    }

    /**
     * Reflects only the last setIsExpired call; mExpirationTS is not consulted.
     */
    public boolean isExpired() {
        return mIsExpired;
    }

    public boolean isFavorite() {
        return mIsFavorite;
    }

    public boolean isInTrash() {
        return mIsInTrash;
    }

    /**
     * This sets mCategory by exact match of url against the base URL joined with one of three
     * string resources. For example, the base URL followed by the recent files resource gives
     * "recent_files". An empty or unmatched URL gives "no_category". url must not be null, and
     * the base URL is read again on every call. The argument is not stored; mDevUrl is set only by
     * setDevUrl.
     */
    public void resolveCategory(String url){
        // The application singleton is read on each call; if it is null, calling getBaseUrl throws
        // NullPointerException.
        WolframCloudApplication application = WolframCloudApplication.instance;
        String prefix = application.getBaseUrl();
        // The empty check runs first, then the three links in a fixed order, and the first exact
        // match wins.
        if (url.equals(""))
            mCategory = "no_category";
        else if (url.equals(
                prefix
                    + application.getString(R.string.recent_files_link_wolfram_cloud)
        ))
            mCategory = "recent_files";

        else if (url.equals(
                prefix
                + application.getString(R.string.instant_web_forms)
        ))
            mCategory = "instant_web_forms";

        else if (url.equals(
                prefix
                + application.getString(R.string.shared_with_you_link_wolfram_cloud)
        ))
            mCategory = "shared_with_you";

        else
            mCategory = "no_category";
    }

    public void setCreated(String created) {
        this.mCreated = created;
    }

    public void setCurrentId(String currentId) {
        this.mCurrentId = currentId;
    }

    public void setDevUrl(String devUrl) {
        this.mDevUrl = devUrl;
    }

    public void setDisplayName(String displayName) {
        this.mDisplayName = displayName;
    }

    public void setExpirationTs(String expirationTs) {
        this.mExpirationTS = expirationTs;
    }

    public void setExt(String ext) {
        this.mExt = ext;
    }

    public void setExtraIdentifier(String extraIdentifier) {
        this.mExtraIdentifier = extraIdentifier;
    }

    public void setFilePermission(String filePermission) {
        this.mFilePermission = filePermission;
    }

    /**
     * The file size is kept as a string, exactly as passed, with no parsing.
     */
    public void setFileSize(String fileSize) {
        this.mFileSize = fileSize;
    }
}
