/*
 * Sets up the Parse client from the app's string resources, saves this device's installation, and
 * on first start gives the device a random user id. That id is kept in the device's private
 * preferences and subscribed to as a push channel. The other methods send to, join or leave named
 * channels. registerParse comes first, since the push calls use the client it initializes.
 */
package com.solvarex.plain.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.solvarex.plain.R;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Parse set-up, push channels and pushes. The server is named by the app's strings.
 */
public class ParseUtils {

    public static void registerParse(Context context) {
        Parse.initialize(new Parse.Configuration.Builder(context)
                .applicationId(context.getString(R.string.parse_application_id))
                .clientKey(context.getString(R.string.parse_client_key))
                .server(context.getString(R.string.parse_server))
                .build());
        ParseInstallation.getCurrentInstallation().saveInBackground();

        // The device's user id, which every screen reads, doubles as its own push channel
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Only when no id is stored yet, so the id and its channel stay the same on every later
        // start.
        if (sp.getString("userId", null) == null) {
            // A UUID string has 32 hex digits and four hyphens; dropping the hyphens and adding
            // "u" gives 33 characters that start with a letter, as a Parse channel name must.
            String userId = "u" + UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("userId", userId).apply();
            subscribeToChannel(userId);
        }
    }

    public static void sendPushNotification(String channel, JSONObject json) {
        ParsePush push = new ParsePush();
        push.setChannel(channel);
        push.setData(json);
        push.sendInBackground();
    }

    public static void subscribeToChannel(String channel) {
        ParsePush.subscribeInBackground(channel);
    }

    public static void unsubscribeFromChannel(String channel) {
        ParsePush.unsubscribeInBackground(channel);
    }
}
