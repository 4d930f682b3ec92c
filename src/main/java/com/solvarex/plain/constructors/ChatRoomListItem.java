package com.solvarex.plain.constructors;

/**
 * One row of the chats list: the room's data and its key on the server.
 */
public class ChatRoomListItem {
    private String from;
    private String to;
    private String tag;
    private String timestamp;
    private String key;

    public ChatRoomListItem(String from, String to, String tag, String timestamp, String key) {
        this.from = from;
        this.to = to;
        this.tag = tag;
        this.timestamp = timestamp;
        this.key = key;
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

    public String getKey() {
        return key;
    }
}
