/*
 * Binds PlainListItem rows for search results in an Activity and animates the list toward a new
 * result set. animateTo edits the adapter's list in three passes: removals, then additions, then
 * moves. It notifies RecyclerView after each single change, so every change is animated on its
 * own. The list is the one passed to the constructor, so the caller's list changes in place as
 * well. Row binding and '@' tag links work as in the other plain adapters.
 */
package com.solvarex.plain.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.solvarex.plain.R;
import com.solvarex.plain.classes.TextViewFixTouchConsume;
import com.solvarex.plain.constructors.PlainListItem;
import com.solvarex.plain.dialogs.ViewPlainDialog;
import com.solvarex.plain.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SearchRecyclerViewAdapter extends RecyclerView.Adapter<SearchRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's list, not a copy. animateTo and the item helpers edit it directly.
     */
    private ArrayList<PlainListItem> dataset;
    private Activity fragment;
    // Provide a suitable constructor (depends on the kind of dataset)
    public SearchRecyclerViewAdapter(Activity fragment, ArrayList<PlainListItem> dataset) {
        this.fragment = fragment;
        this.dataset = dataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public SearchRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.plain_list_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final SearchRecyclerViewAdapter.ViewHolder holder, final int position) {
        // The typeface is created from the asset on every bind.
        Typeface font = Typeface.createFromAsset(fragment.getAssets(), fragment.getString(R.string.font));
        holder.tvPlain.setTypeface(font);
        holder.tvPlain.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
        // The quotes shift every span index one place past its position in the raw text.
        holder.tvPlain.setText(addClickablePart("\"" + dataset.get(position).getPlain() + "\""), TextView.BufferType.SPANNABLE);
        // These calls follow setMovementMethod because setting a movement method turns focusable,
        // clickable and long-clickable back on.
        holder.tvPlain.setFocusable(false);
        holder.tvPlain.setClickable(false);
        holder.tvPlain.setLongClickable(false);
        holder.tvTag.setText(dataset.get(position).getTag());
        holder.tvLikes.setText(String.valueOf(dataset.get(position).getLikes()));
        // setReferenceTime takes epoch milliseconds, so the chain starting at Utils.formatTime has
        // to end in a millisecond long.
        holder.tvTime.setReferenceTime(Utils.formatTime(dataset.get(position).getTimestamp()).getTime().getTime());
        // Both branches set a value because holders are recycled. A missing branch would keep the
        // previous row's state.
        if(dataset.get(position).isAdmin()) {
            holder.tvPlain.setTextColor(Color.rgb(244, 67, 54));
        }
        else {
            holder.tvPlain.setTextColor(Color.rgb(85, 85, 85));
        }
        if(dataset.get(position).isReplain()) {
            holder.ivReplain.setVisibility(View.VISIBLE);
        }
        else {
            holder.ivReplain.setVisibility(View.GONE);
        }
        if(Utils.hasAlreadyLiked(dataset.get(position).getKey())) {
            holder.ivLikes.setColorFilter(Color.rgb(160, 160, 160));
        }
        else
        {
            holder.ivLikes.setColorFilter(Color.rgb(229, 57, 53));
        }
        // A new listener replaces the previous one on every bind of this holder.
        holder.ivOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewPlainDialog vpDialog = new ViewPlainDialog(fragment);
                vpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The row's position now: removals and moves shift rows without binding them again
                vpDialog.tag = dataset.get(holder.getAdapterPosition()).getTag();
                vpDialog.show();
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return dataset.size();
    }

    /**
     * Finds the row's child views once per inflated row so that binds can reuse them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvPlain;
        public TextView tvTag;
        public RelativeTimeTextView tvTime;
        public TextView tvLikes;
        public ImageView ivReplain;
        public ImageView ivLikes;
        public ImageView ivOpen;
        public ViewHolder(View v) {
            super(v);
            tvPlain = (TextView) v.findViewById(R.id.tvPlain);
            tvTag = (TextView) v.findViewById(R.id.tvTag);
            tvTime = (RelativeTimeTextView) v.findViewById(R.id.tvTime);
            tvLikes = (TextView) v.findViewById(R.id.tvLikes);
            ivReplain = (ImageView) v.findViewById(R.id.ivReplain);
            ivLikes = (ImageView) v.findViewById(R.id.ivLikes);
            ivOpen = (ImageView) v.findViewById(R.id.ivOpen);
        }
    }

    // Marks every '@' followed by four characters as a clickable tag
    private SpannableStringBuilder addClickablePart(String str) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
        int idx1 = str.indexOf("@");
        while(idx1 != -1) {
            // For the quoted text "hi @abcd!", '@' is at index 4 and idx2 = min(9, 11) = 9, giving
            // "@abcd". Math.min keeps idx2 inside the string near its end.
            int idx2 = Math.min(idx1 + 5, str.length());
            final String clickString = str.substring(idx1, idx2);
            ssb.setSpan(new TextClickableSpan(clickString), idx1, idx2, 0);
            // The search resumes at idx2, so an '@' inside the four marked characters stays part
            // of the current span.
            idx1 = str.indexOf("@", idx2);
        }
        return ssb;
    }

    /**
     * Holds the marked text with its '@'. A tap opens a ViewPlainDialog for that tag.
     */
    class TextClickableSpan extends ClickableSpan {
        String tag;

        public TextClickableSpan(String tag) {
            this.tag = tag;
        }

        @Override
        public void onClick(View tv) {
            ViewPlainDialog vpDialog = new ViewPlainDialog(fragment);
            vpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // replaceAll removes every '@', so "@abcd" becomes "abcd".
            vpDialog.tag = tag.replaceAll("@","");
            vpDialog.show();
        }
        /**
         * Draws the tag without an underline and in a fixed colour instead of the default link
         * look.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.setColor(Color.rgb(12, 98, 120));
        }
    }

    /*
        Adds animation and search features to the recycler view
     */

    public void animateTo(List<PlainListItem> models) {
        // Example: dataset [A,B,C] and models [C,A,D]. Removal drops B, leaving [A,C]. Addition
        // inserts D at 2, giving [A,C,D]. The move pass then shifts A from 0 to 1, giving [C,A,D].
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<PlainListItem> newModels) {
        // The loop walks backwards so that removing index i does not shift the indices still to be
        // visited. Membership is decided by PlainListItem.equals.
        for (int i = dataset.size() - 1; i >= 0; i--) {
            final PlainListItem model = dataset.get(i);
            if (!newModels.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<PlainListItem> newModels) {
        // By the time index i is reached, every earlier entry of newModels is already in dataset,
        // so inserting at i stays within bounds as long as newModels holds no two equal items.
        for (int i = 0, count = newModels.size(); i < count; i++) {
            final PlainListItem model = newModels.get(i);
            if (!dataset.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<PlainListItem> newModels) {
        // After the first two passes dataset holds the same items as newModels. Each step moves an
        // item to its target index, working from the end.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            final PlainListItem model = newModels.get(toPosition);
            final int fromPosition = dataset.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * The list is changed before notifying so RecyclerView reads the new count. The removed item
     * is returned.
     */
    public PlainListItem removeItem(int position) {
        final PlainListItem model = dataset.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void addItem(int position, PlainListItem model) {
        dataset.add(position, model);
        notifyItemInserted(position);
    }

    /**
     * toPosition counts positions after the removal, which is what notifyItemMoved expects for a
     * single move.
     */
    public void moveItem(int fromPosition, int toPosition) {
        final PlainListItem model = dataset.remove(fromPosition);
        dataset.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

}
