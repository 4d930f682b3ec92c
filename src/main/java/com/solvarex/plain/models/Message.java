/*
 * Holds a chat message: the sender's user id and the text. Chat writes it with push(), and
 * ChatListAdapter reads it back.
 */
package com.solvarex.plain.models;

/**
 * A chat message as stored under rooms/<key>/messages/<key>.
 */
public class Message {
    private String from;
    private String message;

    /**
     * Firebase needs this to build a Message from a snapshot.
     */
    public Message() {
    }

    public Message(String from, String message) {
        this.from = from;
        this.message = message;
    }

    public String getFrom() {
        return from;
    }

    public String getMessage() {
        return message;
    }
}
