/*
 * Shows a list of tribe items as rows of a RecyclerView. onCreateViewHolder inflates one row
 * layout and wraps it in a ViewHolder that finds its child views once. onBindViewHolder then fills
 * those views from the dataset entry at the given position whenever a row is shown or reused. The
 * fragment given to the constructor supplies the assets and the string used for the row font.
 */
package com.solvarex.plain.adapters;

import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.solvarex.plain.R;
import com.solvarex.plain.constructors.TribeListItem;
import com.solvarex.plain.utils.Utils;

import java.util.ArrayList;

public class TribesRecyclerViewAdapter extends RecyclerView.Adapter<TribesRecyclerViewAdapter.ViewHolder> {
    /**
     * The caller's list itself, not a copy made here, so later changes to it are what getItemCount
     * and binding read.
     */
    private ArrayList<TribeListItem> dataset;
    private Fragment fragment;

    public TribesRecyclerViewAdapter(Fragment fragment, ArrayList<TribeListItem> dataset) {
        this.fragment = fragment;
        this.dataset = dataset;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tribe_list_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Loaded on every bind through the fragment's activity, so the fragment must be attached
        // whenever rows are bound.
        Typeface font = Typeface.createFromAsset(fragment.getActivity().getAssets(), fragment.getString(R.string.font));

        holder.tvName.setText(dataset.get(position).getName());
        holder.tvName.setTypeface(font);
        holder.tvDescription.setText(dataset.get(position).getDescription());
        holder.tvDescription.setTypeface(font);

        holder.tvMembers.setText(String.valueOf(dataset.get(position).getMembers()));

        // Exactly one member gets the singular label; zero and every larger count get the plural.
        if(dataset.get(position).getMembers() == 1)
            holder.tvMembersTitle.setText("plainer");
        else
            holder.tvMembersTitle.setText("plainers");

        // Reused rows keep the last item's views, so the else branch must hide the count box for
        // items with no count; INVISIBLE keeps its space in the row.
        if (dataset.get(position).getCount() > 0) {
            holder.tvCount.setText(String.valueOf(dataset.get(position).getCount()));
            holder.llCount.setVisibility(View.VISIBLE);
        } else
            holder.llCount.setVisibility(View.INVISIBLE);

        // The timestamp goes through Utils.formatTime, and the call chain ends in the millisecond
        // value that the relative time view takes as its reference.
        holder.tvTime.setReferenceTime(Utils.formatTime(dataset.get(position).getTimestamp()).getTime().getTime());
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;
        public TextView tvDescription;
        public TextView tvMembers;
        public TextView tvMembersTitle;
        public TextView tvCount;
        public RelativeTimeTextView tvTime;
        private final LinearLayout llCount;

        public ViewHolder(View v) {
            super(v);
            tvName = (TextView) v.findViewById(R.id.tvName);
            tvDescription = (TextView) v.findViewById(R.id.tvDescription);
            tvMembers = (TextView) v.findViewById(R.id.tvMembers);
            tvMembersTitle = (TextView) v.findViewById(R.id.tvMembersTitle);
            tvCount = (TextView) v.findViewById(R.id.tvCount);
            tvTime = (RelativeTimeTextView) v.findViewById(R.id.tvTime);
            llCount = (LinearLayout) v.findViewById(R.id.llCount);
        }
    }
}
