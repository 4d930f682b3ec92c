/*
 * Tests the Tribes page of MainActivity under Robolectric. Tribes are seeded into the Firebase
 * tree with tribe(), and then the list, the floating button, the create dialog and the join and
 * leave icons are driven. The checks cover row order, dialog field errors, toasts and the stored
 * member counts. Every test builds a fresh activity after Stand.clear() and hands its controller
 * to Stand.stop() afterwards.
 */
package com.solvarex.plain;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.solvarex.plain.activities.MainActivity;
import com.solvarex.plain.activities.TribeView;
import com.solvarex.plain.dialogs.CreateTribeDialog;
import com.solvarex.plain.models.Tribe;
import com.solvarex.plain.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Tribes page of MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class TribesTest {

    /**
     * Kept so the teardown can pass it to Stand.stop(); activity is the instance this controller
     * built.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Called before the activity is built, so the new activity starts only after this reset.
        Stand.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        Stand.stop(controller);
    }

    @Test
    public void tribesShowNewestFirstAreCreatedJoinedAndLeft() throws Exception {
        // "Old" is pushed first with 2 members and "New" second with 0. The assertion that "New"
        // is row 0 is what checks newest-first order.
        tribe("Old", "the first", 2);
        final String key = tribe("New", "the second", 0);
        RecyclerView list = Stand.rows(activity, R.id.rvTribes, 2);
        assertEquals("New", name(list, 0));

        activity.findViewById(R.id.fabTribes).performClick();
        CreateTribeDialog dialog = Stand.dialog();
        dialog.etName.setText("Cats");
        dialog.etDescription.setText("All about cats");
        dialog.ibDone.performClick();
        // The created tribe takes row 0 and shows "0" members, so the earlier two shift down to
        // rows 1 and 2.
        list = Stand.rows(activity, R.id.rvTribes, 3);
        assertEquals("Cats", name(list, 0));
        assertEquals("0", ((TextView) list.getChildAt(0).findViewById(R.id.tvMembers)).getText().toString());

        // Row 1 is now "New", whose key the checks below use. The final 0 brings up the join and
        // leave icons, while the 1 further down opens the tribe's screen.
        Stand.touch(list, 1, 0);
        activity.findViewById(R.id.ivTribeJoin).performClick();
        Stand.confirm();
        // Joining raises the stored count from 0 to 1, read back as a Long.
        assertEquals(1L, Stand.read("tribes/" + key + "/members"));
        assertTrue(Utils.hasAlreadyJoined(key));

        // The list is fetched again with three rows before each touch rather than reusing the
        // earlier reference.
        Stand.touch(Stand.rows(activity, R.id.rvTribes, 3), 1, 0);
        activity.findViewById(R.id.ivTribeDelete).performClick();
        Stand.confirm();
        assertEquals(0L, Stand.read("tribes/" + key + "/members"));
        assertTrue(!Utils.hasAlreadyJoined(key));

        // A tap opens the tribe's own screen
        Stand.touch(Stand.rows(activity, R.id.rvTribes, 3), 1, 1);
        assertEquals(key, shadowOf(activity).getNextStartedActivity().getStringExtra("key"));
    }

    @Test
    public void theTribeDialogChecksItsFieldsAlsoAfterTheMenuWasOpened() throws Exception {
        tribe("Old", "the first", 0);
        RecyclerView list = Stand.rows(activity, R.id.rvTribes, 1);
        View fab = activity.findViewById(R.id.fabTribes);
        // Open the menu and close it again with the fab, which then creates tribes once more
        Stand.touch(list, 0, 0);
        fab.performClick();

        fab.performClick();
        CreateTribeDialog dialog = Stand.dialog();
        // Exactly 20 characters is refused, because the message asks for fewer than 20.
        dialog.etName.setText("12345678901234567890");
        dialog.etDescription.setText("fine");
        dialog.ibDone.performClick();
        assertEquals("Whoa! Just whoa. Try less than 20 characters", dialog.tilName.getError().toString());
        dialog.etName.setText("fine");
        // Builds 120 'd' characters by replacing the NULs of a 120-char array, which also hits the
        // limit exactly.
        dialog.etDescription.setText(new String(new char[120]).replace('\0', 'd'));
        dialog.ibDone.performClick();
        assertNull(dialog.tilName.getError());
        assertEquals("That's kinda too long. Try less than 120 characters", dialog.tilDescription.getError().toString());
        // A single space counts as an empty name.
        dialog.etName.setText(" ");
        dialog.etDescription.setText("");
        dialog.ibDone.performClick();
        assertEquals("Hi, this is sorta important", dialog.tilName.getError().toString());
        assertEquals("Would be nice to add something here", dialog.tilDescription.getError().toString());
        assertTrue(dialog.isShowing());
        // After three refused submits, only the seeded tribe is stored.
        assertEquals(1, ((Map<?, ?>) Stand.read("tribes")).size());
    }

    @Test
    public void joiningTwiceAndLeavingWithoutJoiningAreRefused() throws Exception {
        final String key = tribe("Old", "the first", 0);
        RecyclerView list = Stand.rows(activity, R.id.rvTribes, 1);
        Stand.touch(list, 0, 0);
        activity.findViewById(R.id.ivTribeDelete).performClick();
        assertEquals("You're not a member of this tribe", Stand.toast());
        activity.findViewById(R.id.ivTribeJoin).performClick();
        Stand.confirm();
        // Polls until the stored count becomes 1 before trying to join again.
        Stand.waitFor("the new count", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Long.valueOf(1).equals(Stand.read("tribes/" + key + "/members"));
            }
        });

        Stand.touch(Stand.rows(activity, R.id.rvTribes, 1), 0, 0);
        activity.findViewById(R.id.ivTribeJoin).performClick();
        assertEquals("You're already a member :-)", Stand.toast());
        // The refused second join leaves the count at 1.
        assertEquals(1L, Stand.read("tribes/" + key + "/members"));
    }

    /**
     * Pushes a Tribe under "tribes" with a generated key and returns that key, which the tests use
     * to build paths such as tribes/<key>/members.
     */
    static String tribe(String name, String description, int members) {
        Firebase ref = Stand.root().child("tribes").push();
        ref.setValue(new Tribe(name, description, members, 0, Stand.TIME));
        return ref.getKey();
    }

    /**
     * Reads the name from the laid-out child at that index, so it matches the adapter position
     * only while the rows are laid out from the top.
     */
    private static String name(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.tvName)).getText().toString();
    }
}
