/*
 * Holds one plain for a list row: the stored Plain fields plus the server key it was read under.
 * Every value is set once in the constructor and only read afterwards through the getters.
 */
package com.solvarex.plain.constructors;

import android.content.Context;

/**
 * One row of a plains list: the plain's data and its key on the server.
 */
public class PlainListItem {
    private String user;
    private String plain;
    private String tag;
    /**
     * The like total as read; FirebaseUtils.addLike writes a new total under plains/<key>/likes.
     */
    private int likes;
    private boolean admin;
    /**
     * True for copies made by replaining, which FirebaseUtils writes with replain set.
     */
    private boolean replain;
    /**
     * Text in Utils.TIME_FORMAT, as FirebaseUtils.now() writes it.
     */
    private String timestamp;
    private String key;

    public PlainListItem(Context context, String user, String plain, String tag, int likes, boolean admin, boolean replain, String timestamp, String key) {
        this.user = user;
        this.plain = plain;
        this.tag = tag;
        this.likes = likes;
        this.admin = admin;
        this.replain = replain;
        this.timestamp = timestamp;
        this.key = key;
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

    public String getKey() {
        return key;
    }
}
