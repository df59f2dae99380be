package com.zendaza.argo.Model;

/**
 * One entry of the history list: whom, when, and the gender that picks the default picture.
 */
public class HistoryIconItem {
    private final String userCallNumber;
    private final String matchingTime;
    private final String genderCode;

    public HistoryIconItem(String userCallNumber, String matchingTime, String genderCode) {
        this.userCallNumber = userCallNumber;
        this.matchingTime = matchingTime;
        this.genderCode = genderCode;
    }

    public String getUserCallNumber() { return userCallNumber; }

    public String getMatchingTime() { return matchingTime; }

    public String getGenderCode() { return genderCode; }
}
