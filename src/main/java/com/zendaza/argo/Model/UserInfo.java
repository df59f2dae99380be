/*
 * Every field is a String, and only the call number and the like count have setters. DBHelper
 * stores the whole object as Gson JSON and reads it back the same way, so a field added here is
 * kept without any schema change.
 */
package com.zendaza.argo.Model;

import java.util.Locale;

/**
 * A user as the server sends it (Gson field names) and the local store keeps it.
 */
public class UserInfo {
    private String userCallNumber;
    private String userName;
    private String genderCode;
    private String birthYear;
    private String countryCode;
    private String languageCode;
    private String timezone;
    private String userStatus;
    private String accountPauseStopDateGMT;
    private String modDateGMT;
    private String likeItCount;
    private String chatPassword;

    /**
     * Builds a Locale with no language and the code as its region, then returns that region's name
     * in the device's default locale; for example, "KR" gives "South Korea" under English. A null
     * or empty code gives an empty string.
     */
    public static String getDisplayCountryCode(String countryCode) {
        if (countryCode == null || countryCode.isEmpty()) return "";
        return new Locale("", countryCode).getDisplayCountry();
    }

    public String getUserCallNumber() { return userCallNumber; }

    public void setUserCallNumber(String userCallNumber) { this.userCallNumber = userCallNumber; }

    public String getUserName() { return userName; }

    public String getGenderCode() { return genderCode; }

    public String getBirthYear() { return birthYear; }

    public String getCountryCode() { return countryCode; }

    public String getLanguageCode() { return languageCode; }

    public String getTimezone() { return timezone; }

    public String getUserStatus() { return userStatus; }

    public String getAccountPauseStopDateGMT() { return accountPauseStopDateGMT; }

    public String getModDateGMT() { return modDateGMT; }

    public String getLikeItCount() { return likeItCount; }

    public void setLikeItCount(String likeItCount) { this.likeItCount = likeItCount; }

    public String getChatPassword() { return chatPassword; }

}
