package com.solvarex.plain.entities;

import android.content.Context;

import com.orm.SugarRecord;

/**
 * The key of a plain this device liked.
 */
public class LikedPlain extends SugarRecord {
    private String key;

    public LikedPlain() {
    }

    public LikedPlain(Context context, String key) {
        this.key = key;
    }
}
