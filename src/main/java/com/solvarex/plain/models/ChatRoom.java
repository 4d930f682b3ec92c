package com.solvarex.plain.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A chat room as stored under rooms/<key>. Its messages/ live in the same node and are read by
 * the chat screen, so unknown properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatRoom {
    private String from;
    private String to;
    private String tag;
    private String timestamp;

    public ChatRoom() {
    }

    public ChatRoom(String from, String to, String tag, String timestamp) {
        this.from = from;
        this.to = to;
        this.tag = tag;
        this.timestamp = timestamp;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getTag() {
        return tag;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
