package com.zendaza.argo.Model;

/**
 * An item of the filter, overlay, sticker or emoticon lists (Gson field names).
 */
public class FilterItemElement {
    private String itemId;
    private String title;
    private String type;
    private String detail;

    public FilterItemElement(String itemId, String title, String type, String detail) {
        this.itemId = itemId;
        this.title = title;
        this.type = type;
        this.detail = detail;
    }

    public String getItemId() { return itemId; }

    public String getTitle() { return title; }
}
