/*
 * One Robolectric test of the Favourites page, whose rows come from Favourite records saved on the
 * device rather than from the Firebase store. It saves a favourite and starts MainActivity, then
 * saves another and pulls the list to refresh. It then uses the arc menu to share, replain and
 * delete the newest row, checking the chooser intent, the stored replain and the local records.
 */
package com.solvarex.plain;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solvarex.plain.activities.MainActivity;
import com.solvarex.plain.entities.Favourite;
import com.solvarex.plain.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Favourites page of MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Test
    public void favouritesShowRefreshShareReplainAndDelete() throws Exception {
        Stand.clear();
        // Saved before the start, so the first load already shows it.
        favourite("fav one", "k1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Stand.rows(activity, R.id.rvFavourites, 1);

        // A pull on the list, on its page, reads the device's favourites again
        favourite("fav two", "k2");
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(4, false);
        // Idling the main looper runs what the change to the Favourites page posted, before the
        // pull begins.
        shadowOf(Looper.getMainLooper()).idle();
        View pull = activity.findViewById(R.id.swipeRefreshLayout);
        long down = SystemClock.uptimeMillis();
        // A drag at x 100 from y 10 down to 600, with 20 ms between events, far past the distance
        // that starts a refresh.
        float[] ys = {10, 40, 200, 600, 600};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, actions[i], 100, ys[i], 0));
        }
        // The pull sets the spinner going; the end of its animation, which Robolectric does not
        // draw, hands on to the listener that the page set
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) pull;
        assertTrue(swipe.isRefreshing());
        // The listener is a private field, so it is read by reflection and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The page's listener ends the refresh itself.
        assertTrue(!swipe.isRefreshing());
        // After the refresh both favourites show, the newer one first.
        final RecyclerView list = Stand.rows(activity, R.id.rvFavourites, 2);
        // The row shows the text in quotes; the shared text below is bare.
        assertEquals("\"fav two\"", ((TextView) list.getChildAt(0).findViewById(R.id.tvPlain)).getText().toString());

        Stand.touch(list, 0, 0);
        activity.findViewById(R.id.ivFavouriteShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the send intent, so the text is read from its EXTRA_INTENT.
        assertEquals("fav two", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        Stand.touch(list, 0, 0);
        activity.findViewById(R.id.ivFavouriteReplain).performClick();
        // The replain is recorded on the device under the original's key k2. It is the only plain
        // in the store and is marked as a replain.
        assertTrue(Utils.hasAlreadyReplained("k2"));
        Map<?, ?> replain = (Map<?, ?>) ((Map<?, ?>) Stand.read("plains")).values().iterator().next();
        assertEquals("fav two true", replain.get("plain") + " " + replain.get("replain"));

        Stand.touch(list, 0, 0);
        activity.findViewById(R.id.ivFavouriteDelete).performClick();
        Stand.confirm();
        // Deleting removes the local record once confirmed; the list then shrinks and the menu
        // frame is hidden.
        assertTrue(!Utils.hasAlreadyFavourited("k2"));
        Stand.waitFor("one favourite", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1;
            }
        });
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.crfFavourites).getVisibility());
        Stand.stop(controller);
    }

    private static void favourite(String plain, String key) {
        // The last argument is the key that the hasAlready checks match.
        new Favourite(RuntimeEnvironment.getApplication(), "writer", plain, "fv" + key, 1, false, false, Stand.TIME, key).save();
    }
}
