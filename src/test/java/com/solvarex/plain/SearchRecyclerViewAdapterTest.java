package com.solvarex.plain;

import android.support.v7.widget.RecyclerView;

import com.solvarex.plain.adapters.SearchRecyclerViewAdapter;
import com.solvarex.plain.constructors.PlainListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * The search results list: animateTo turns the shown list into a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchRecyclerViewAdapterTest {

    @Test
    public void animateToRemovesInsertsAndMovesUntilTheNewListShows() {
        PlainListItem a = item("a"), b = item("b"), c = item("c"), d = item("d"), e = item("e");
        ArrayList<PlainListItem> shown = new ArrayList<>(Arrays.asList(a, b, c, d));
        SearchRecyclerViewAdapter adapter = new SearchRecyclerViewAdapter(null, shown);
        final StringBuilder events = new StringBuilder();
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

        adapter.animateTo(Arrays.asList(d, e, b));

        assertEquals(Arrays.asList(d, e, b), shown);
        assertEquals(3, adapter.getItemCount());
        // c and a go, e comes in at 1 ([b, e, d]), then b moves to the end and e after d
        assertEquals("-2 -0 +1 0>2 0>1 ", events.toString());
    }

    private static PlainListItem item(String tag) {
        return new PlainListItem(null, "someone", "plain " + tag, tag, 0, false, false, Stand.TIME, tag);
    }
}
