package com.solvarex.plain.entities;

import android.content.Context;

import com.orm.SugarRecord;

/**
 * The key of a tribe this device joined.
 */
public class Membership extends SugarRecord {
    private String key;

    public Membership() {
    }

    public Membership(Context context, String key) {
        this.key = key;
    }
}
