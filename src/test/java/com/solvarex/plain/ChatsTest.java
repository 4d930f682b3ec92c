/*
 * Robolectric tests of the Chats page and the Chat screen it starts. Each test writes rooms and
 * messages into the Firebase tree under Stand.root() and starts the activity through a controller.
 * It then polls until the list's adapter holds the expected count, drives taps, and checks the
 * started intent, the stored data and the pushes. Each test stops its controller at the end. The
 * room helper is also used by other test classes to seed rooms.
 */
package com.solvarex.plain;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.solvarex.plain.activities.Chat;
import com.solvarex.plain.activities.MainActivity;
import com.solvarex.plain.models.ChatRoom;
import com.solvarex.plain.models.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Chats page of MainActivity and the Chat screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatsTest {

    @Before
    public void clear() throws Exception {
        Stand.clear();
    }

    @Test
    public void chatsListThisUsersRoomsOpenThemAndDeleteThemAfterAConfirm() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Three rooms: one this user started, one started with this user, and one between two
        // others; the two expected rows show that only rooms naming this user on either side are
        // listed.
        String mine = room(Stand.userId(), "friend1", "tg01");
        String theirs = room("friend2", Stand.userId(), "tg02");
        room("friend3", "friend4", "tg03");

        final RecyclerView list = Stand.rows(activity, R.id.rvChats, 2);
        Stand.waitFor("two rooms", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        // The room added last, tg02, is the first row.
        assertEquals("@tg02", ((TextView) list.getChildAt(0).findViewById(R.id.tvTag)).getText().toString());

        // A kind-1 touch on row 0 starts Chat; its "from" extra is friend2, the room's other
        // party, although this user is that room's "to".
        Stand.touch(list, 0, 1);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals(theirs + " tg02 friend2", chat.getStringExtra("chatRoomKey") + " " + chat.getStringExtra("tag") + " " + chat.getStringExtra("from"));

        // A kind-0 touch opens the arc menu on row 1, this user's own room, and its delete asks
        // for a confirm first.
        Stand.touch(list, 1, 0);
        activity.findViewById(R.id.ivChatDelete).performClick();
        Stand.confirm();
        // The room is gone from the store right after the confirm, and the list then drops to one
        // row with the menu frame hidden.
        assertNull(Stand.read("rooms/" + mine));
        Stand.waitFor("one room", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1;
            }
        });
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.crfChats).getVisibility());
        Stand.stop(controller);
    }

    @Test
    public void aChatShowsItsMessagesAsTwoBubblesAndSendsNewOnes() throws Exception {
        // The room is between friend1 and "me". One message exists before the screen starts and
        // one is written after, so both the first load and live updates must reach the list.
        String key = room("friend1", "me", "tg01");
        Firebase messages = Stand.root().child("rooms/" + key + "/messages");
        messages.push().setValue(new Message("friend1", "hello"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Chat.class)
                .putExtra("chatRoomKey", key).putExtra("to", "me").putExtra("from", "friend1").putExtra("tag", "tg01");
        ActivityController<Chat> controller = Robolectric.buildActivity(Chat.class, intent).setup();
        final Chat activity = controller.get();
        messages.push().setValue(new Message(Stand.userId(), "hi back"));

        final ListView list = (ListView) activity.findViewById(R.id.lvChat);
        Stand.waitFor("two messages", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        assertEquals("@tg01", ((TextView) activity.findViewById(R.id.tvChatTag)).getText().toString());
        // A message from the other party sits on the left, one from this device's user id on the
        // right.
        assertEquals(Gravity.LEFT, bubble(list, 0).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.RIGHT, bubble(list, 1).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

        TextView input = (TextView) activity.findViewById(R.id.etMessage);
        // A whitespace-only send adds nothing, as the later count of three shows; a padded one is
        // stored trimmed and clears the input.
        input.setText("   ");
        activity.findViewById(R.id.ibSend).performClick();
        input.setText(" sent now ");
        activity.findViewById(R.id.ibSend).performClick();
        assertEquals("", input.getText().toString());
        Stand.waitFor("three messages", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 3;
            }
        });
        Message sent = (Message) list.getAdapter().getItem(2);
        assertEquals(Stand.userId() + ": sent now", sent.getFrom() + ": " + sent.getMessage());
        assertEquals(3, ((Map<?, ?>) Stand.read("rooms/" + key + "/messages")).size());
        // The send also pushes a notice of type "message" under the room's key.
        Stand.waitForPushes(key, 1);
        assertEquals("message", Stand.pushes(key).getJSONObject(0).getString("type"));
        Stand.stop(controller);
    }

    static String room(String from, String to, String tag) {
        Firebase ref = Stand.root().child("rooms").push();
        ref.setValue(new ChatRoom(from, to, tag, Stand.TIME));
        return ref.getKey();
    }

    /**
     * Builds the row through getView instead of reading a laid-out child, so any position can be
     * checked.
     */
    private static LinearLayout bubble(ListView list, int position) {
        return (LinearLayout) list.getAdapter().getView(position, null, list).findViewById(R.id.llChat);
    }
}
