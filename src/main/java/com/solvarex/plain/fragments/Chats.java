/*
 * Fragment page listing the chat rooms the current user takes part in. onCreateView inflates the
 * layout, setUp finds the views and builds the adapter, and getChats listens to the last 100
 * rooms. Each update keeps the rooms whose from or to equals the userId in shared preferences,
 * reverses them and resets the adapter while keeping the scroll position. Tapping a row opens the
 * Chat activity for that room. A long press remembers the room and opens an arc menu whose center
 * item deletes it after confirmation.
 */
package com.solvarex.plain.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.ogaclejapan.arclayout.ArcLayout;
import com.solvarex.plain.R;
import com.solvarex.plain.activities.Chat;
import com.solvarex.plain.adapters.ChatRoomsRecyclerViewAdapter;
import com.solvarex.plain.classes.ClipRevealFrame;
import com.solvarex.plain.classes.RecyclerItemClickListener;
import com.solvarex.plain.constructors.ChatRoomListItem;
import com.solvarex.plain.models.ChatRoom;
import com.solvarex.plain.utils.FirebaseUtils;
import com.solvarex.plain.utils.MenuUtils;
import com.solvarex.plain.utils.ParseUtils;

import java.util.ArrayList;
import java.util.Collections;

import jp.wasabeef.recyclerview.animators.adapters.SlideInBottomAnimationAdapter;

public class Chats extends Fragment implements View.OnClickListener {

    private int page;
    private RecyclerView.Adapter chatsAdapter;
    private RecyclerView chatsRecyclerView;
    private RecyclerView.LayoutManager chatsLayoutManager;
    /**
     * One list object shared with the adapter and the row click handlers; each update clears and
     * refills it in place, so the adapter and handlers always index the current rooms.
     */
    private ArrayList<ChatRoomListItem> chats = new ArrayList<ChatRoomListItem>();
    private Intent i;
    private Firebase firebase;
    private SharedPreferences sp;
    private ImageView ivNothingFoundChats;
    private ClipRevealFrame crfChats;
    private ArcLayout alChats;
    private View centerItemChats;
    private FloatingActionButton fabChats;
    /**
     * Set by a long press and read when a delete is confirmed, so deletion acts on the row that
     * was long-pressed last.
     */
    private ChatRoomListItem selectedChat;
    private View rootView;
    /**
     * Scroll state taken at the start of each update and restored after the adapter is set again.
     */
    private Parcelable recyclerViewState;
    private RecyclerItemClickListener itemClickListener; //The rows' touch listener, one at a time
    private Query chatsQuery; //The query of rooms and its listener, while the view lasts
    private ValueEventListener chatsListener;

    public static Chats newInstance(int page) {
        Chats fragment = new Chats();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null unless arguments were set, as newInstance does, so creating this
        // fragment without them would throw here; page defaults to 0.
        page = getArguments().getInt("page", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.recycler_view_chats, container, false);

        FirebaseUtils.setUpFirebase(getActivity());
        // Order matters: setUp creates the firebase reference, prefs and views that getChats and
        // its callbacks use.
        setUp();
        getChats();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView listens again with the new view
        chatsQuery.removeEventListener(chatsListener);
    }

    private void setUp() {
        // The preferences file is named after the package; the userId read from it decides which
        // rooms are shown.
        sp = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        firebase = new Firebase(getActivity().getString(R.string.firebase_reference));

        ivNothingFoundChats = (ImageView) rootView.findViewById(R.id.ivNothingFoundChats);
        ivNothingFoundChats.setVisibility(View.INVISIBLE);

        chatsLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        chatsRecyclerView = (RecyclerView) rootView.findViewById(R.id.rvChats);
        chatsRecyclerView.setLayoutManager(chatsLayoutManager);
        chatsRecyclerView.setHasFixedSize(true);
        // Built once per view over the chats field; populateChats wraps this same adapter again on
        // every update.
        chatsAdapter = new ChatRoomsRecyclerViewAdapter(this, chats);

        crfChats = (ClipRevealFrame)rootView.findViewById(R.id.crfChats);
        alChats = (ArcLayout)rootView.findViewById(R.id.alChats);
        centerItemChats = rootView.findViewById(R.id.ivChatDelete);
        centerItemChats.setOnClickListener(this);
        fabChats = (FloatingActionButton)rootView.findViewById(R.id.fabChats);
        // Hidden until a long press brings up the menu.
        fabChats.setVisibility(View.GONE);
    }

    private void getChats() {
        // Attach a listener to read the chat rooms
        chatsQuery = firebase.child("rooms").limitToLast(100);
        // The returned listener is kept so onDestroyView can remove exactly it.
        chatsListener = chatsQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Saved before the list changes and the adapter is reset, so the user's position
                // can be put back afterwards.
                recyclerViewState = chatsRecyclerView.getLayoutManager().onSaveInstanceState();
                chats.clear();
                System.out.println("There are " + snapshot.getChildrenCount() + " chats");
                for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                    // Keep only rooms the user takes part in
                    try {
                        ChatRoom chatRoom = postSnapshot.getValue(ChatRoom.class);
                        // With no userId stored, equals(null) is false and no room is kept. A room
                        // that fails to parse, or whose from is null, or whose to is null while
                        // from does not match, throws; the exception is caught below and only that
                        // room is skipped.
                        if(chatRoom.getFrom().equals(sp.getString("userId", null)) || chatRoom.getTo().equals(sp.getString("userId", null))) {
                            chats.add(new ChatRoomListItem(chatRoom.getFrom(), chatRoom.getTo(), chatRoom.getTag(), chatRoom.getTimestamp(), postSnapshot.getKey()));
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                populateChats(chats);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                System.out.println("The read failed: " + firebaseError.getMessage());
            }
        });
    }

    private void populateChats(final ArrayList<ChatRoomListItem> chats) {
        if (chats.size() > 0) {
            ivNothingFoundChats.setVisibility(View.INVISIBLE);

            // Reverses in place, so the room returned last comes first; the list is rebuilt before
            // each call, so the single reversal per update never flips it back.
            Collections.reverse(chats);

            chatsAdapter.notifyDataSetChanged();
            // A new animation wrapper goes around the same adapter on each update.
            chatsRecyclerView.setAdapter(new SlideInBottomAnimationAdapter(chatsAdapter));

            chatsRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);

            // recyclerItemClickListener handles the event when an item within the RecyclerView is clicked.
            if(chatsRecyclerView != null) {
                try {
                    // Each reload replaces the listener that the one before added
                    chatsRecyclerView.removeOnItemTouchListener(itemClickListener);
                    // The handler reads the chats parameter, which is the field itself, so
                    // positions match the rows as currently shown.
                    chatsRecyclerView.addOnItemTouchListener(itemClickListener = new RecyclerItemClickListener(getActivity().getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
                        @Override
                        public void onItemClick(View childView, int position) {
                            // Subscribes to the room key as a push channel, then passes the key,
                            // both user ids and the tag to the Chat activity as extras.
                            ParseUtils.subscribeToChannel(chats.get(position).getKey());

                            i = new Intent(Chats.this.getActivity().getApplicationContext(), Chat.class);
                            Bundle b = new Bundle();
                            b.putString("chatRoomKey", chats.get(position).getKey());
                            b.putString("to", chats.get(position).getTo());
                            b.putString("from", chats.get(position).getFrom());
                            b.putString("tag", chats.get(position).getTag());
                            i.putExtras(b);
                            startActivity(i);
                        }

                        @Override
                        public void onItemLongPress(View childView, int position) {
                            selectedChat = chats.get(position);

                            fabChats.setVisibility(View.VISIBLE);
                            // Opens the arc menu; the fab handler below and both delete dialog
                            // buttons call the same method to close it again.
                            MenuUtils.longClickMenu(rootView, crfChats, fabChats, alChats);
                            fabChats.setImageResource(R.mipmap.ic_clear);
                            // A new click listener replaces the previous one on each long press.
                            fabChats.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    fabChats.setVisibility(View.GONE);
                                    // An action may have closed the menu already: then this only hides the button
                                    if (crfChats.getVisibility() == View.VISIBLE)
                                        MenuUtils.longClickMenu(rootView, crfChats, fabChats, alChats);
                                }
                            });
                        }

                        @Override
                        public void onDoubleTap(View childView, int position) {}
                    }));
                } catch (Exception e) {
                    // An exception while swapping touch listeners is printed and the update still
                    // ends normally.
                    e.printStackTrace();
                }
            }
        } else {
            // With no rooms the adapter shows no rows and the placeholder image appears; the old
            // touch listener stays but has no rows to act on.
            chatsAdapter.notifyDataSetChanged();
            chatsRecyclerView.setAdapter(new SlideInBottomAnimationAdapter(chatsAdapter));
            ivNothingFoundChats.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the arc menu's center delete item registers this fragment as its click listener.
        switch (v.getId()) {
            case R.id.ivChatDelete:
                new AlertDialog.Builder(getActivity())
                        .setTitle("Delete chat?")
                        .setMessage("You sure? All the texts in this chat will be permanently deleted")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Leaves the room's push channel, then removes the room node; the
                                // rooms listener then receives the change and reloads the list
                                // without that room.
                                ParseUtils.unsubscribeFromChannel(selectedChat.getKey());
                                Firebase ref = new Firebase(getString(R.string.firebase_reference));
                                ref.child("rooms/" + selectedChat.getKey()).removeValue();
                                Toast.makeText(getActivity().getApplicationContext(), "Chat deleted", Toast.LENGTH_SHORT).show();
                                MenuUtils.longClickMenu(rootView, crfChats, fabChats, alChats);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            // Cancel closes the dialog and the menu; selectedChat stays set until
                            // the next long press.
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                MenuUtils.longClickMenu(rootView, crfChats, fabChats, alChats);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                break;

        }
    }
}
