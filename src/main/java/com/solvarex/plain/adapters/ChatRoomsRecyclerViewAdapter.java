/*
 * Binds a list of ChatRoomListItem objects to RecyclerView rows. Each row shows the room's tag
 * with an @ prefix in the app's asset font, and a relative time built from the room's stored
 * timestamp. The ViewHolder looks up both views once when the row is inflated, and later binds
 * only set their values.
 */
package com.solvarex.plain.adapters;

import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.solvarex.plain.R;
import com.solvarex.plain.constructors.ChatRoomListItem;
import com.solvarex.plain.utils.Utils;

import java.util.ArrayList;

/**
 * The rows of the Chats list: the tag the chat is about and when it started.
 */
public class ChatRoomsRecyclerViewAdapter extends RecyclerView.Adapter<ChatRoomsRecyclerViewAdapter.ViewHolder> {
    /**
     * The caller's list itself, not a copy. The caller changes it and must then notify this
     * adapter.
     */
    private ArrayList<ChatRoomListItem> dataset;
    private Fragment fragment;

    public ChatRoomsRecyclerViewAdapter(Fragment fragment, ArrayList<ChatRoomListItem> dataset) {
        this.fragment = fragment;
        this.dataset = dataset;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_room_list_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Reads the font file named by the font string from the assets on every bind. The fragment
        // must be attached, because getActivity() is used.
        Typeface font = Typeface.createFromAsset(fragment.getActivity().getAssets(), fragment.getString(R.string.font));

        holder.tvTag.setText("@" + dataset.get(position).getTag());
        holder.tvTag.setTypeface(font);
        // Utils.formatTime parses the stored timestamp string. getTime().getTime() on the result
        // gives epoch milliseconds, which the view shows as an age such as "5 minutes ago".
        holder.tvTime.setReferenceTime(Utils.formatTime(dataset.get(position).getTimestamp()).getTime().getTime());
    }

    @Override
    public int getItemCount() {
        // The list's size at call time, so the row count follows the list once the adapter is
        // notified.
        return dataset.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvTag;
        public RelativeTimeTextView tvTime;

        public ViewHolder(View v) {
            super(v);
            tvTag = (TextView) v.findViewById(R.id.tvTag);
            tvTime = (RelativeTimeTextView) v.findViewById(R.id.tvTime);
        }
    }
}
