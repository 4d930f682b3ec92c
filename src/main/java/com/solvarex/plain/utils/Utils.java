package com.solvarex.plain.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solvarex.plain.R;
import com.solvarex.plain.constructors.PlainListItem;
import com.solvarex.plain.entities.Favourite;
import com.solvarex.plain.entities.InitiatedChat;
import com.solvarex.plain.entities.LikedPlain;
import com.solvarex.plain.entities.Membership;
import com.solvarex.plain.entities.Replain;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Checks against the records kept on the device, time parsing, the word filter and sharing.
 */
public class Utils {

    // The format of every stored timestamp
    public static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    // Returns the Calendar of a timestamp written in TIME_FORMAT
    public static Calendar formatTime(String timestamp) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(timestamp));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar;
    }

    public static boolean hasAlreadyLiked(String key) {
        return LikedPlain.count(LikedPlain.class, "key = ?", new String[]{key}) > 0;
    }

    // Favourites and replains are kept with the original plain's key
    public static boolean hasAlreadyFavourited(String key) {
        return Favourite.count(Favourite.class, "key = ?", new String[]{key}) > 0;
    }

    public static boolean hasAlreadyReplained(String key) {
        return Replain.count(Replain.class, "key = ?", new String[]{key}) > 0;
    }

    public static boolean hasAlreadyJoined(String key) {
        return Membership.count(Membership.class, "key = ?", new String[]{key}) > 0;
    }

    // A chat is started once per writer and tag
    public static boolean hasInitiatedChat(PlainListItem plain) {
        return InitiatedChat.count(InitiatedChat.class, "user = ? and tag = ?",
                new String[]{plain.getUser(), plain.getTag()}) > 0;
    }

    public static boolean plainBelongsToUser(PlainListItem plain, SharedPreferences sp) {
        return plain.getUser().equals(sp.getString("userId", null));
    }

    // False when the text holds a blocked word as a whole word, in any case
    public static boolean plainIsClean(Context context, String plain) {
        String[] blockedWords = context.getResources().getStringArray(R.array.blocked_words);
        for (String word : blockedWords) {
            Pattern p = Pattern.compile("\\b" + Pattern.quote(word) + "\\b", Pattern.CASE_INSENSITIVE);
            if (p.matcher(plain).find()) {
                return false;
            }
        }
        return true;
    }

    // Opens the share chooser with the plain's text
    public static void sharePlain(Activity activity, Intent i, String plain) {
        if (i == null) {
            i = new Intent();
        }
        i.setAction(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, plain);
        activity.startActivity(Intent.createChooser(i, "Share plain"));
    }
}
