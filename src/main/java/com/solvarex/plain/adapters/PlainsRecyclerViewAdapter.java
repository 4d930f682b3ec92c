/*
 * Binds PlainListItem rows for a support Fragment in the same way as the other plain list
 * adapters, and adds paging. The constructor attaches a scroll listener that calls
 * OnLoadMoreListener.onLoadMore when the last visible row comes near the end of the list. The
 * loading flag joins the two sides: the listener sets it after firing and makes no further calls
 * until setLoaded clears it. Tag links and the open button both show a ViewPlainDialog built on
 * the fragment's activity.
 */
package com.solvarex.plain.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.solvarex.plain.R;
import com.solvarex.plain.classes.TextViewFixTouchConsume;
import com.solvarex.plain.constructors.PlainListItem;
import com.solvarex.plain.dialogs.ViewPlainDialog;
import com.solvarex.plain.utils.Utils;

import java.util.ArrayList;

public class PlainsRecyclerViewAdapter extends RecyclerView.Adapter<PlainsRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's own list. getItemCount and every bind read it directly, so a new page has to be
     * added to this list and then notified.
     */
    private ArrayList<PlainListItem> dataset;
    private Fragment fragment;
    //Pagination Utils
    private boolean loading;
    /**
     * Read each time the threshold is crossed, so it may be set or replaced at any time.
     */
    private OnLoadMoreListener onLoadMoreListener;
    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * The load fires once the last visible position reaches at least totalItemCount minus this
     * value.
     */
    private int visibleThreshold = 2;

    // Provide a suitable constructor (depends on the kind of dataset)
    public PlainsRecyclerViewAdapter(Fragment fragment, ArrayList<PlainListItem> dataset, RecyclerView recyclerView) {
        this.fragment = fragment;
        this.dataset = dataset;
        // The scroll listener is attached only if the RecyclerView already has a
        // LinearLayoutManager. The layout manager therefore has to be set before this constructor
        // runs, or paging never triggers.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = mLayoutManager.getItemCount();
                    lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                    // For example, 20 items with last visible position 18 gives 20 <= 20, so it
                    // fires. The loading flag then blocks repeats on every further scroll event.
                    // A layout pass reports a scroll of 0: answering it asked for more again after
                    // every reload, without end.
                    if (!loading && dy != 0 && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // End has been reached

                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // loading is set even when no listener is registered, so a listener added
                        // later still waits for setLoaded before its first call.
                        loading = true;
                    }
                }
            });
        }
    }

    /**
     * onScrolled runs on the main thread, so onLoadMore is called there as well.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Clears loading so that the next scroll past the threshold can ask for another page. Without
     * this call no later page is requested.
     */
    public void setLoaded() {loading = false; }

    // Create new views (invoked by the layout manager)
    @Override
    public PlainsRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.plain_list_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(PlainsRecyclerViewAdapter.ViewHolder holder, final int position) {
        // getActivity() returns null once the fragment is detached, so binding needs the fragment
        // to be attached. The typeface is recreated on every bind.
        Typeface font = Typeface.createFromAsset(fragment.getActivity().getAssets(), fragment.getActivity().getString(R.string.font));
        holder.tvPlain.setTypeface(font);
        holder.tvPlain.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
        // The quotes shift every span index one place past its position in the raw text.
        holder.tvPlain.setText(addClickablePart("\"" + dataset.get(position).getPlain() + "\""), TextView.BufferType.SPANNABLE);

        // These calls come after setMovementMethod because setting a movement method turns
        // focusable, clickable and long-clickable back on.
        holder.tvPlain.setFocusable(false);
        holder.tvPlain.setClickable(false);
        holder.tvPlain.setLongClickable(false);

        holder.tvTag.setText(dataset.get(position).getTag());
        holder.tvLikes.setText(String.valueOf(dataset.get(position).getLikes()));
        // setReferenceTime takes epoch milliseconds, so the chain starting at Utils.formatTime has
        // to end in a millisecond long.
        holder.tvTime.setReferenceTime(Utils.formatTime(dataset.get(position).getTimestamp()).getTime().getTime());
        // Both branches set a value because holders are recycled. A missing branch would keep the
        // previous row's colour, visibility or tint.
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
        // A view holds a single click listener, so this one replaces the listener attached in the
        // ViewHolder constructor, and it is set again on every bind.
        holder.ivOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewPlainDialog vpDialog = new ViewPlainDialog(fragment.getActivity());
                vpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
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
            ivOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(fragment.getActivity(), "IT WORKSS!!!!1",Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    //Interface for pagination
    public interface OnLoadMoreListener {
        /**
         * Implemented by the owner to fetch the next page. It is called at most once between
         * setLoaded calls.
         */
        void onLoadMore();
    }

    //Functions for adding a clickable portion in the text
    private SpannableStringBuilder addClickablePart(String str) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
        int idx1 = str.indexOf("@");
        while(idx1 != -1) {
            // For the quoted text "hi @abcd!", '@' is at index 4 and idx2 = min(9, 11) = 9, giving
            // "@abcd". Math.min stops idx2 at the end of the string when fewer than four
            // characters follow.
            int idx2 = Math.min(idx1 + 5, str.length());
            final String clickString = str.substring(idx1, idx2);

            // setSpan works only with Spannable, that's why SpannableStringBuilder is used
            ssb.setSpan(new TextClickableSpan(clickString), idx1, idx2, 0);

            // The search resumes after the span, so an '@' inside the four marked characters does
            // not start a new tag.
            idx1 = str.indexOf("@", idx2);
        }
        return ssb;
    }

    /**
     * Holds the marked text with its '@'. A tap opens a ViewPlainDialog on the fragment's activity
     * for that tag.
     */
    class TextClickableSpan extends ClickableSpan {
        String tag;

        public TextClickableSpan(String tag) {
            this.tag = tag;
        }

        @Override
        public void onClick(View tv) {
            ViewPlainDialog vpDialog = new ViewPlainDialog(fragment.getActivity());
            vpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // replaceAll removes every '@', so "@abcd" becomes "abcd".
            vpDialog.tag = tag.replaceAll("@","");
            vpDialog.show();
        }

        /**
         * Replaces the default link look with no underline and a fixed colour.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.setColor(Color.rgb(12, 98, 120));
        }
    }
}
