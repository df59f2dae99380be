package com.zendaza.argo.Model;

/**
 * A user met in a call and when ("yyyy-MM-dd HH:mm:ss"), as the history store keeps them.
 */
public class HistoryItem {
    private final UserInfo userInfo;
    private final String matchingTime;

    public HistoryItem(UserInfo userInfo, String matchingTime) {
        this.userInfo = userInfo;
        this.matchingTime = matchingTime;
    }

    public UserInfo getUserInfo() { return userInfo; }

    public String getMatchingTime() { return matchingTime; }
}
