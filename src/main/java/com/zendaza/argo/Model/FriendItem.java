package com.zendaza.argo.Model;

/**
 * A friend as the server sends it (Gson field names): status code (NORMAL, HIDE, CUTOUT, ...), the
 * request relation (ArgoConstants.FriendRequestSubType ordinal) and the friend's profile.
 */
public class FriendItem {
    private String friendUserCallNumber;
    private String friendStatusCode;
    private int relationStatus;
    private String modDateGMT;
    private UserInfo friendUser;

    public String getFriendUserCallNumber() { return friendUserCallNumber; }

    public void setFriendUserCallNumber(String friendUserCallNumber) { this.friendUserCallNumber = friendUserCallNumber; }

    public String getFriendStatusCode() { return friendStatusCode; }

    public void setFriendStatusCode(String friendStatusCode) { this.friendStatusCode = friendStatusCode; }

    public int getRelationStatus() { return relationStatus; }

    public void setRelationStatus(int relationStatus) { this.relationStatus = relationStatus; }

    public String getModDateGMT() { return modDateGMT; }

    public void setModDateGMT(String modDateGMT) { this.modDateGMT = modDateGMT; }

    public UserInfo getFriendUser() { return friendUser; }

    public void setFriendUser(UserInfo friendUser) { this.friendUser = friendUser; }
}
