/*
 * Binds a list of PlainListItem entries to plain_list_item rows in a RecyclerView hosted by an
 * Activity. Each bind fills in the quoted text, tag, like count, relative time and icon states,
 * and turns every '@' tag in the text into a link. Both the open button and a tag link show a
 * ViewPlainDialog for a tag and hand it the public firebase field, so that field is read at tap
 * time. The adapter keeps the caller's own list, so any change to it needs a notify call before it
 * shows.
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

import com.firebase.client.Firebase;
import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.solvarex.plain.R;
import com.solvarex.plain.classes.TextViewFixTouchConsume;
import com.solvarex.plain.constructors.PlainListItem;
import com.solvarex.plain.dialogs.ViewPlainDialog;
import com.solvarex.plain.utils.Utils;

import java.util.ArrayList;

public class PlainViewRecyclerViewAdapter extends RecyclerView.Adapter<PlainViewRecyclerViewAdapter.ViewHolder> {

    private ArrayList<PlainListItem> dataset;
    /**
     * Serves as the Context for the dialogs and as the source of the font asset and string
     * resource.
     */
    private Activity fragment;
    // Where the open buttons and tag links look for a tag (ViewPlainDialog's default when null)
    public Firebase firebase;
    // Provide a suitable constructor (depends on the kind of dataset)
    public PlainViewRecyclerViewAdapter(Activity fragment, ArrayList<PlainListItem> dataset) {
        this.fragment = fragment;
        this.dataset = dataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public PlainViewRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.plain_list_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(PlainViewRecyclerViewAdapter.ViewHolder holder, final int position) {
        // The typeface is created from the asset on every bind, not once per adapter.
        Typeface font = Typeface.createFromAsset(fragment.getAssets(), fragment.getString(R.string.font));
        holder.tvPlain.setTypeface(font);
        holder.tvPlain.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
        // The text is wrapped in double quotes before tags are searched, so every span index is
        // one past its position in the raw text.
        holder.tvPlain.setText(addClickablePart("\"" + dataset.get(position).getPlain() + "\""), TextView.BufferType.SPANNABLE);
        // These calls come after setMovementMethod because setting a movement method turns
        // focusable, clickable and long-clickable back on. In this order the TextView ends with
        // all three off.
        holder.tvPlain.setFocusable(false);
        holder.tvPlain.setClickable(false);
        holder.tvPlain.setLongClickable(false);
        holder.tvTag.setText(dataset.get(position).getTag());
        holder.tvLikes.setText(String.valueOf(dataset.get(position).getLikes()));
        // setReferenceTime takes epoch milliseconds, so the chain starting at Utils.formatTime has
        // to end in a millisecond long.
        holder.tvTime.setReferenceTime(Utils.formatTime(dataset.get(position).getTimestamp()).getTime().getTime());
        // Each condition sets a value in both branches because holders are recycled. Leaving one
        // branch empty would keep the previous row's colour or visibility.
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
        // A grey tint when this key is already recorded as liked, and a red tint otherwise.
        if(Utils.hasAlreadyLiked(dataset.get(position).getKey())) {
            holder.ivLikes.setColorFilter(Color.rgb(160, 160, 160));
        }
        else
        {
            holder.ivLikes.setColorFilter(Color.rgb(229, 57, 53));
        }
        // A new listener is set on every bind, so a recycled holder drops the listener of the row
        // it showed before.
        holder.ivOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewPlainDialog vpDialog = new ViewPlainDialog(fragment);
                vpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                vpDialog.firebase = firebase;
                vpDialog.tag = dataset.get(position).getTag();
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
     * Finds the row's child views once per inflated row, so binds reuse these references instead
     * of searching the view tree again.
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
            // For the quoted text "hi @abcd!", '@' is at index 4 and idx2 = min(9, 11) = 9, so the
            // span covers "@abcd". Math.min keeps idx2 inside the string when fewer than four
            // characters follow.
            int idx2 = Math.min(idx1 + 5, str.length());
            final String clickString = str.substring(idx1, idx2);
            ssb.setSpan(new TextClickableSpan(clickString), idx1, idx2, 0);
            // The search resumes at idx2, so an '@' inside the four characters just marked stays
            // part of that span. For "@a@bc" a single span covers all five characters.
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
            vpDialog.firebase = firebase;
            // replaceAll removes every '@', so "@abcd" becomes "abcd".
            vpDialog.tag = tag.replaceAll("@","");
            vpDialog.show();
        }
        /**
         * Draws the tag without the default link underline and in a fixed colour instead of the
         * TextView's link colour.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.setColor(Color.rgb(12, 98, 120));
        }
    }
}
