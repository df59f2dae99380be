/*
 * A plain holder with getters and setters; DBHelper.updateUserLikeCount writes it whole into
 * LikeItTable, where the receiver and sender pair is the key.
 */
package com.zendaza.argo.Model;

/**
 * A like: who liked whom, and how many times.
 */
public class LikeItModel {
    private String receiver;
    private String sender;
    /**
     * Stored as given, replacing any earlier count for the same pair.
     */
    private int likeItCount;

    public String getReceiver() { return receiver; }

    public void setReceiver(String receiver) { this.receiver = receiver; }

    public String getSender() { return sender; }

    public void setSender(String sender) { this.sender = sender; }

    public int getLikeItCount() { return likeItCount; }

    public void setLikeItCount(int likeItCount) { this.likeItCount = likeItCount; }
}
