/*
 * Static helpers that write plains, likes, chat rooms, tribes and tribe memberships to Firebase.
 * Where needed, they also save or delete the matching Sugar records on the device and change Parse
 * push subscriptions. Each write is a push() for a new child or a setValue on a fixed path, and
 * none waits for the server. Timestamps come from now(), and new plain tags come from newTag().
 */
package com.solvarex.plain.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.firebase.client.Firebase;
import com.orm.SugarRecord;
import com.solvarex.plain.entities.InitiatedChat;
import com.solvarex.plain.entities.LikedPlain;
import com.solvarex.plain.entities.Membership;
import com.solvarex.plain.entities.Tag;
import com.solvarex.plain.models.ChatRoom;
import com.solvarex.plain.models.Plain;
import com.solvarex.plain.models.Tribe;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes plains, likes, chat rooms, tribes and memberships to Firebase, and keeps the matching
 * records on the device.
 */
public class FirebaseUtils {

    /**
     * 36 symbols: the lowercase letters and digits.
     */
    private static final String TAG_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * One shared generator for every tag.
     */
    private static final SecureRandom random = new SecureRandom();

    public static void setUpFirebase(Context context) {
        // Must run before any Firebase object is used; Chat calls it in onCreate before building
        // its reference.
        Firebase.setAndroidContext(context);
    }

    // Pushes a new plain under ref with a new tag, and keeps the tag so Replies finds its replies
    public static void publishPlain(Context context, SharedPreferences sp, Firebase ref, String plain) {
        String tag = newTag();
        // A new plain starts with 0 likes, not admin and not a replain, and it belongs to the
        // stored user.
        ref.push().setValue(new Plain(sp.getString("userId", null), plain, tag, 0, false, false, now()));

        Tag ownTag = new Tag(context, tag);
        ownTag.save();
    }

    /**
     * Writes a copy under plains/ with a new push key. It keeps the original tag and like count,
     * takes the current user and sets replain to true.
     */
    public static void replainPlain(Context context, SharedPreferences sp, Firebase root, String plain, String tag, int likes) {
        root.child("plains").push()
                .setValue(new Plain(sp.getString("userId", null), plain, tag, likes, false, true, now()));
    }

    public static void replainPlainInTribe(Context context, SharedPreferences sp, Firebase root, String tribeKey,
                                           String plain, String tag, int likes) {
        root.child("tribes/" + tribeKey + "/plains").push()
                .setValue(new Plain(sp.getString("userId", null), plain, tag, likes, false, true, now()));
    }

    /**
     * likes is the new total worked out by the caller, and it overwrites the stored value: for
     * example, passing 5 sets 5 whatever the server held.
     */
    public static void addLike(Context context, Firebase root, String key, int likes, boolean liked) {
        root.child("plains/" + key + "/likes").setValue(likes);
        recordLike(context, key, liked);
    }

    public static void addLikeInTribe(Context context, Firebase root, String tribeKey, String key, int likes, boolean liked) {
        root.child("tribes/" + tribeKey + "/plains/" + key + "/likes").setValue(likes);
        recordLike(context, key, liked);
    }

    public static void createChatRoom(Context context, SharedPreferences sp, Firebase rooms, String toUser, String tag) {
        // Starts a room under a new push key, with the stored user as from, and records on the
        // device that this device started it.
        rooms.push().setValue(new ChatRoom(sp.getString("userId", null), toUser, tag, now()));

        InitiatedChat initiatedChat = new InitiatedChat(context, toUser, tag);
        initiatedChat.save();
    }

    public static void createTribe(Context context, SharedPreferences sp, Firebase root, String name, String description) {
        // A new tribe starts with 0 members and a count of 0; no membership is recorded.
        root.child("tribes").push().setValue(new Tribe(name, description, 0, 0, now()));
    }

    // Joins: the new count, the membership on the device and the tribe's push channel
    public static void addMember(Context context, Firebase root, String tribeKey, int members, String userId) {
        root.child("tribes/" + tribeKey + "/members").setValue(members);

        Membership membership = new Membership(context, tribeKey);
        membership.save();
        ParseUtils.subscribeToChannel(tribeKey);
    }

    /**
     * Deletes every Membership row with this key, so duplicates from repeated joins go as well.
     */
    public static void removeMember(Context context, Firebase root, String tribeKey, int members) {
        root.child("tribes/" + tribeKey + "/members").setValue(members);

        SugarRecord.deleteAll(Membership.class, "key = ?", tribeKey);
        ParseUtils.unsubscribeFromChannel(tribeKey);
    }

    // Keeps the like on the device, or drops it when taken back
    private static void recordLike(Context context, String key, boolean liked) {
        if (liked) {
            LikedPlain likedPlain = new LikedPlain(context, key);
            likedPlain.save();
        } else {
            // Removes every LikedPlain row with this key, however many were saved.
            SugarRecord.deleteAll(LikedPlain.class, "key = ?", key);
        }
    }

    // A new tag: four letters and digits
    private static String newTag() {
        StringBuilder tag = new StringBuilder();
        // Four draws from 36 symbols give 36^4 = 1,679,616 possible tags. Nothing here checks for
        // a tag already in use.
        for (int i = 0; i < 4; i++) {
            tag.append(TAG_CHARS.charAt(random.nextInt(TAG_CHARS.length())));
        }
        return tag.toString();
    }

    private static String now() {
        // A new formatter on each call. Locale.US keeps the digits and month names the same on
        // every device.
        return new SimpleDateFormat(Utils.TIME_FORMAT, Locale.US).format(new Date());
    }
}
