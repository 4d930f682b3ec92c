/*
 * Drives MainActivity's Replies list against the shared Firebase server: it empties the server,
 * saves a local tag, writes four plains, and checks that only one reply shows. It then works that
 * row's gestures in order. A tap opens the mentioned plain, a double tap likes it and sends a
 * push, and long presses reach the favourite and reply buttons. Stand.stop ends the activity last
 * so its listeners are gone before the next test.
 */
package com.solvarex.plain;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.solvarex.plain.activities.MainActivity;
import com.solvarex.plain.dialogs.CreatePlainDialog;
import com.solvarex.plain.dialogs.ViewPlainDialog;
import com.solvarex.plain.entities.Tag;
import com.solvarex.plain.models.Plain;
import com.solvarex.plain.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Replies page of MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class RepliesTest {

    @Test
    public void repliesAreThePlainsThatMentionThisDevicesTagsWithTheirTapsLikesAndMenu() throws Exception {
        Stand.clear();
        // Saved before setup, so the tag is already stored when the activity starts.
        new Tag(RuntimeEnvironment.getApplication(), "mine").save();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Comes after setup, because userId reads the "userId" preference and gives null while it
        // is unset.
        Stand.put("plains", Stand.userId(), "what I wrote", "mine", 0);
        final String key = Stand.put("plains", "other1", "yes @mine", "rep1", 0);
        // This reply also mentions @mine but is built with the constructor's last flag set; the
        // wait for exactly one row shows it is left out.
        Stand.root().child("plains").push().setValue(new Plain("other2", "yes @mine indeed", "rep2", 0, false, true, Stand.TIME));
        Stand.put("plains", "other3", "unrelated", "unr1", 0);

        // Waits for one laid-out row; the next wait then requires exactly one, so rep2 and unr1
        // must not appear.
        final RecyclerView list = Stand.rows(activity, R.id.rvReplies, 1);
        Stand.waitFor("the reply alone", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1;
            }
        });
        assertEquals("rep1", ((TextView) list.getChildAt(0).findViewById(R.id.tvTag)).getText().toString());

        // A tap opens the plain that the reply mentions
        Stand.touch(list, 0, 1);
        final ViewPlainDialog dialog = Stand.dialog();
        Stand.waitFor("the mentioned plain", new Callable<Boolean>() {
            public Boolean call() {
                // The dialog shows the plain tagged "mine" in quotes, not the reply.
                return "\"what I wrote\"".equals(dialog.tvPlain.getText().toString());
            }
        });
        dialog.dismiss();

        Stand.touch(list, 0, 2);
        Stand.waitFor("the like", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Firebase gives whole numbers back as Long, hence Long.valueOf(1).
                return Long.valueOf(1).equals(Stand.read("plains/" + key + "/likes"));
            }
        });
        // The like also sends one push to the channel named after the reply's author.
        Stand.waitForPushes("other1", 1);

        // Waits for the list to settle after the like, then long presses (taps = 0).
        Stand.touch(Stand.rows(activity, R.id.rvReplies, 1), 0, 0);
        activity.findViewById(R.id.ivReplyFavourite).performClick();
        assertTrue(Utils.hasAlreadyFavourited(key));
        Stand.touch(list, 0, 0);
        activity.findViewById(R.id.ivReplyReply).performClick();
        CreatePlainDialog reply = Stand.dialog();
        assertEquals("@rep1 ", reply.etPlain.getText().toString());
        reply.etPlain.append("thanks");
        reply.ibDone.performClick();
        Stand.waitForPushes("other1", 2);
        // Index 1 is the second push found for other1; the first is the like's.
        assertEquals("reply", Stand.pushes("other1").getJSONObject(1).getString("type"));
        Stand.stop(controller);
    }
}
