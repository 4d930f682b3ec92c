/*
 * Robolectric tests of the Plains page. Each test calls Stand.clear, starts MainActivity through a
 * controller and stops it afterwards, and sees only the plains it writes. Rows are touched with
 * Stand.touch, whose last argument the tests use as 0 to open the arc menu, 1 for a tap and 2 for
 * the double tap that likes. The answers are read back from dialogs, toasts, started intents,
 * pushes per channel and the store.
 */
package com.solvarex.plain;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvarex.plain.activities.MainActivity;
import com.solvarex.plain.dialogs.CreatePlainDialog;
import com.solvarex.plain.dialogs.TagListDialog;
import com.solvarex.plain.dialogs.ViewPlainDialog;
import com.solvarex.plain.entities.LikedPlain;
import com.solvarex.plain.models.Plain;
import com.solvarex.plain.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Plains page of MainActivity: the feed and its paging, writing a plain, tags, likes and the
 * arc menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured for real, so that a touch finds its tag
public class PlainsTest {

    /**
     * Set in start and stopped in stop, around every test.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Stand.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        Stand.stop(controller);
    }

    @Test
    public void feedShowsTheNewestPlainFirstAndTheEmptyImageWhenThereAreNone() throws Exception {
        // Before any plain exists, the page shows its empty image.
        Stand.waitFor("the empty image", new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.ivNothingFoundPlains).getVisibility() == View.VISIBLE;
            }
        });
        Stand.put("plains", "someone", "older", "aaaa", 0);
        Stand.put("plains", "someone", "newer", "bbbb", 0);

        // Written later, "newer" is the first row, and the empty image is hidden once rows exist.
        RecyclerView list = Stand.rows(activity, R.id.rvPlains, 2);
        assertEquals("\"newer\"", ((TextView) list.getChildAt(0).findViewById(R.id.tvPlain)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ivNothingFoundPlains).getVisibility());
    }

    @Test
    public void theFabsDialogPublishesAPlainWithANewTag() throws Exception {
        activity.findViewById(R.id.fabPlains).performClick();
        CreatePlainDialog dialog = Stand.dialog();
        // Surrounding spaces are trimmed before storing. The new plain gets four lowercase letters
        // or digits as its tag, shown in its row, and the device's user id as its writer.
        dialog.etPlain.setText("  Hello there  ");
        dialog.ibDone.performClick();

        assertTrue(!dialog.isShowing());
        RecyclerView list = Stand.rows(activity, R.id.rvPlains, 1);
        Map<?, ?> plains = (Map<?, ?>) Stand.read("plains");
        Map<?, ?> plain = (Map<?, ?>) plains.values().iterator().next();
        assertEquals("Hello there", plain.get("plain"));
        assertEquals(Stand.userId(), plain.get("user"));
        assertTrue(((String) plain.get("tag")).matches("[a-z0-9]{4}"));
        assertEquals(plain.get("tag"), ((TextView) list.getChildAt(0).findViewById(R.id.tvTag)).getText().toString());
    }

    @Test
    public void aPlainIsRefusedWithEachErrorAndTheDialogStaysOpen() throws Exception {
        activity.findViewById(R.id.fabPlains).performClick();
        CreatePlainDialog dialog = Stand.dialog();
        // A whitespace-only text, 600 letters, and a text holding a word the filter blocks: each
        // sets its own error on the field and keeps the dialog open.
        String[] texts = {"   ", new String(new char[600]).replace('\0', 'a'), "well Shit happens"};
        int[] errors = {R.string.empty_text, R.string.too_long, R.string.not_clean};
        for (int i = 0; i < texts.length; i++) {
            dialog.etPlain.setText(texts[i]);
            dialog.ibDone.performClick();
            assertEquals(activity.getString(errors[i]), dialog.tilPlain.getError().toString());
            assertTrue(dialog.isShowing());
        }
        // 599 letters pass, so 600 is the first length refused; only this plain is stored.
        dialog.etPlain.setText(new String(new char[599]).replace('\0', 'a'));
        dialog.ibDone.performClick();
        assertTrue(!dialog.isShowing());
        assertEquals(1, ((Map<?, ?>) Stand.read("plains")).size());
    }

    @Test
    public void scrollingNearTheEndAsksForMoreOnceUntilTheNewRowsArrive() throws Exception {
        Map<String, Object> many = new TreeMap<>();
        // 101 plains with keys p000 to p100, in sorted order; the first load shows 100 of them.
        for (int i = 0; i < 101; i++) {
            many.put(String.format("p%03d", i), new Plain("someone", "plain " + i, "t" + i, 0, false, false, Stand.TIME));
        }
        Stand.root().child("plains").setValue(many);
        RecyclerView list = Stand.rows(activity, R.id.rvPlains, 100);
        Stand.waitFor("the first page", new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.rvPlains).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(100, list.getAdapter().getItemCount());
        int toasts = ShadowToast.shownToastCount();

        // Reaching the end, backing off and reaching it again shows only one "Getting more" toast,
        // so no second request is made while the first page is loading.
        list.scrollBy(0, 100000);
        list.scrollBy(0, -100);
        list.scrollBy(0, 100000);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Getting more plains...", Stand.toast());

        // Once row 101 has arrived, the next scroll to the end asks again.
        Stand.rows(activity, R.id.rvPlains, 101);
        list.scrollBy(0, -100);
        list.scrollBy(0, 100000);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
    }

    @Test
    public void tappingAPlainWithOneTagOpensTheTaggedPlain() throws Exception {
        // The tagged plain has 3 likes; the newer one, row 0, names its tag once.
        Stand.put("plains", "someone", "the tagged one", "abcd", 3);
        Stand.put("plains", "someone", "see @abcd now", "zzzz", 0);
        // A tap on a row with a single tag opens that tag's plain straight away, with no chooser.
        Stand.touch(Stand.rows(activity, R.id.rvPlains, 2), 0, 1);

        final ViewPlainDialog dialog = Stand.dialog();
        Stand.waitFor("the tagged plain", new Callable<Boolean>() {
            public Boolean call() {
                return "abcd".equals(dialog.tvTag.getText().toString());
            }
        });
        assertEquals("\"the tagged one\"", dialog.tvPlain.getText().toString());
        assertEquals("3", dialog.tvLikes.getText().toString());
    }

    @Test
    public void tagsOpenTheChooserTheRowsOwnPlainOrNothingAndAnUnknownTagIsNotFound() throws Exception {
        // Row 0 is the newer plain with two tags, and row 1 the one ending in a tag.
        Stand.put("plains", "someone", "ends with @abcd", "yyyy", 0);
        Stand.put("plains", "someone", "both @abcd and @efgh", "zzzz", 0);
        RecyclerView list = Stand.rows(activity, R.id.rvPlains, 2);

        // Several tags: the chooser, whose second row opens @efgh, which no plain has
        Stand.touch(list, 0, 1);
        TagListDialog chooser = Stand.dialog();
        assertEquals(2, chooser.listView.getAdapter().getCount());
        // Picking efgh sets the dialog's tag at once; the dialog then closes with a "Plain not
        // found" toast, since no plain has that tag.
        chooser.listView.performItemClick(null, 1, 1);
        final ViewPlainDialog dialog = Stand.dialog();
        assertEquals("efgh", dialog.tag);
        Stand.waitFor("not found", new Callable<Boolean>() {
            public Boolean call() {
                return !dialog.isShowing();
            }
        });
        assertEquals("Plain not found", Stand.toast());

        // A tag with nothing after it opens like one with whitespace after it
        Stand.touch(list, 1, 1);
        assertEquals("abcd", ((ViewPlainDialog) Stand.dialog()).tag);

        // The open button opens the row's own plain, a tag's link the plain with that tag
        list.getChildAt(1).findViewById(R.id.ivOpen).performClick();
        assertEquals("yyyy", ((ViewPlainDialog) Stand.dialog()).tag);
        TextView text = (TextView) list.getChildAt(0).findViewById(R.id.tvPlain);
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        // Row 0's text holds one link per tag, in text order, so the second link opens efgh.
        assertEquals(2, links.length);
        links[1].onClick(text);
        assertEquals("efgh", ((ViewPlainDialog) Stand.dialog()).tag);

        // A tap on a link opens that tag alone, not the row's chooser too
        int shown = ShadowDialog.getShownDialogs().size();
        // The point is in list coordinates: the text's offset in the list, plus its padding, plus
        // the x of the first link's start and 3 px, at 3 px above the first line's baseline, so
        // the tap lands inside "@abcd".
        int[] at = new int[2];
        int[] from = new int[2];
        text.getLocationInWindow(at);
        list.getLocationInWindow(from);
        int start = ((Spanned) text.getText()).getSpanStart(links[0]);
        Stand.touchAt(list, at[0] - from[0] + text.getTotalPaddingLeft() + text.getLayout().getPrimaryHorizontal(start) + 3,
                at[1] - from[1] + text.getTotalPaddingTop() + text.getLayout().getLineBaseline(0) - 3, 1);
        // Exactly one more dialog is shown, the link's, and the arc menu stays hidden.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("abcd", ((ViewPlainDialog) Stand.dialog()).tag);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.crfPlains).getVisibility());
    }

    @Test
    public void aDoubleTapLikesAndASecondTakesTheLikeBack() throws Exception {
        final String key = Stand.put("plains", "writer1", "like me", "lkme", 0);
        RecyclerView list = Stand.rows(activity, R.id.rvPlains, 1);

        // The double tap stores one like, a local record and a "like" push on the writer's
        // channel; in the bound row the heart is then grey.
        Stand.touch(list, 0, 2);
        waitForLikes(key, 1);
        assertTrue(Utils.hasAlreadyLiked(key));
        Stand.waitForPushes("writer1", 1);
        assertEquals("like", Stand.pushes("writer1").getJSONObject(0).getString("type"));
        assertEquals(Color.rgb(160, 160, 160), heart(Stand.rows(activity, R.id.rvPlains, 1)));

        // A second double tap takes back the like and its record, leaving the heart red.
        Stand.touch(list, 0, 2);
        waitForLikes(key, 0);
        assertTrue(!Utils.hasAlreadyLiked(key));
        assertEquals(Color.rgb(229, 57, 53), heart(list));
    }

    @Test
    public void aLikeAtZeroIsNotTakenBelowItAndOwnPlainsSendNoPush() throws Exception {
        String key = Stand.put("plains", "writer1", "at zero", "zero", 0);
        // A local like record exists while the store says 0. The double tap leaves likes at 0 and
        // keeps the record.
        new LikedPlain(activity, key).save();
        RecyclerView list = Stand.rows(activity, R.id.rvPlains, 1);
        Stand.touch(list, 0, 2);
        assertEquals(0L, Stand.read("plains/" + key + "/likes"));
        assertTrue(Utils.hasAlreadyLiked(key));

        // Liking one's own plain still counts the like but pushes nothing; the sleep gives a push
        // time to show before none is asserted.
        String own = Stand.put("plains", Stand.userId(), "mine", "mine", 0);
        Stand.touch(Stand.rows(activity, R.id.rvPlains, 2), 0, 2);
        waitForLikes(own, 1);
        Thread.sleep(500);
        assertEquals(0, Stand.pushes(Stand.userId()).length());
    }

    @Test
    public void theArcMenuChatsFavouritesSharesReplainsRepliesAndDeletes() throws Exception {
        String key = Stand.put("plains", "writer2", "menu me", "menu", 2);
        RecyclerView list = Stand.rows(activity, R.id.rvPlains, 1);
        View menu = activity.findViewById(R.id.crfPlains);

        // A kind-0 touch shows the menu. Chat hides it, writes a room from this user to the writer
        // with the plain's tag, and pushes "chat" on the writer's channel.
        Stand.touch(list, 0, 0);
        assertEquals(View.VISIBLE, menu.getVisibility());
        activity.findViewById(R.id.ivPlainChat).performClick();
        assertEquals(View.INVISIBLE, menu.getVisibility());
        Map<?, ?> room = (Map<?, ?>) ((Map<?, ?>) Stand.read("rooms")).values().iterator().next();
        assertEquals(Stand.userId() + " writer2 menu", room.get("from") + " " + room.get("to") + " " + room.get("tag"));
        Stand.waitForPushes("writer2", 1);
        assertEquals("chat", Stand.pushes("writer2").getJSONObject(0).getString("type"));

        Stand.touch(list, 0, 0);
        activity.findViewById(R.id.ivPlainFavourite).performClick();
        assertTrue(Utils.hasAlreadyFavourited(key));

        Stand.touch(list, 0, 0);
        activity.findViewById(R.id.ivPlainShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("menu me", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        Stand.touch(list, 0, 0);
        // The replain becomes the newest row, with the same tag and the replain mark shown.
        activity.findViewById(R.id.ivPlainReplain).performClick();
        list = Stand.rows(activity, R.id.rvPlains, 2);
        assertEquals("menu", ((TextView) list.getChildAt(0).findViewById(R.id.tvTag)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ivReplain).getVisibility());
        assertTrue(Utils.hasAlreadyReplained(key));

        // Reply to the original: the dialog starts with its tag, and the writer hears of it
        Stand.touch(list, 1, 0);
        // Row 1 is now the original; its reply dialog starts with "@menu ", and the push of type
        // "reply" is the writer's second.
        activity.findViewById(R.id.ivPlainReply).performClick();
        CreatePlainDialog reply = Stand.dialog();
        assertEquals("@menu ", reply.etPlain.getText().toString());
        reply.etPlain.append("yes");
        reply.ibDone.performClick();
        Stand.waitForPushes("writer2", 2);
        assertEquals("reply", Stand.pushes("writer2").getJSONObject(1).getString("type"));

        // Delete the reply, which is this user's own, after the confirm
        list = Stand.rows(activity, R.id.rvPlains, 3);
        // Three rows now, with the reply first as the newest; it is this user's own, so delete is
        // allowed.
        Stand.touch(list, 0, 0);
        activity.findViewById(R.id.ivPlainDelete).performClick();
        Stand.confirm();
        Stand.waitFor("the reply deleted", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Map<?, ?>) Stand.read("plains")).size() == 2;
            }
        });
        // After the delete, the menu frame is hidden.
        assertEquals(View.INVISIBLE, menu.getVisibility());
    }

    @Test
    public void theArcMenuRefusesAsTheCodeSays() throws Exception {
        Stand.put("plains", "writer3", "not mine", "oth1", 0);
        Stand.put("plains", Stand.userId(), "mine", "own1", 0);
        RecyclerView list = Stand.rows(activity, R.id.rvPlains, 2);
        View fab = activity.findViewById(R.id.fabPlains);

        // Each step: the row, the menu item, the answer, and the rows the feed then holds
        String[][] steps = {
                {"1", "ivPlainDelete", "This isn't yours", "2"},
                {"1", "ivPlainChat", "Chat created", "2"},
                {"1", "ivPlainChat", "You've already created this chat", "2"},
                {"1", "ivPlainFavourite", "Favourited", "2"},
                {"1", "ivPlainFavourite", "You've already favourited this", "2"},
                {"0", "ivPlainChat", "This one's yours", "2"},
                {"1", "ivPlainReplain", "Replained!", "3"},
                // The replain is now the newest row, so the original is the third
                {"2", "ivPlainReplain", "You've already replained this", "3"},
        };
        for (String[] step : steps) {
            Stand.touch(list, Integer.parseInt(step[0]), 0);
            activity.findViewById(activity.getResources().getIdentifier(step[1], "id", activity.getPackageName())).performClick();
            assertEquals(step[1], step[2], Stand.toast());
            // When the answer leaves the menu shown, a FAB click comes before the next step's
            // touch.
            if (activity.findViewById(R.id.crfPlains).getVisibility() == View.VISIBLE) {
                fab.performClick();
            }
            // Each step waits for the row count listed for it, so a touch never hits a stale row.
            list = Stand.rows(activity, R.id.rvPlains, Integer.parseInt(step[3]));
        }
        // Two plains plus the one replain; the refused actions stored nothing.
        assertEquals(3, ((Map<?, ?>) Stand.read("plains")).size());

        // A reply to one's own plain is published without a push
        Stand.touch(Stand.rows(activity, R.id.rvPlains, 3), 1, 0);
        activity.findViewById(R.id.ivPlainReply).performClick();
        CreatePlainDialog reply = Stand.dialog();
        reply.etPlain.append("me again");
        reply.ibDone.performClick();
        Stand.rows(activity, R.id.rvPlains, 4);
        Thread.sleep(500);
        assertEquals(0, Stand.pushes(Stand.userId()).length());
        assertEquals(1, ((Map<?, ?>) Stand.read("rooms")).size());
    }

    private void waitForLikes(final String key, final long likes) throws Exception {
        // Polls until the stored count equals likes, boxed as Long to match the value read back
        // from the store, as the 0L check above shows.
        Stand.waitFor(likes + " likes", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Long.valueOf(likes).equals(Stand.read("plains/" + key + "/likes"));
            }
        });
    }

    /**
     * The heart's colour is the colour filter on row 0's likes icon.
     */
    private static int heart(RecyclerView list) {
        return ((PorterDuffColorFilter) ((ImageView) list.getChildAt(0).findViewById(R.id.ivLikes)).getColorFilter()).getColor();
    }
}
