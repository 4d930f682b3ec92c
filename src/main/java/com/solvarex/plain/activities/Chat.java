/*
 * Shows one chat room's messages live and sends new ones. onCreate first gives Firebase its
 * Android context, then reads the room key, both users and the tag from the intent extras, then
 * binds a ChatListAdapter to the room's messages node. Sending writes a Message under that same
 * node and sends a push notification on the room's channel. onDestroy detaches the adapter's
 * listener so it does not outlive the screen.
 */
package com.solvarex.plain.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.solvarex.plain.R;
import com.solvarex.plain.adapters.ChatListAdapter;
import com.solvarex.plain.models.Message;
import com.solvarex.plain.utils.FirebaseUtils;
import com.solvarex.plain.utils.ParseUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chat room: its messages as bubbles, and sending new ones. Opened from Chats with the extras
 * chatRoomKey, to, from and tag.
 */
public class Chat extends AppCompatActivity {

    /**
     * The app's private preferences, named after the package; the "userId" entry names the sender
     * of each message.
     */
    private SharedPreferences sp;
    private Firebase firebase;
    private ChatListAdapter chatListAdapter;

    private TextView tvChatTag;
    private ListView lvChat;
    private EditText etMessage;
    private ImageButton ibSend;

    private String chatRoomKey;
    private String to;
    private String from;
    private String tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        FirebaseUtils.setUpFirebase(this);

        getBundle();
        setUp();
    }

    /**
     * Reads the four extras. There is no fallback here, so the intent must carry a Bundle.
     */
    private void getBundle() {
        Bundle b = getIntent().getExtras();

        chatRoomKey = b.getString("chatRoomKey");
        to = b.getString("to");
        from = b.getString("from");
        tag = b.getString("tag");
    }

    private void setUp() {
        // Set up before the adapter, because the adapter needs the stored user id.
        sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        firebase = new Firebase(getString(R.string.firebase_reference));

        tvChatTag = (TextView) findViewById(R.id.tvChatTag);
        tvChatTag.setText("@" + tag);

        // Own messages are told apart from received ones by the stored user id
        lvChat = (ListView) findViewById(R.id.lvChat);
        // The same path that sendMessage pushes to, so a sent message comes back through this
        // adapter and shows without any local insert.
        chatListAdapter = new ChatListAdapter(firebase.child("rooms/" + chatRoomKey + "/messages"), this,
                R.layout.chat_list_item, sp.getString("userId", null));
        lvChat.setAdapter(chatListAdapter);

        etMessage = (EditText) findViewById(R.id.etMessage);
        ibSend = (ImageButton) findViewById(R.id.ibSend);
        ibSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
    }

    /**
     * Trims the text first, so a message of only spaces counts as empty and nothing is sent or
     * cleared.
     */
    private void sendMessage() {
        String message = etMessage.getText().toString().trim();
        if (message.length() > 0) {
            // push() creates a new child key for each message, so messages never overwrite one
            // another.
            firebase.child("rooms/" + chatRoomKey + "/messages").push()
                    .setValue(new Message(sp.getString("userId", null), message));

            JSONObject json = new JSONObject();
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("message", message);
                jsonData.put("title", "New message!");
                // 2 is also the Chats page's position in MainActivity's pager.
                jsonData.put("page", 2);
                json.put("data", jsonData);
                json.put("is_background", false);
                json.put("type", "message");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Chats subscribes each device that opens the room to its key
            ParseUtils.sendPushNotification(chatRoomKey, json);

            // The field is cleared only after a real send, so empty input leaves the box as it
            // was.
            etMessage.setText("");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the Firebase listener and empties the list, so no callbacks reach the adapter
        // after the activity is gone.
        chatListAdapter.cleanup();
    }
}
