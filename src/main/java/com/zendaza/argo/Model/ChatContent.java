package com.zendaza.argo.Model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One chat line: received or sent, its type (10 text, 11 image, 15/16 direct call cancelled/rejected),
 * the text (for an image, the file's UUID) and its time ("yyyy-MM-dd HH:mm:ss.SSS").
 */
public class ChatContent {
    private final boolean isRecv;
    private final int type;
    private final String msg;
    private final String time;

    public ChatContent(boolean isRecv, int type, String msg) {
        this(isRecv, type, msg, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
    }

    public ChatContent(boolean isRecv, int type, String msg, String time) {
        this.isRecv = isRecv;
        this.type = type;
        this.msg = msg;
        this.time = time;
    }

    public boolean isRecv() { return isRecv; }

    public int getType() { return type; }

    public String getMsg() { return msg; }

    public String getTime() { return time; }
}
