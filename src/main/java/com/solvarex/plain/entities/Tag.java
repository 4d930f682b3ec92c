package com.solvarex.plain.entities;

import android.content.Context;

import com.orm.SugarRecord;

/**
 * The tag of a plain this device wrote; Replies looks for plains that mention it.
 */
public class Tag extends SugarRecord {
    private String tag;

    public Tag() {
    }

    public Tag(Context context, String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
