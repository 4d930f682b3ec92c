/*
 * Shows a live feed of posts ("plains") read from the Firebase "plains" node and lets the user
 * post, reply, like, favourite, replain, share, chat about or delete them. onCreateView builds the
 * views in setUp and then calls getPlains, whose value listener rebuilds the shared plains list
 * and hands it to populatePlains. populatePlains rebinds the adapter and installs one touch
 * listener for tap, double tap and long press. A long press stores the row in selectedPlain, opens
 * the arc menu and turns the FAB into a close button; onClick then acts on selectedPlain and
 * usually calls restorePlainsFab and closes the menu again. New posts and replies go through
 * CreatePlainDialog, whose done button runs filterPlain or filterReplyPlain before anything is
 * published.
 */
package com.solvarex.plain.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.ogaclejapan.arclayout.ArcLayout;
import com.solvarex.plain.R;
import com.solvarex.plain.adapters.PlainsRecyclerViewAdapter;
import com.solvarex.plain.classes.ClipRevealFrame;
import com.solvarex.plain.classes.RecyclerItemClickListener;
import com.solvarex.plain.constructors.PlainListItem;
import com.solvarex.plain.dialogs.CreatePlainDialog;
import com.solvarex.plain.dialogs.TagListDialog;
import com.solvarex.plain.dialogs.ViewPlainDialog;
import com.solvarex.plain.entities.Favourite;
import com.solvarex.plain.entities.Replain;
import com.solvarex.plain.models.Plain;
import com.solvarex.plain.utils.FirebaseUtils;
import com.solvarex.plain.utils.MenuUtils;
import com.solvarex.plain.utils.ParseUtils;
import com.solvarex.plain.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wasabeef.recyclerview.animators.adapters.SlideInBottomAnimationAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class Plains extends Fragment implements View.OnClickListener {

    private PlainsRecyclerViewAdapter plainsAdapter; //Plains object adapter for recyclerview
    private RecyclerView plainsRecyclerView; //Recycler view object, duh
    private RecyclerView.LayoutManager plainsLayoutManager; //Layout manager to layout recyclerview items
    private SharedPreferences sp; //Shared Preferences
    private Firebase firebase; //Firebase object to interface with Firebase
    /**
     * The same list object is handed to the adapter in setUp, and the row callbacks index into it
     * by adapter position, so it must only be changed by the listener rebuild in getPlains.
     */
    private ArrayList<PlainListItem> plains = new ArrayList<>(); //PlainListItem model object to populate recyclerview
    /**
     * Holds the most recently opened compose dialog; filterPlain and filterReplyPlain set their
     * errors on this instance and dismiss it after publishing.
     */
    private CreatePlainDialog cpDialog; //Dialog that appears with new plain text box
    private ClipRevealFrame crfPlains; //The circular reveal object for when a plain is long pressed.
    private FloatingActionButton fabPlains; //The FAB, which onTap opens the dialog to write a plain
    private Intent i; //Required to be passed to Utils.sharePlain()
    private ArcLayout alPlains;
    private ImageView ivNothingFoundPlains; //Image to be shown when no plains are found
    private View centerItemPlains;
    /**
     * Overwritten by every tap, double tap and long press, so the long-press menu items in onClick
     * act on whichever row was touched last.
     */
    private PlainListItem selectedPlain; //The plain that's being worked on
    private int page; //Page of the view pager
    private Parcelable recyclerViewState; //Saves the state of the recyclerview. Called when adding new items
    private RecyclerItemClickListener itemClickListener; //The rows' touch listener, one at a time
    private View rootView; //Root view of this fragment
    private Query plainsQuery; //The feed's query and its listener, replaced on each load-more
    private ValueEventListener plainsListener;
    /**
     * Number of newest children requested from Firebase. It starts at 100 and each load-more adds
     * 100, giving 100, 200, 300 and so on; it is never lowered, so each load re-reads the whole
     * wider window.
     */
    private int limit = 100;

    /**
     * Puts the page index into the arguments bundle, where onCreate reads it back with a default
     * of 0.
     */
    public static Plains newInstance(int page) {
        Plains fragment = new Plains();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = getArguments().getInt("page", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns this view and the container attaches
        // it itself.
        rootView = inflater.inflate(
                R.layout.recycler_view_plains, container, false);

        // setUp has to run before getPlains, because the listener callback uses the recycler view,
        // the adapter and the empty-state image that setUp looks up.
        FirebaseUtils.setUpFirebase(getActivity());
        setUp();
        getPlains();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Removing the listener here keeps the old query from rebuilding the shared list and
        // touching the views of the destroyed layout.
        super.onDestroyView();
        // onCreateView listens again with the new view
        plainsQuery.removeEventListener(plainsListener);
    }


    private void setUp() {
        // Preferences file named after the package; its "userId" entry is compared against post
        // authors to decide ownership for pushes, chat and delete.
        sp = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        // Root database reference from a string resource; the "plains" and "rooms" children used
        // below are taken from it.
        firebase = new Firebase(getActivity().getString(R.string.firebase_reference));
        ivNothingFoundPlains = (ImageView) rootView.findViewById(R.id.ivNothingFoundPlains);
        ivNothingFoundPlains.setVisibility(View.INVISIBLE);
        plainsLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        plainsRecyclerView = (RecyclerView) rootView.findViewById(R.id.rvPlains);
        plainsRecyclerView.setLayoutManager(plainsLayoutManager);
        plainsRecyclerView.setHasFixedSize(true);
        // The adapter gets the fragment, the shared list and the recycler view; its load-more
        // callback below widens the query.
        plainsAdapter = new PlainsRecyclerViewAdapter(this, plains, plainsRecyclerView);
        plainsAdapter.setOnLoadMoreListener(new PlainsRecyclerViewAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                Toast.makeText(getActivity().getApplicationContext(), "Getting more plains...", Toast.LENGTH_SHORT).show();
                // Widens the window before re-querying. With limit at 100 the next query asks for
                // the newest 200 children, and its first callback replaces the list wholesale.
                limit = limit+100;
                getPlains();
            }
        });
        crfPlains = (ClipRevealFrame) rootView.findViewById(R.id.crfPlains);
        alPlains = (ArcLayout) rootView.findViewById(R.id.alPlains);
        // The centre view of the menu is the delete button, and onClick's ivPlainDelete case
        // handles it.
        centerItemPlains = rootView.findViewById(R.id.ivPlainDelete);
        centerItemPlains.setOnClickListener(this);
        // The five arc children all route to this fragment's onClick, which dispatches by view id,
        // not by child index.
        alPlains.getChildAt(0).setOnClickListener(this); //Chat
        alPlains.getChildAt(1).setOnClickListener(this); //Favourite
        alPlains.getChildAt(2).setOnClickListener(this); //Share
        alPlains.getChildAt(3).setOnClickListener(this); //Replain
        alPlains.getChildAt(4).setOnClickListener(this);

        fabPlains = (FloatingActionButton) rootView.findViewById(R.id.fabPlains);
        fabPlains.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Default FAB behaviour opens a compose dialog; restorePlainsFab installs the same
                // handler again after a long press has replaced it.
                cpDialog = new CreatePlainDialog(getActivity());
                cpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                cpDialog.show();
                cpDialog.ibDone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Trimming turns whitespace-only input into an empty string, so
                        // filterPlain rejects it with the empty_text error.
                        String plain = cpDialog.etPlain.getText().toString().trim();
                        filterPlain(plain);
                    }
                });
            }
        });
    }

    /**
     * Starts, or restarts with the current limit, the live read of the feed. The first call comes
     * from onCreateView, and each later one comes from load-more.
     */
    private void getPlains() {
        // limitToLast returns only the newest `limit` children, in ascending key order. The value
        // listener fires once with the current data and again on every change under "plains", so
        // each change rebuilds the whole list from scratch.
        // The wider query replaces the one before, which would otherwise rebuild the list too.
        if (plainsQuery != null) plainsQuery.removeEventListener(plainsListener);
        plainsQuery = firebase.child("plains").limitToLast(limit);
        // addValueEventListener returns the listener it was given, so it is stored to be removed
        // later by the next getPlains call or by onDestroyView.
        plainsListener = plainsQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                //Getting recyclerview's state before plain is added so the view stays on the last item
                recyclerViewState = plainsRecyclerView.getLayoutManager().onSaveInstanceState();
                //Clearing list before addition to fix issue of double entry
                plains.clear();
                System.out.println("There are " + snapshot.getChildrenCount() + " plains");
                for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                    // A child that cannot be turned into a Plain or a PlainListItem, for example
                    // one whose value comes back null, is skipped with a stack trace. The other
                    // children still load.
                    try {
                        // The snapshot's key is kept apart from the mapped fields and passed into
                        // the list item, so likes, deletes and local favourite and replain records
                        // can address the same node later.
                        Plain plain = postSnapshot.getValue(Plain.class);
                        //Adding plains to PlainListItem list for popultings
                        plains.add(new PlainListItem(getActivity().getApplicationContext(), plain.getUser(), plain.getPlain(), plain.getTag(), plain.getLikes(), plain.isAdmin(), plain.isReplain(), plain.getTimestamp(), postSnapshot.getKey()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs even when no children came back, so an empty result switches on the
                // nothing-found image.
                populatePlains();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // A failed read only logs, so the list and adapter keep whatever they last showed.
                System.out.println("The read failed: " + firebaseError.getMessage());
            }
        });
    }

    /**
     * Binds the freshly rebuilt plains list to the recycler view and, when it has items,
     * re-installs the row touch handling.
     */
    private void populatePlains() {
        if (plains.size() > 0) {
            ivNothingFoundPlains.setVisibility(View.INVISIBLE);
            //Reversing list so latest item is at the bottom of the list
            Collections.reverse(plains);
            plainsAdapter.notifyDataSetChanged();
            // A new animation wrapper is set on every rebuild, and the layout state saved in the
            // listener is restored right after to keep the scroll position.
            plainsRecyclerView.setAdapter(new SlideInBottomAnimationAdapter(plainsAdapter));
            plainsRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
            plainsAdapter.setLoaded();
            // Each reload replaces the listener that the one before added
            plainsRecyclerView.removeOnItemTouchListener(itemClickListener);
            plainsRecyclerView.addOnItemTouchListener(itemClickListener = new RecyclerItemClickListener(getActivity().getApplicationContext(),
                    new RecyclerItemClickListener.OnItemClickListener() {
                                                                @Override
                                                                public void onItemClick(View childView, int position) {
                                                                    //Tapping a plain with @tags shows the plains of the tapped tag
                                                                    selectedPlain = plains.get(position);
                                                                    if (selectedPlain.getPlain().contains("@")) {
                                                                        // The lazy group stops at the first whitespace or at
                                                                        // the end of the text. In "hi @cats @dogs" "@cats "
                                                                        // and "@dogs" match. Each match keeps its "@" and
                                                                        // any trailing whitespace, which is why the tag is
                                                                        // stripped and trimmed before use.
                                                                        Pattern p = Pattern.compile("@(.*?)(?:\\s|$)");
                                                                        // Matches are stored raw, for example "@cats " with
                                                                        // its trailing space, and cleaned only when one is
                                                                        // chosen.
                                                                        final ArrayList<String> matches = new ArrayList<>();
                                                                        Matcher m = p.matcher(selectedPlain.getPlain());
                                                                        while (m.find()) matches.add(m.group());
                                                                        // With more than one tag, the user picks one from a
                                                                        // list. With exactly one, the tag's plains open
                                                                        // directly. With none, the tap does nothing.
                                                                        if (matches.size() > 1) {
                                                                            final TagListDialog clDialog = new TagListDialog(getActivity());
                                                                            clDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                                            // The dialog lists the raw matches, so its row
                                                                            // positions line up with indices into matches.
                                                                            clDialog.extractedTags = matches;
                                                                            clDialog.show();
                                                                            clDialog.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                                                @Override
                                                                                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                                                                                    ViewPlainDialog vpDialog = new ViewPlainDialog(getActivity());
                                                                                    vpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                                                    // The view dialog gets a reference to the "plains"
                                                                                    // node and the tag to show posts for.
                                                                                    vpDialog.firebase = new Firebase(getString(R.string.firebase_reference)).child("plains");
                                                                                    // replaceAll removes every "@" and trim drops the
                                                                                    // trailing whitespace, so "@cats " becomes "cats".
                                                                                    vpDialog.tag = matches.get(position).replaceAll("@", "").trim();
                                                                                    vpDialog.show();
                                                                                    // The tag list is dismissed only after the chosen
                                                                                    // tag's dialog has been shown.
                                                                                    clDialog.dismiss();
                                                                                }
                                                                            });
                                                                        } else if (!matches.isEmpty()) {
                                                                            ViewPlainDialog vpDialog = new ViewPlainDialog(getActivity());
                                                                            vpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                                            vpDialog.firebase = new Firebase(getString(R.string.firebase_reference)).child("plains");
                                                                            vpDialog.tag = matches.get(0).replaceAll("@", "").trim();
                                                                            vpDialog.show();
                                                                        }
                                                                    }
                                                                }

                                                                @Override
                                                                public void onItemLongPress(View childView, int position) {
                                                                    //When a plain is long pressed, available functions are shown. Let's do this!
                                                                    selectedPlain = plains.get(position);
                                                                    // The same longClickMenu call with the same
                                                                    // arguments closes the menu again in the FAB handler
                                                                    // and the onClick cases, so each call toggles it.
                                                                    MenuUtils.longClickMenu(rootView, crfPlains, fabPlains, alPlains);
                                                                    fabPlains.setImageResource(R.mipmap.ic_clear);
                                                                    // While the menu is open the FAB only closes it,
                                                                    // putting back the compose icon and handler first.
                                                                    fabPlains.setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            restorePlainsFab();
                                                                            MenuUtils.longClickMenu(rootView, crfPlains, fabPlains, alPlains);
                                                                        }
                                                                    });
                                                                }

                                                                @Override
                                                                public void onDoubleTap(View childView, int position) {
                                                                    selectedPlain = plains.get(position);
                                                                    // Whether this device has liked the key decides the
                                                                    // direction: a first double tap likes, a second one
                                                                    // unlikes.
                                                                    if (!Utils.hasAlreadyLiked(selectedPlain.getKey())) {
                                                                        // Push payload: data.page 1 travels with the message
                                                                        // and title, and type "like" marks the kind of event
                                                                        // for the receiver.
                                                                        JSONObject json = new JSONObject();
                                                                        JSONObject jsonData = new JSONObject();
                                                                        try {
                                                                            jsonData.put("message", selectedPlain.getPlain());
                                                                            jsonData.put("title", "Someone liked your plain!");
                                                                            jsonData.put("page", 1);
                                                                            json.put("data", jsonData);
                                                                            json.put("is_background", false);
                                                                            json.put("type", "like");

                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                        // No push when the author is the current user. If no
                                                                        // userId is stored the default is null, equals
                                                                        // returns false, and the push is sent.
                                                                        if (!selectedPlain.getUser().equals(sp.getString("userId", null))) {
                                                                            ParseUtils.sendPushNotification(selectedPlain.getUser(), json);
                                                                        }
                                                                        //add 1 to the plain's like
                                                                        FirebaseUtils.addLike(getActivity(), firebase, selectedPlain.getKey(), selectedPlain.getLikes() + 1, true);
                                                                    } else {
                                                                        // Unliking is skipped at 0, so the count written
                                                                        // back is never below zero. For example 3 becomes 2,
                                                                        // while 0 writes nothing.
                                                                        if (selectedPlain.getLikes() >= 1) {
                                                                            //Remove 1 to the plain's like
                                                                            FirebaseUtils.addLike(getActivity(), firebase, selectedPlain.getKey(), selectedPlain.getLikes() - 1, false);
                                                                        }
                                                                    }

                                                                }

                                                            }
            ));
        } else {
            // Empty result: the adapter is still rebound so old rows disappear, and the image is
            // shown instead of the list.
            plainsAdapter.notifyDataSetChanged();
            plainsRecyclerView.setAdapter(new SlideInBottomAnimationAdapter(plainsAdapter));
            ivNothingFoundPlains.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Checks run in order: content check, then non-empty, then under 600 characters, so 599
     * characters publish and 600 do not. On failure the dialog stays open with the matching error.
     */
    private void filterPlain(String plain) {
        if (Utils.plainIsClean(getActivity(), plain)) {
            if (plain.length() > 0) {
                if (plain.length() < 600) {
                    FirebaseUtils.publishPlain(getActivity(), sp, firebase.child("plains"), plain);
                    cpDialog.dismiss();
                } else {
                    cpDialog.tilPlain.setError(getString(R.string.too_long));
                }
            } else {
                cpDialog.tilPlain.setError(getString(R.string.empty_text));
            }
        } else {
            cpDialog.tilPlain.setError(getString(R.string.not_clean));
        }
    }

    /**
     * Same checks and limits as filterPlain. On success it also pushes a "reply" notification to
     * the replied-to author, then publishes the reply as a new entry in the same "plains" node.
     */
    private void filterReplyPlain(String user, String plain) {
        if (Utils.plainIsClean(getActivity(), plain)) {
            if (plain.length() > 0) {
                if (plain.length() < 600) {
                    JSONObject json = new JSONObject();
                    JSONObject jsonData = new JSONObject();
                    try {
                        jsonData.put("message", plain);
                        jsonData.put("title", "New reply!");
                        jsonData.put("page", 1);
                        json.put("data", jsonData);
                        json.put("is_background", false);
                        json.put("type", "reply");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // As with likes, the author's own plain gets no push. A missing stored userId
                    // still sends one.
                    if (!user.equals(sp.getString("userId", null))) {
                        ParseUtils.sendPushNotification(user, json);
                    }
                    FirebaseUtils.publishPlain(getActivity(), sp, firebase.child("plains"), plain);
                    cpDialog.dismiss();
                } else {
                    cpDialog.tilPlain.setError(getString(R.string.too_long));
                }
            } else {
                cpDialog.tilPlain.setError(getString(R.string.empty_text));
            }
        } else {
            cpDialog.tilPlain.setError(getString(R.string.not_clean));
        }
    }

    /**
     * Puts back the compose icon and the compose handler that setUp installed, undoing the
     * close-menu handler set by a long press.
     */
    private void restorePlainsFab() {
        fabPlains.setImageResource(R.mipmap.ic_write);
        fabPlains.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cpDialog = new CreatePlainDialog(getActivity());
                cpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                cpDialog.show();

                cpDialog.ibDone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String plain = cpDialog.etPlain.getText().toString().trim();
                        filterPlain(plain);
                    }
                });
            }

        });
    }

    //On click for the long press menu items
    @Override
    public void onClick(View v) {
        // Most cases close the menu after acting. Favourite and replain leave it open when the
        // action was already done, and delete closes it only from its confirmation buttons.
        switch (v.getId()) {
            case R.id.ivPlainChat:
                chat();
                restorePlainsFab();
                MenuUtils.longClickMenu(rootView, crfPlains, fabPlains, alPlains);
                break;
            case R.id.ivPlainFavourite:
                //Check if it hasn't already been favourited
                if(!Utils.hasAlreadyFavourited(selectedPlain.getKey())){
                    favouritePlain();
                    restorePlainsFab();
                    MenuUtils.longClickMenu(rootView, crfPlains, fabPlains, alPlains);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "You've already favourited this", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ivPlainShare:
                // Shares the plain's text together with the intent field.
                Utils.sharePlain(getActivity(), i, selectedPlain.getPlain());
                restorePlainsFab();
                MenuUtils.longClickMenu(rootView, crfPlains, fabPlains, alPlains);
                break;
            case R.id.ivPlainReplain:
                //Check if it hasn't already been replained
                if(!Utils.hasAlreadyReplained(selectedPlain.getKey())){
                    // Publishes the selected plain's text, tag and likes as a new post, then saves
                    // a local Replain record carrying the original key.
                    FirebaseUtils.replainPlain(getActivity(), sp, firebase, selectedPlain.getPlain(), selectedPlain.getTag(), selectedPlain.getLikes());
                    Replain replain = new Replain(getActivity().getApplicationContext(), selectedPlain.getUser(), selectedPlain.getPlain(), selectedPlain.getTag(), selectedPlain.getLikes(), selectedPlain.isAdmin(), selectedPlain.isReplain(), selectedPlain.getTimestamp(), selectedPlain.getKey());
                    replain.save();
                    Toast.makeText(getActivity().getApplicationContext(), "Replained!", Toast.LENGTH_SHORT).show();
                    restorePlainsFab();
                    MenuUtils.longClickMenu(rootView, crfPlains, fabPlains, alPlains);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "You've already replained this", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ivPlainReply:
                // Opens a compose dialog pre-set to reply to the selected author under the plain's
                // tag.
                replyToPlain(selectedPlain.getUser(), selectedPlain.getTag());
                restorePlainsFab();
                MenuUtils.longClickMenu(rootView, crfPlains, fabPlains, alPlains);
                break;
            case R.id.ivPlainDelete:
                deletePlain();
                break;
        }
    }

    /**
     * Three gates in order: not the user's own plain, no chat already started, and a tag other
     * than "dev". Each failing gate shows its own toast, and only when all pass is a room created.
     */
    private void chat() {
        //Check the plain isn't the user's own and the chat hasn't already been initiated
        if (!Utils.plainBelongsToUser(selectedPlain, sp)) {
            if (!Utils.hasInitiatedChat(selectedPlain)) {
                if (!selectedPlain.getTag().equals("dev")) {
                    //create the chat room
                    JSONObject json = new JSONObject();
                    JSONObject jsonData = new JSONObject();
                    try {
                        jsonData.put("message", "About " + selectedPlain.getTag());
                        jsonData.put("title", "New chat!");
                        jsonData.put("page", 2);
                        json.put("data", jsonData);
                        json.put("is_background", false);
                        json.put("type", "chat");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The chat push (data.page 2) goes to the author before the room is written
                    // under "rooms".
                    ParseUtils.sendPushNotification(selectedPlain.getUser(), json);
                    FirebaseUtils.createChatRoom(getActivity(), sp, firebase.child("rooms"), selectedPlain.getUser(), selectedPlain.getTag());
                    Toast.makeText(getActivity().getApplicationContext(), "Chat created", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "Plain @dev and your plain shall be read :-)", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity().getApplicationContext(), "You've already created this chat", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "This one's yours", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * user is final so the done-button handler can pass it to filterReplyPlain. The hint and tag
     * are set before show so the dialog can display them.
     */
    private void replyToPlain(final String user, String tag) {
        cpDialog = new CreatePlainDialog(getActivity());
        cpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cpDialog.hint = "Reply to";
        cpDialog.tag = tag;
        cpDialog.show();
        cpDialog.ibDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String plain = cpDialog.etPlain.getText().toString().trim();
                filterReplyPlain(user, plain);
            }
        });
    }

    private void deletePlain() {
        // Only the author, matched by the stored userId, may delete. Anyone else gets a toast and
        // the menu stays open.
        if (selectedPlain.getUser().equals(sp.getString("userId", null))) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Delete plain?")
                    .setMessage("You sure? There's no coming back from this")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Removing the node makes the feed's value listener fire again, and
                            // the rebuilt list no longer contains the post.
                            firebase.child("/plains/" + selectedPlain.getKey()).removeValue();
                            Log.e("MenuUtils", "Delete called");
                            Toast.makeText(getActivity().getApplicationContext(), "Plain deleted", Toast.LENGTH_SHORT).show();
                            restorePlainsFab();
                            MenuUtils.longClickMenu(rootView, crfPlains, fabPlains, alPlains);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        // Cancelling still restores the FAB and closes the menu, just as
                        // confirming does.
                        public void onClick(DialogInterface dialog, int which) {
                            restorePlainsFab();
                            MenuUtils.longClickMenu(rootView, crfPlains, fabPlains, alPlains);
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "This isn't yours", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Copies every field of the selected plain, including its key, into a local Favourite record
     * and saves it. onClick checks that key before calling this, so a plain is favourited once.
     */
    private void favouritePlain() {
        //save the new Favourite to db
        Favourite favourite = new Favourite(getActivity().getApplicationContext(), selectedPlain.getUser(), selectedPlain.getPlain(), selectedPlain.getTag(), selectedPlain.getLikes(), selectedPlain.isAdmin(), selectedPlain.isReplain(), selectedPlain.getTimestamp(), selectedPlain.getKey());
        favourite.save();
        Toast.makeText(getActivity().getApplicationContext(), "Favourited", Toast.LENGTH_SHORT).show();
    }
}
