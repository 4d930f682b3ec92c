/*
 * Checks SearchRecyclerViewAdapter.animateTo. One test records the remove, insert and move notices
 * it sends while turning [a, b, c, d] into [d, e, b]. The other checks that after the row above is
 * removed, the remaining row's open button still opens its own plain. item() builds each entry
 * from one tag.
 */
package com.solvarex.plain;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.solvarex.plain.adapters.SearchRecyclerViewAdapter;
import com.solvarex.plain.constructors.PlainListItem;
import com.solvarex.plain.dialogs.ViewPlainDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search results list: animateTo turns the shown list into a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchRecyclerViewAdapterTest {

    @Test
    public void animateToRemovesInsertsAndMovesUntilTheNewListShows() {
        PlainListItem a = item("a"), b = item("b"), c = item("c"), d = item("d"), e = item("e");
        ArrayList<PlainListItem> shown = new ArrayList<>(Arrays.asList(a, b, c, d));
        // The adapter is given the list itself; the assertion on shown below proves animateTo
        // edits it in place.
        SearchRecyclerViewAdapter adapter = new SearchRecyclerViewAdapter(null, shown);
        final StringBuilder events = new StringBuilder();
        // Each notice becomes "-i" for a removal at i, "+i" for an insertion and "f>t" for a move;
        // counts are not recorded.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                events.append("-").append(start).append(' ');
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                events.append("+").append(start).append(' ');
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                events.append(from).append('>').append(to).append(' ');
            }
        });

        // Removals run from the end so the lower index stays valid: dropping c at 2 gives [a, b,
        // d], then a at 0 gives [b, d].
        adapter.animateTo(Arrays.asList(d, e, b));

        assertEquals(Arrays.asList(d, e, b), shown);
        assertEquals(3, adapter.getItemCount());
        // c and a go, e comes in at 1 ([b, e, d]), then b moves to the end and e after d
        assertEquals("-2 -0 +1 0>2 0>1 ", events.toString());
    }

    @Test
    public void aRowsOpenButtonOpensItsOwnPlainAfterTheRowsAboveItWent() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        PlainListItem a = item("a"), b = item("b");
        SearchRecyclerViewAdapter adapter = new SearchRecyclerViewAdapter(activity, new ArrayList<>(Arrays.asList(a, b)));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling lets the RecyclerView lay out its rows before the change.
        shadowOf(Looper.getMainLooper()).idle();

        // a goes, so b moves from position 1 to 0.
        adapter.animateTo(Arrays.asList(b));
        shadowOf(Looper.getMainLooper()).idle();
        // b's holder was bound at position 1, which is now past the end; the click must still
        // resolve to b.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivOpen).performClick();
        ViewPlainDialog dialog = Stand.dialog();
        assertEquals("b", dialog.tag);
        dialog.dismiss();
    }

    /**
     * The tag fills the tag, the text suffix and the last argument, so entries differ only by it.
     */
    private static PlainListItem item(String tag) {
        return new PlainListItem(null, "someone", "plain " + tag, tag, 0, false, false, Stand.TIME, tag);
    }
}
