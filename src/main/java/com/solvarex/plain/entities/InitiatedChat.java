package com.solvarex.plain.entities;

import android.content.Context;

import com.orm.SugarRecord;

/**
 * A chat this device started with a user about one of their plains' tag.
 */
public class InitiatedChat extends SugarRecord {
    private String user;
    private String tag;

    public InitiatedChat() {
    }

    public InitiatedChat(Context context, String user, String tag) {
        this.user = user;
        this.tag = tag;
    }
}
