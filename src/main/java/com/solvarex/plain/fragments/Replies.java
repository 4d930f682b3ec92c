/*
 * Displays the plains from the last 100 children of the "plains" database node that mention one of
 * the user's locally stored tags as "@tag" and are not replains. onCreateView inflates the layout,
 * setUp binds the views and preferences, and getReplies attaches a value listener. On every data
 * change that listener rebuilds the filtered list and hands it to populateReplies, which
 * re-attaches the adapter and replaces the row gesture listener. A tap on a row opens a dialog for
 * a mentioned tag, a double tap toggles a like, and a long press opens an arc menu whose buttons
 * are handled in onClick. Row gestures set selectedPlain, and the menu actions read it later;
 * replyToPlain sets cpDialog for the filter methods. The listener is removed in onDestroyView.
 */
package com.solvarex.plain.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.solvarex.plain.entities.Tag;
import com.solvarex.plain.models.Plain;
import com.solvarex.plain.utils.FirebaseUtils;
import com.solvarex.plain.utils.MenuUtils;
import com.solvarex.plain.utils.ParseUtils;
import com.solvarex.plain.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wasabeef.recyclerview.animators.adapters.SlideInBottomAnimationAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the arc menu's child buttons; onClick tells them apart by view
 * id.
 */
public class Replies extends Fragment implements View.OnClickListener {
    private int page;
    private Firebase firebase;
    private CreatePlainDialog cpDialog;
    private SharedPreferences sp;
    private Intent i;
    /**
     * The list the adapter displays; it is cleared and refilled in place on each reload, so the
     * adapter keeps the same reference.
     */
    private ArrayList<PlainListItem> replies = new ArrayList<>();

    private FloatingActionButton fabReplies;
    /**
     * Set by every row gesture (tap, long press, double tap) and read by the menu actions and
     * replyToPlain; it is null until the first gesture.
     */
    private PlainListItem selectedPlain;

    private View rootView;
    private RecyclerView repliesRecyclerView;
    private RecyclerView.LayoutManager repliesLayoutManager;
    private RecyclerView.Adapter repliesAdapter;
    /**
     * Layout manager state saved just before each reload and restored after the adapter is re-set,
     * so the scroll position survives data changes.
     */
    private Parcelable recyclerViewState;
    private RecyclerItemClickListener itemClickListener; //The rows' touch listener, one at a time
    private Query repliesQuery; //The query of plains and its listener, while the view lasts
    private ValueEventListener repliesListener;

    private ClipRevealFrame crfReplies;
    private ArcLayout alReplies;
    private ImageView ivNothingFoundReplies;

    /**
     * Stores the page number in the fragment arguments so that it survives recreation of the
     * fragment.
     */
    public static Replies newInstance(int page) {
        Replies fragment = new Replies();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to 0 when the arguments carry no "page" entry.
        page = getArguments().getInt("page", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.recycler_view_replies, container, false);

        // Runs before setUp, which creates the Firebase reference used by getReplies.
        FirebaseUtils.setUpFirebase(getActivity());

        // setUp must come first because the listener in getReplies uses firebase and
        // repliesRecyclerView, which setUp assigns.
        setUp();
        getReplies();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView listens again with the new view
        repliesQuery.removeEventListener(repliesListener);
    }

    private void setUp() {
        // Preferences file named after the app package; the like and reply code reads the "userId"
        // entry from it.
        sp = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        firebase = new Firebase(getActivity().getString(R.string.firebase_reference));

        ivNothingFoundReplies = (ImageView) rootView.findViewById(R.id.ivNothingFoundReplies);
        // Stays hidden until a load produces no matching plains.
        ivNothingFoundReplies.setVisibility(View.INVISIBLE);

        repliesLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        repliesRecyclerView = (RecyclerView) rootView.findViewById(R.id.rvReplies);
        repliesRecyclerView.setLayoutManager(repliesLayoutManager);
        repliesRecyclerView.setHasFixedSize(true);
        // The adapter is built over the replies field but is not attached here; populateReplies
        // sets it, wrapped in an animation adapter, on each load.
        repliesAdapter = new PlainsRecyclerViewAdapter(this, replies, repliesRecyclerView);

        crfReplies = (ClipRevealFrame) rootView.findViewById(R.id.crfReplies);

        alReplies = (ArcLayout) rootView.findViewById(R.id.alReplies);
        // Each of the first five arc children routes its clicks to onClick.
        alReplies.getChildAt(0).setOnClickListener(this);
        alReplies.getChildAt(1).setOnClickListener(this);
        alReplies.getChildAt(2).setOnClickListener(this);
        alReplies.getChildAt(3).setOnClickListener(this);
        alReplies.getChildAt(4).setOnClickListener(this);

        fabReplies = (FloatingActionButton) rootView.findViewById(R.id.fabReplies);
        // Hidden until a long press opens the menu.
        fabReplies.setVisibility(View.GONE);
    }

    private void getReplies() {
        // Final so the listener can reuse it; it is cleared at the start of every change before
        // unfiltered items are added again.
        final ArrayList<PlainListItem> replyPlains = new ArrayList<>();

        // Asks only for the last 100 children of "plains", so older plains never reach the filter
        // below.
        repliesQuery = firebase.child("plains").limitToLast(100);
        repliesListener = repliesQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Saved before the lists are cleared, while the old rows are still laid out.
                recyclerViewState = repliesRecyclerView.getLayoutManager().onSaveInstanceState();
                replyPlains.clear();
                replies.clear();
                // Reads the stored Tag records again on every change, so tag edits take effect at
                // the next data change.
                List<Tag> tagsList = Tag.listAll(Tag.class);
                ArrayList<String> tags = new ArrayList<>();

                for (int i = 0; i < tagsList.size(); i++) {
                    tags.add(tagsList.get(i).getTag());
                }

                for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                    // A child that fails to map or build is logged and skipped, so the other
                    // children still load.
                    try {
                        Plain plain = postSnapshot.getValue(Plain.class);
                        replyPlains.add(new PlainListItem(getActivity().getApplicationContext(), plain.getUser(),
                                plain.getPlain(), plain.getTag(), plain.getLikes(), plain.isAdmin(), plain.isReplain(),
                                plain.getTimestamp(),
                                postSnapshot.getKey()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Keep plains that mention one of the user's tags and are not replains, each once
                HashSet<String> kept = new HashSet<>();
                // The tag loop is the outer loop, so matches are grouped by tag order and keep
                // snapshot order within each tag. For tags [a, b] and snapshot order P1 "@b", P2
                // "@a", replies becomes [P2, P1]. The check is a substring test, so tag "cat" also
                // matches "@cats". With no stored tags, nothing is kept and the empty-state image
                // appears.
                for (int i = 0; i < tags.size(); i++) {
                    for (int j = 0; j < replyPlains.size(); j++) {
                        if (replyPlains.get(j).getPlain().contains("@" + tags.get(i))
                                && !replyPlains.get(j).isReplain() && kept.add(replyPlains.get(j).getKey())) {
                            // Copies the item field by field into the displayed list.
                            replies.add(new PlainListItem(getActivity().getApplicationContext(), replyPlains.get(j).getUser(),
                                    replyPlains.get(j).getPlain(), replyPlains.get(j).getTag(),
                                    replyPlains.get(j).getLikes(),
                                    replyPlains.get(j).isAdmin(), replyPlains.get(j).isReplain(),
                                    replyPlains.get(j).getTimestamp(),
                                    replyPlains.get(j).getKey()));
                        }
                    }
                }

                // Passes the replies field, so populateReplies and its row listeners work on the
                // same list object the adapter holds.
                populateReplies(replies);
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // A failed read is only printed; the list keeps whatever it last showed.
                System.out.println("The read failed: " + firebaseError.getMessage());
            }
        });
    }

    private void populateReplies(final ArrayList<PlainListItem> replies) {
        // The else branch at the end handles an empty result by clearing the rows and showing the
        // empty-state image.
        if (replies.size() > 0) {
            ivNothingFoundReplies.setVisibility(View.INVISIBLE);

            // Reverses in place, so the adapter's list changes too. With one tag and snapshot
            // order [old, new], the rows show [new, old].
            Collections.reverse(replies);
            repliesAdapter.notifyDataSetChanged();
            // A fresh animation wrapper is set on each reload so the rows animate in again;
            // resetting the adapter loses the scroll position, which the next line restores.
            repliesRecyclerView.setAdapter(new SlideInBottomAnimationAdapter(repliesAdapter));
            repliesRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
            // Each reload replaces the listener that the one before added
            repliesRecyclerView.removeOnItemTouchListener(itemClickListener);
            // The new listener reads positions from the reversed list passed in, which is the same
            // object as the replies field.
            repliesRecyclerView.addOnItemTouchListener(itemClickListener = new RecyclerItemClickListener(getActivity().getApplicationContext(),
                    new RecyclerItemClickListener.OnItemClickListener() {
                        @Override
                        public void onItemClick(View childView, int position) {
                            // The position indexes the reversed list, so it matches the row that
                            // was tapped.
                            selectedPlain = replies.get(position);

                            // Cheap check before running the regex.
                            if (selectedPlain.getPlain().contains("@")) {
                                final ArrayList<String> matches = new ArrayList<>();
                                // Lazily matches from "@" up to the first whitespace character or
                                // the end of the text. For "hi @cats and @dogs", the matches are
                                // "@cats " and "@dogs".
                                Pattern pattern = Pattern.compile("@(.*?)(?:\\s|$)");
                                Matcher matcher = pattern.matcher(selectedPlain.getPlain());

                                while (matcher.find()) {
                                    // group() returns the whole match, including the "@" and any
                                    // trailing whitespace; both are stripped before use.
                                    matches.add(matcher.group());
                                }

                                // With several mentions, the user first picks one from a list;
                                // with exactly one, its tag dialog opens directly.
                                if (matches.size() > 1) {
                                    final TagListDialog clDialog = new TagListDialog(getActivity());
                                    clDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                    clDialog.extractedTags = matches;
                                    clDialog.show();
                                    clDialog.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                                            final ViewPlainDialog vpDialog = new ViewPlainDialog(getActivity());
                                            vpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                            vpDialog.firebase = new Firebase(getString(R.string.firebase_reference)).child("plains");
                                            // Removes every "@" and trims the end, so "@cats "
                                            // becomes "cats".
                                            vpDialog.tag = matches.get(position).replaceAll("@", "").trim();
                                            vpDialog.show();
                                            // Closes the picker once a tag dialog is open.
                                            clDialog.dismiss();
                                        }
                                    });
                                } else if (!matches.isEmpty()) {
                                    final ViewPlainDialog vpDialog = new ViewPlainDialog(getActivity());
                                    vpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                    vpDialog.firebase = new Firebase(getString(R.string.firebase_reference)).child("plains");
                                    vpDialog.tag = matches.get(0).replaceAll("@", "").trim();
                                    vpDialog.show();
                                }
                            }
                        }

                        @Override
                        public void onItemLongPress(View childView, int position) {
                            // Shows the button as a clear control for the menu that the next call
                            // opens.
                            fabReplies.setVisibility(View.VISIBLE);
                            selectedPlain = replies.get(position);
                            MenuUtils.longClickMenu(rootView, crfReplies, fabReplies, alReplies);
                            fabReplies.setImageResource(R.mipmap.ic_clear);
                            // Replaces the button's listener on every long press, so only one
                            // close handler is active.
                            fabReplies.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    fabReplies.setVisibility(View.GONE);
                                    // An action may have closed the menu already: then this only hides the button
                                    if (crfReplies.getVisibility() == View.VISIBLE)
                                        MenuUtils.longClickMenu(rootView, crfReplies, fabReplies, alReplies);
                                }
                            });
                        }

                        @Override
                        public void onDoubleTap(View childView, int position) {
                            selectedPlain = replies.get(position);
                            // Double tap toggles the like. The new count comes from the loaded
                            // count: with 4 likes, liking sends 5 and unliking sends 3. Only a new
                            // like notifies the author.
                            if (!Utils.hasAlreadyLiked(selectedPlain.getKey())) {
                                JSONObject json = new JSONObject();
                                JSONObject jsonData = new JSONObject();
                                // A JSON error is only logged, and the notification payload may
                                // then be incomplete.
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

                                // With no stored userId, getString returns null, equals(null) is
                                // false, and the notification is sent.
                                if (!selectedPlain.getUser().equals(sp.getString("userId", null))) {
                                    ParseUtils.sendPushNotification(selectedPlain.getUser(), json);
                                }
                                FirebaseUtils.addLike(getActivity(), firebase, selectedPlain.getKey(),
                                        selectedPlain.getLikes() + 1, true);
                            } else {
                                FirebaseUtils.addLike(getActivity(), firebase, selectedPlain.getKey(),
                                        selectedPlain.getLikes() - 1, false);
                            }
                        }
                    }));
        } else {
            repliesAdapter.notifyDataSetChanged();
            repliesRecyclerView.setAdapter(new SlideInBottomAnimationAdapter(repliesAdapter));
            ivNothingFoundReplies.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks in this order: clean text, then non-empty, then under 600 characters (599 passes, 600
     * fails). Each failure sets an error on the dialog's text field and leaves the dialog open.
     * cpDialog must already exist.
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
     * Applies the same checks as filterPlain. If they pass, it notifies the replied-to user
     * (unless that user is the current one) before publishing, then closes the dialog.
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

                    // As in the double-tap handler, a missing stored userId means the notification
                    // is sent.
                    if (!user.equals(sp.getString("userId", null))) {
                        ParseUtils.sendPushNotification(user, json);
                    }
                    // The reply goes into the same "plains" node as any other plain.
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

    @Override
    public void onClick(View v) {
        // Every case reads selectedPlain, which a long press sets before the menu becomes visible.
        switch (v.getId()) {
            case R.id.ivReplyChat:
                chat();
                // Closes the menu after the chat action whatever its outcome.
                MenuUtils.longClickMenu(rootView, crfReplies, fabReplies, alReplies);
                break;

            case R.id.ivReplyFavourite:
                // On a duplicate, only a toast is shown and the menu stays open; it closes only
                // after a successful favourite.
                if (!Utils.hasAlreadyFavourited(selectedPlain.getKey())) {
                    favouritePlain();
                    MenuUtils.longClickMenu(rootView, crfReplies, fabReplies, alReplies);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "You've already favourited this", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.ivReplyShare:
                Utils.sharePlain(getActivity(), i, selectedPlain.getPlain());
                MenuUtils.longClickMenu(rootView, crfReplies, fabReplies, alReplies);
                break;

            case R.id.ivReplyReplain:
                if (!Utils.hasAlreadyReplained(selectedPlain.getKey())) {
                    // Writes the replain remotely and then saves a local Replain copy of the
                    // original plain with all its fields.
                    FirebaseUtils.replainPlain(getActivity(), sp, firebase, selectedPlain.getPlain(),
                            selectedPlain.getTag(), selectedPlain.getLikes());

                    Replain replain = new Replain(getActivity().getApplicationContext(), selectedPlain.getUser(),
                            selectedPlain.getPlain(), selectedPlain.getTag(), selectedPlain.getLikes(), selectedPlain.isAdmin(),
                            selectedPlain.isReplain(), selectedPlain.getTimestamp(), selectedPlain.getKey());
                    replain.save();

                    Toast.makeText(getActivity().getApplicationContext(), "Replained!", Toast.LENGTH_SHORT).show();
                    MenuUtils.longClickMenu(rootView, crfReplies, fabReplies, alReplies);
                } else {
                    // As with favourites, a repeat replain leaves the menu open.
                    Toast.makeText(getActivity().getApplicationContext(), "You've already replained this", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.ivReplyReply:
                // Opens the reply dialog and closes the menu at once, while the dialog stays on
                // screen.
                replyToPlain(selectedPlain.getUser());
                MenuUtils.longClickMenu(rootView, crfReplies, fabReplies, alReplies);
                break;

            default:
                break;
        }
    }


    /**
     * Has three outcomes: the plain is the user's own, a chat for it was already started, or a new
     * room is created under "rooms" with the author and tag.
     */
    private void chat() {
        if (!Utils.plainBelongsToUser(selectedPlain, sp)) {
            if (!Utils.hasInitiatedChat(selectedPlain)) {
                FirebaseUtils.createChatRoom(getActivity(), sp, firebase.child("rooms"),
                        selectedPlain.getUser(), selectedPlain.getTag());
                Toast.makeText(getActivity().getApplicationContext(), "Chat created", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity().getApplicationContext(), "You've already created this chat", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "This one's yours", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The author id is captured for the done handler; the dialog's tag is taken from selectedPlain
     * when the dialog opens.
     */
    private void replyToPlain(final String user) {
        cpDialog = new CreatePlainDialog(getActivity());
        cpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        cpDialog.hint = "Reply to";
        cpDialog.tag = selectedPlain.getTag();
        cpDialog.show();

        // Each press of done runs the checks again, so the dialog stays open until the text
        // passes.
        cpDialog.ibDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty and fail the empty check.
                String plain = cpDialog.etPlain.getText().toString().trim();
                filterReplyPlain(user, plain);
            }
        });
    }

    /**
     * Saves a local copy with every field of the selected plain; the duplicate check is done by
     * the caller in onClick.
     */
    private void favouritePlain() {
        Favourite favourite = new Favourite(getActivity().getApplicationContext(), selectedPlain.getUser(),
                selectedPlain.getPlain(), selectedPlain.getTag(), selectedPlain.getLikes(), selectedPlain.isAdmin(),
                selectedPlain.isReplain(), selectedPlain.getTimestamp(), selectedPlain.getKey());
        favourite.save();

        Toast.makeText(getActivity().getApplicationContext(), "Favourited", Toast.LENGTH_SHORT).show();
    }
}
