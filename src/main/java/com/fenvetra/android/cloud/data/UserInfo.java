/*
 * Holds one account's profile: an id given at construction and replaceable through setUserId,
 * first, last and display names, email, credit and deployment counts, and internal and blocked
 * flags. Fields keep Java defaults (null, 0, false) until a setter fills them. getString flattens
 * most of them into a newline-separated dump of key = value lines.
 */
package com.fenvetra.android.cloud.data;

/********************************
 * UserInfo
 ********************************/
public class UserInfo {

    private String mUserId;

    private String mLastName;
    private String mUserEmail;
    private boolean mIsInternal;
    private int mUserDeployments;
    private String mFirstName;
    private String mDisplayName;
    private int mUserCredits;
    private boolean mIsUserBlocked;

    /**
     * Only the id is set here; every other field stays at its default until assigned.
     */
    public UserInfo(String userId) {
        mUserId = userId;
    }

    public boolean getIsUserBlocked() {
        return mIsUserBlocked;
    }

    public void setIsUserBlocked(boolean isUserBlocked) {
        mIsUserBlocked = isUserBlocked;
    }

    public boolean getIsInternal() {
        return mIsInternal;
    }

    public void setIsInternal(boolean isInternal) {
        mIsInternal = isInternal;
    }

    public int getUserCredits() {
        return mUserCredits;
    }

    public void setUserCredits(int userCredits) {
        mUserCredits = userCredits;
    }

    public int getUserDeployments() {
        return mUserDeployments;
    }

    public void setUserDeployments(int userDeployments) {
        mUserDeployments = userDeployments;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserEmail() {
        return mUserEmail;
    }

    public void setUserEmail(String userEmail) {
        mUserEmail = userEmail;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    /**
     * Writes one "name = value" line per field, joined by "\n" with no trailing newline, and unset
     * strings print as "null". mIsUserBlocked is not part of the output. For example, a user built
     * with id "u1" and nothing else set gives lines such as "userId = u1", "firstName = null" and
     * "userCredits = 0".
     */
    public String getString() {
        String userInfoStr =
                "lastName" + " = " + mLastName + "\n" +
                "userId" + " = " + mUserId + "\n" +
                "userEmail" + " = " + mUserEmail + "\n" +
                "isInternal" + " = " + mIsInternal + "\n" +
                "userDeployments" + " = " + mUserDeployments + "\n" +
                "firstName" + " = " + mFirstName + "\n" +
                "displayName" + " = " + mDisplayName + "\n" +
                "userCredits" + " = " + mUserCredits;
        return userInfoStr;
    }
}
