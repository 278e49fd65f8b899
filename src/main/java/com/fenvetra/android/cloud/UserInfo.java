package com.fenvetra.android.cloud;

/**
 * Data structure class containing the user information for
 * a specific user.
 */
public class UserInfo {

    /**
     * Unlike the state classes beside it, this class does not implement Serializable. It cannot be
     * written with ObjectOutputStream, either alone or as a field of a serialized object.
     */
    private String mLastName;
    private String mUserId;
    private String mUserEmail;
    private String mFirstName;
    private String mDisplayName;

    private boolean mIsInternal;
    private boolean mIsUserBlocked;

    private int mUserCredits;
    private int mUserDeployments;

    /**
     * Default constructor that stores a specific user's data.
     * @param userId the user id of a specific user
     */
    public UserInfo(String userId) {
        // Only the id is set. Names and email stay null, the flags false and the counts 0 until
        // their setters run, so a count of 0 may also mean it was never set.
        this.mUserId = userId;
    }

    public boolean getIsUserBlocked() {
        return mIsUserBlocked;
    }

    public void setIsUserBlocked(boolean isUserBlocked) {
        this.mIsUserBlocked = isUserBlocked;
    }

    public boolean getIsInternal() {
        return mIsInternal;
    }

    public void setIsInternal(boolean isInternal) {
        this.mIsInternal = isInternal;
    }

    public int getUserCredits() {
        return mUserCredits;
    }

    public void setUserCredits(int userCredits) {
        this.mUserCredits = userCredits;
    }

    public int getUserDeployments() {
        return mUserDeployments;
    }

    public void setUserDeployments(int userDeployments) {
        this.mUserDeployments = userDeployments;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public String getUserEmail() {
        return mUserEmail;
    }

    public void setUserEmail(String userEmail) {
        this.mUserEmail = userEmail;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        this.mDisplayName = displayName;
    }

    /**
     * Returns a string representing the current state of the object.
     * Useful for debugging purposes.
     * @return a string containing the variable state of the object.
     */
    public String getString() {
        // Debug output only. Null names or email appear as the text "null".
        String s = "lastName = " + mLastName + "\n" +
                "userId = " + mUserId + "\n" +
                "userEmail = " + mUserEmail + "\n" +
                "isInternal = " + mIsInternal + "\n" +
                "userDeployments = " + mUserDeployments + "\n" +
                "firstName = " + mFirstName + "\n" +
                "displayName = " + mDisplayName + "\n" +
                "userCredits = " + mUserCredits;

        return s;
    }

}
