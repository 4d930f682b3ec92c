/*
 * Runs TribeView for a tribe "Cats" that is rebuilt before each test on an emptied server, holding
 * one plain, "meow". The first test covers the toolbar title, a malformed record, writing a plain
 * and its push, and joining and leaving with their member counts. It then covers going back to
 * MainActivity, after which the closed screen must not pick up new plains. The second covers a
 * double-tap like, the open button, a tap on a plain ending in a tag, and replaining from the
 * long-press menu. stop() ends the screen after each test unless the test already did.
 */
package com.solvarex.plain;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.solvarex.plain.activities.MainActivity;
import com.solvarex.plain.activities.TribeView;
import com.solvarex.plain.dialogs.CreatePlainDialog;
import com.solvarex.plain.dialogs.ViewPlainDialog;
import com.solvarex.plain.utils.Utils;

import org.junit.After;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * TribeView, the screen of one tribe.
 */
@RunWith(RobolectricTestRunner.class)
public class TribeViewTest {

    private ActivityController<TribeView> controller;
    private TribeView activity;
    /**
     * The tribe's key, used in every server path below, as the intent's "key" extra and as the
     * push channel.
     */
    private String key;
    /**
     * Key of the "meow" plain, for reading its likes and checking the replain.
     */
    private String plainKey;

    @Before
    public void start() throws Exception {
        Stand.clear();
        key = TribesTest.tribe("Cats", "All about cats", 1);
        plainKey = Stand.put("tribes/" + key + "/plains", "cat1", "meow", "meow", 0);
        // The extras repeat the tribe's record; the title check reads the name from the screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TribeView.class)
                .putExtra("key", key).putExtra("members", 1).putExtra("name", "Cats").putExtra("description", "All about cats");
        controller = Robolectric.buildActivity(TribeView.class, intent).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        // The first test stops the controller itself, so this avoids stopping a destroyed activity
        // twice.
        if (!activity.isDestroyed()) Stand.stop(controller);
    }

    @Test
    public void aTribeShowsItsPlainsTakesNewOnesIsJoinedAndLeftAndGoesBack() throws Exception {
        assertEquals("Cats", ((TextView) activity.findViewById(R.id.tvToolbarText)).getText().toString());
        // The "meow" row is shown before the bad record arrives, so the skip is checked against a
        // live list.
        Stand.rows(activity, R.id.rvPlains, 1);
        // A record that is no plain is skipped, and the others still show
        Stand.root().child("tribes/" + key + "/plains").push().setValue("no plain");

        activity.findViewById(R.id.fabPlains).performClick();
        CreatePlainDialog dialog = Stand.dialog();
        dialog.etPlain.setText("purr");
        dialog.ibDone.performClick();
        // Two rows, "meow" and "purr", with the new one at row 0; the bad record adds none.
        RecyclerView list = Stand.rows(activity, R.id.rvPlains, 2);
        assertEquals("\"purr\"", ((TextView) list.getChildAt(0).findViewById(R.id.tvPlain)).getText().toString());
        Stand.waitForPushes(key, 1);
        // The push went to the channel named by the tribe's key.
        assertEquals("tribe", Stand.pushes(key).getJSONObject(0).getString("type"));

        // Joining goes through a confirm dialog and raises members from 1 to 2, read back as Long.
        menu(R.id.mJoinTribe);
        Stand.confirm();
        assertEquals(2L, Stand.read("tribes/" + key + "/members"));
        assertTrue(Utils.hasAlreadyJoined(key));
        menu(R.id.mRemoveMembership);
        Stand.confirm();
        assertEquals(1L, Stand.read("tribes/" + key + "/members"));
        assertTrue(!Utils.hasAlreadyJoined(key));
        // After leaving, the join item is offered again.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.mJoinTribe).isVisible());

        activity.onBackPressed();
        // Back starts MainActivity and finishes this screen.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The closed screen no longer follows the tribe's plains
        Stand.stop(controller);
        // Written after stop; the read that follows is a round trip that gives any listener time
        // to get the new plain.
        Stand.put("tribes/" + key + "/plains", "cat2", "later", "late", 0);
        Stand.read("tribes/" + key + "/plains");
        // The count stays at 2, so the closed screen took no new plain.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void aTribesPlainsAreLikedOpenedTagTappedAndReplainedInTheTribe() throws Exception {
        RecyclerView list = Stand.rows(activity, R.id.rvPlains, 1);
        Stand.touch(list, 0, 2);
        Stand.waitFor("the like", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The like is counted under the tribe's own plains, not the top-level list.
                return Long.valueOf(1).equals(Stand.read("tribes/" + key + "/plains/" + plainKey + "/likes"));
            }
        });

        // Fetched again after the like, once the list has settled.
        list = Stand.rows(activity, R.id.rvPlains, 1);
        list.getChildAt(0).findViewById(R.id.ivOpen).performClick();
        final ViewPlainDialog dialog = Stand.dialog();
        Stand.waitFor("the row's plain", new Callable<Boolean>() {
            public Boolean call() {
                return "\"meow\"".equals(dialog.tvPlain.getText().toString());
            }
        });
        dialog.dismiss();

        // A tap on a plain that ends with a tag opens that tag's plain in the tribe
        Stand.put("tribes/" + key + "/plains", "cat2", "ask @meow", "mew2", 0);
        list = Stand.rows(activity, R.id.rvPlains, 2);
        // The new plain is row 0, so this taps "ask @meow".
        Stand.touch(list, 0, 1);
        final ViewPlainDialog tagged = Stand.dialog();
        // A new dialog opens; the earlier one is not reused.
        assertTrue(tagged != dialog);
        Stand.waitFor("the tagged plain", new Callable<Boolean>() {
            public Boolean call() {
                return "\"meow\"".equals(tagged.tvPlain.getText().toString());
            }
        });
        tagged.dismiss();

        // Row 1 is "meow"; the long press shows its menu.
        Stand.touch(list, 1, 0);
        activity.findViewById(R.id.ivPlainReplain).performClick();
        Stand.rows(activity, R.id.rvPlains, 3);
        // "meow", "ask @meow" and the replain; @Before cleared the earlier bad record.
        assertEquals(3, ((Map<?, ?>) Stand.read("tribes/" + key + "/plains")).size());
        assertTrue(Utils.hasAlreadyReplained(plainKey));
    }

    // Picks an item of the options menu as the toolbar does
    private void menu(int id) throws Exception {
        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        Stand.waitFor("the menu", new Callable<Boolean>() {
            public Boolean call() {
                return toolbar.getMenu().size() > 0;
            }
        });
        assertTrue(toolbar.getMenu().findItem(id).isVisible());
        toolbar.getMenu().performIdentifierAction(id, 0);
    }
}
