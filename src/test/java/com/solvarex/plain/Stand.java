package com.solvarex.plain;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.solvarex.plain.models.Plain;
import com.solvarex.plain.utils.FirebaseUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stand-ins' state, a bounded wait that runs the main looper (the
 * Firebase client hands its events to it), and touches on list rows.
 */
class Stand {

    static final String TIME = "2026-01-02T03:04:05.000+0000";

    static Firebase root() {
        FirebaseUtils.setUpFirebase(RuntimeEnvironment.getApplication());
        return new Firebase(RuntimeEnvironment.getApplication().getString(R.string.firebase_reference));
    }

    static String userId() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.solvarex.plain", 0).getString("userId", null);
    }

    // Empties the Firebase stand-in
    static void clear() throws Exception {
        final AtomicReference<Boolean> done = new AtomicReference<>(false);
        root().setValue(null, new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError error, Firebase ref) {
                done.set(true);
            }
        });
        waitFor("the server to be emptied", new Callable<Boolean>() {
            public Boolean call() {
                return done.get();
            }
        });
    }

    // Writes a plain straight to the server and returns its key
    static String put(String path, String user, String text, String tag, int likes) {
        Firebase ref = root().child(path).push();
        ref.setValue(new Plain(user, text, tag, likes, false, false, TIME));
        return ref.getKey();
    }

    // The value at a path on the server, as the client reads it
    static Object read(String path) throws Exception {
        final AtomicReference<Object[]> value = new AtomicReference<>();
        root().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(new Object[]{snapshot.getValue()});
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        waitFor("a read of " + path, new Callable<Boolean>() {
            public Boolean call() {
                return value.get() != null;
            }
        });
        return value.get()[0];
    }

    // Waits, up to 20 s, running the main looper, until the condition holds
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Waits until a list shows at least the given number of rows, laid out
    static RecyclerView rows(Activity activity, int id, final int count) throws Exception {
        final RecyclerView list = (RecyclerView) activity.findViewById(id);
        waitFor(count + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() >= count
                        && !list.isLayoutRequested() && !list.hasPendingAdapterUpdates()
                        && list.getChildCount() >= Math.min(count, 3);
            }
        });
        return list;
    }

    // The pushes that the Parse stand-in received for a channel
    static JSONArray pushes(String channel) throws Exception {
        InputStream in = new URL("http://localhost:1337/parse/pushes").openStream();
        JSONArray all = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("results");
        in.close();
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONArray channels = all.getJSONObject(i).optJSONArray("channels");
            if (channels != null && channels.toString().contains("\"" + channel + "\"")) {
                found.put(all.getJSONObject(i).getJSONObject("data"));
            }
        }
        return found;
    }

    static void waitForPushes(final String channel, final int count) throws Exception {
        waitFor(count + " pushes to " + channel, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return pushes(channel).length() >= count;
            }
        });
    }

    // A tap, a double tap (taps = 2) or a long press (taps = 0) on a list's row
    static void touch(RecyclerView list, int position, int taps) {
        View row = list.getChildAt(position);
        // Low on the row's left, away from the text's tag links
        touchAt(list, row.getX() + 4, row.getY() + row.getHeight() - 4, taps);
    }

    static void touchAt(RecyclerView list, float x, float y, int taps) {
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (taps == 0) {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis() + 50, MotionEvent.ACTION_UP, x, y, 0));
        if (taps == 2) {
            long second = SystemClock.uptimeMillis() + 100;
            list.dispatchTouchEvent(MotionEvent.obtain(second, second, MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(second, second + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    // Ends a test's screen: its dialogs are dismissed and the activity destroyed while the main
    // looper still holds their state, so that they remove their Firebase listeners before the
    // next test
    static void stop(ActivityController<?> controller) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @SuppressWarnings("unchecked")
    static <T extends Dialog> T dialog() {
        return (T) ShadowDialog.getLatestDialog();
    }

    // Answers the newest confirm dialog with yes
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
