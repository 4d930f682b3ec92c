package com.solvarex.plain.entities;

import android.content.Context;

import com.orm.SugarRecord;

/**
 * A plain this device replained, kept on the device under the original plain's key.
 */
public class Replain extends SugarRecord {
    private String user;
    private String plain;
    private String tag;
    private int likes;
    private boolean admin;
    private boolean replain;
    private String timestamp;
    private String key;

    // Needed by Sugar to load rows
    public Replain() {
    }

    public Replain(Context context, String user, String plain, String tag, int likes, boolean admin, boolean replain, String timestamp, String key) {
        this.user = user;
        this.plain = plain;
        this.tag = tag;
        this.likes = likes;
        this.admin = admin;
        this.replain = replain;
        this.timestamp = timestamp;
        this.key = key;
    }
}
