/*
 * The constants carry no data of their own; any values travel in the HashMap that onMessage
 * receives next to them.
 */
package com.zendaza.argo.Others;

/**
 * Messages that MainActivity hands to its fragments (FragmentLifeCycle.onMessage).
 */
public enum FragmentMessage {
    ADD_USER,
    REFRESH,
    TELEPHONY_CALL,
    CHANGE_CALL,
    CHANGE_MY_PROFILE,
    PAUSE_PREVIEW,
    RESUME_PREVIEW,
    PROFILE_CLOSED,
    SET_FILTER,
    DIRECTCALL_DISCONNECT,
    UPDATE_RECOMMEND_VIDEO_MENU,
    PREVIEW_UPDATE_TOKEN,
    PREVIEW_UPDATE_REGION,
    REPORT_MSG,
    HISTORY_INSERTED,
    HISTORY_PROFILE_UPDATE,
    DELETE_ALL_HISTORY,
    UPDATE_BLUR_FLAG
}
