/*
 * Renders each Message delivered through a Firebase Query as a chat bubble: the superclass
 * supplies the Message objects and calls populateView for each row. The username given to the
 * constructor decides which side each bubble sits on.
 */
package com.solvarex.plain.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firebase.client.Query;
import com.solvarex.plain.R;
import com.solvarex.plain.models.Message;

public class ChatListAdapter extends FirebaseListAdapter<Message> {

    private String mUsername;
    private Activity activity;

    public ChatListAdapter(Query ref, Activity activity, int layout, String mUsername) {
        super(ref, Message.class, layout, activity);
        this.mUsername = mUsername;
        this.activity = activity;
    }

    @Override
    protected void populateView(View view, Message chat) {
        String author = chat.getFrom();
        // The typeface is loaded again from the asset path named by the font string resource each
        // time a row is populated.
        Typeface font = Typeface.createFromAsset(activity.getAssets(), activity.getString(R.string.font));
        LinearLayout llChat = (LinearLayout) view.findViewById(R.id.llChat);
        TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        tvMessage.setText(chat.getMessage());
        tvMessage.setTypeface(font);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A message whose sender equals mUsername goes right with the send background. A null
        // sender or any other name goes left with the receive background.
        if(author != null && author.equals(mUsername)) {
            llChat.setGravity(Gravity.RIGHT);
            // setMargins takes pixels, so the 100-pixel gap on the opposite side does not scale
            // with screen density.
            params.setMargins(100, 0, 0, 0);
            tvMessage.setLayoutParams(params);
            tvMessage.setBackgroundResource(R.drawable.send);
        }
        else {
            llChat.setGravity(Gravity.LEFT);
            params.setMargins(0, 0, 100, 0);
            tvMessage.setLayoutParams(params);
            tvMessage.setBackgroundResource(R.drawable.receive);
        }
    }
}
