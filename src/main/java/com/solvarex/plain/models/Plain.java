/*
 * Holds a plain's stored fields, the shape FirebaseUtils writes under plains/ and
 * tribes/<key>/plains/. The server key is not a field here; list rows pair it with these values.
 */
package com.solvarex.plain.models;

/**
 * A plain as stored under plains/<key> (and tribes/<key>/plains/<key>).
 */
public class Plain {
    private String user;
    private String plain;
    private String tag;
    private int likes;
    /**
     * FirebaseUtils writes false here in every case.
     */
    private boolean admin;
    /**
     * False for a new plain, true for a copy written by replainPlain or replainPlainInTribe.
     */
    private boolean replain;
    /**
     * Formatted with Utils.TIME_FORMAT in the US locale.
     */
    private String timestamp;

    // Needed by Firebase to build the object from a snapshot
    public Plain() {
    }

    public Plain(String user, String plain, String tag, int likes, boolean admin, boolean replain, String timestamp) {
        this.user = user;
        this.plain = plain;
        this.tag = tag;
        this.likes = likes;
        this.admin = admin;
        this.replain = replain;
        this.timestamp = timestamp;
    }

    public String getUser() {
        return user;
    }

    public String getPlain() {
        return plain;
    }

    public String getTag() {
        return tag;
    }

    public int getLikes() {
        return likes;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isReplain() {
        return replain;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
