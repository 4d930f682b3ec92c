/*
 * Two Robolectric tests of the app's start and of MainActivity's lists. The first checks what
 * PlainApplication sets up, the device's user id and its installation on a local Parse server,
 * then the five tabs. The second seeds each list with one readable record, and the plains and
 * rooms with one that cannot be read. It checks that each list shows only the readable one, then
 * stops the screen and adds more records that no list may show.
 */
package com.solvarex.plain;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.solvarex.plain.activities.MainActivity;
import com.solvarex.plain.classes.PlainApplication;
import com.solvarex.plain.entities.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The start: PlainApplication, then MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void theStartSetsUpTheDeviceAndShowsTheFivePagesOnPlains() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // PlainApplication: its instance, Sugar ORM's records, and a user id that is a push channel
        assertSame(RuntimeEnvironment.getApplication(), PlainApplication.getInstance());
        // Saving and reading back a Tag shows the ORM's database is usable.
        new Tag(activity, "abcd").save();
        assertEquals("abcd", Tag.listAll(Tag.class).get(0).getTag());
        final String userId = Stand.userId();
        // A letter followed by letters or digits, the shape ParseUtils gives the id with its "u"
        // prefix and hyphen-free UUID.
        assertTrue(userId, userId.matches("[a-zA-Z][a-zA-Z0-9]*"));
        // Polls the server's REST query of installations. The device's channels hold the user id,
        // so the id appears in quotes in the JSON once the background save has landed.
        Stand.waitFor("the installation on " + userId + "'s channel", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                HttpURLConnection installations = (HttpURLConnection) new URL("http://localhost:1337/parse/classes/_Installation").openConnection();
                installations.setRequestProperty("X-Parse-Application-Id", RuntimeEnvironment.getApplication().getString(R.string.parse_application_id));
                InputStream in = installations.getInputStream();
                // The "\A" delimiter matches only at the start of input, so next() returns the
                // whole body.
                String all = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                in.close();
                return all.contains("\"" + userId + "\"");
            }
        });

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(tabs.getTabAt(i).getText()).append(' ');
        }
        assertEquals("Tribes Plains Chats Replies Favourites ", titles.toString());
        // The pager opens on index 1, Plains.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
        assertTrue(tabs.getTabAt(1).isSelected());
        Stand.stop(controller);
    }

    @Test
    public void thePagesSkipRecordsTheyCannotReadAndStopListeningWithTheScreen() throws Exception {
        Stand.clear();
        new Tag(RuntimeEnvironment.getApplication(), "mine").save();
        // This plain names the tag saved above, so it is also the one row of the Replies list.
        Stand.put("plains", "other1", "yes @mine", "rep1", 0);
        // Bare strings under "plains" and "rooms" cannot be read as records; each list still shows
        // exactly one row.
        Stand.root().child("plains").push().setValue("no plain");
        TribesTest.tribe("Cats", "All about cats", 0);
        ChatsTest.room(Stand.userId(), "friend1", "tg01");
        Stand.root().child("rooms").push().setValue("no room");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        int[] ids = {R.id.rvPlains, R.id.rvReplies, R.id.rvTribes, R.id.rvChats};
        RecyclerView[] lists = new RecyclerView[ids.length];
        for (int i = 0; i < ids.length; i++) {
            lists[i] = Stand.rows(controller.get(), ids[i], 1);
        }

        // After the stop, new matching records must not reach the lists, which keep one row each.
        Stand.stop(controller);
        Stand.put("plains", "other2", "more @mine", "rep2", 0);
        TribesTest.tribe("Dogs", "All about dogs", 0);
        ChatsTest.room("friend2", Stand.userId(), "tg02");
        Stand.read("rooms");
        for (RecyclerView list : lists) {
            assertEquals(1, list.getAdapter().getItemCount());
        }
    }
}
