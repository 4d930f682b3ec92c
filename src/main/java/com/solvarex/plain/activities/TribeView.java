/*
 * Shows one tribe's plains in a list that a live database listener rebuilds after every change,
 * and lets the user post, reply, like, favourite, replain, share, delete and chat from those rows,
 * and join or leave the tribe. The tribe's key, member count, name and description arrive as
 * intent extras. They build every database path under tribes/<key>/plains and every push payload.
 * onCreate runs getBundle before setUp and getPlains because both read key. A long press stores
 * the row in selectedPlain and opens an arc menu whose buttons route through onClick. Taps on rows
 * with @tags open tag dialogs, and double taps toggle a like.
 */
package com.solvarex.plain.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.ogaclejapan.arclayout.ArcLayout;
import com.solvarex.plain.R;
import com.solvarex.plain.adapters.PlainViewRecyclerViewAdapter;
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

/**
 * Acts as the click listener for the centre item and the arc menu buttons, and tells them apart by
 * view id in onClick.
 */
public class TribeView extends AppCompatActivity implements View.OnClickListener {

    /**
     * App-private preferences, opened in setUp. Its "userId" entry decides ownership for delete
     * and chat and is sent with new posts and memberships.
     */
    private SharedPreferences sp;

    /**
     * Root database reference. Every path below it is built from key, so it must be created after
     * getBundle.
     */
    private Firebase firebase;

    private View rootView;

    private RecyclerView plainsRecyclerView;
    private RecyclerView.LayoutManager plainsLayoutManager;
    private RecyclerView.Adapter plainsAdapter;
    /**
     * One list object shared by the adapter, the listener and every row gesture handler. It is
     * cleared and refilled in place, so positions always index the current, reversed contents.
     */
    private ArrayList<PlainListItem> plains = new ArrayList<>();

    private FloatingActionButton fabPlains;
    private ClipRevealFrame crfPlains;
    private View centerItemPlains;
    private ArcLayout alPlains;
    private ImageView ivNothingFoundPlains;

    /**
     * The most recently opened compose dialog. filterPlain and filterReplyPlain show errors on it
     * and dismiss it, so a new dialog replaces the one they act on.
     */
    private CreatePlainDialog cpDialog;

    /**
     * Reused for the navigation intents and also passed to sharePlain.
     */
    private Intent i;

    private String key;
    /**
     * Local member count. Join increments it and leave decrements it before writing, and it also
     * travels in each push payload. For example, opening with 10 and joining writes 11.
     */
    private int members;
    private String name;
    private String description;

    private Menu menu;
    /**
     * The row last tapped, long-pressed or double-tapped. The arc menu actions, reply and delete
     * all read it, so they act on whatever row was touched last.
     */
    private PlainListItem selectedPlain;

    /**
     * Scroll position captured just before each rebuild, so it can be put back after a new adapter
     * resets the list.
     */
    private Parcelable recyclerViewState;

    private RecyclerItemClickListener itemClickListener; //The rows' touch listener, one at a time
    private Query plainsQuery; //The plains' query and its listener, removed when the screen goes
    private ValueEventListener plainsListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tribe_view);
        FirebaseUtils.setUpFirebase(this);

        getBundle();
        setUpToolbar();
        setUp();
        getPlains();
    }

    private void getBundle() {
        // getExtras() is expected to be non-null here: the launching intent must carry these four
        // extras or this line throws.
        Bundle b = getIntent().getExtras();

        key = b.getString("key");

        // Join and leave keep the member count current as they write it
        members = b.getInt("members");

        // A missing int extra reads as 0, but a missing string reads as null and shows as blank in
        // the toolbar.
        name = b.getString("name");

        description = b.getString("description");
    }

    private void setUpToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView tvToolBarText = (TextView) toolbar.findViewById(R.id.tvToolbarText);
        tvToolBarText.setText(name);

        TextView tvToolBarSubtitle = (TextView) toolbar.findViewById(R.id.tvToolbarSubtitle);
        tvToolBarSubtitle.setText(description);
        // A TextView only runs a marquee while selected, so this lets a long description scroll if
        // the layout asks for marquee.
        tvToolBarSubtitle.setSelected(true);

        // setStatusBarColor exists from API 21. The colour only shows once the window draws system
        // bar backgrounds and the translucent status flag is cleared, hence the two flag calls
        // first.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.colorStatusBar));
        }
    }

    private void setUp() {
        sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        firebase = new Firebase(getString(R.string.firebase_reference));

        rootView = findViewById(R.id.flTribe);

        ivNothingFoundPlains = (ImageView) findViewById(R.id.ivNothingFoundPlains);
        ivNothingFoundPlains.setVisibility(View.INVISIBLE);

        // The recycler gets no adapter here. populatePlains attaches one only when the first
        // snapshot arrives.
        plainsLayoutManager = new LinearLayoutManager(getApplicationContext());
        plainsRecyclerView = (RecyclerView) findViewById(R.id.rvPlains);
        plainsRecyclerView.setLayoutManager(plainsLayoutManager);
        plainsRecyclerView.setHasFixedSize(true);
        PlainViewRecyclerViewAdapter adapter = new PlainViewRecyclerViewAdapter(TribeView.this, plains);
        // Its open buttons and tag links look in this tribe's plains
        adapter.firebase = firebase.child("tribes/" + key + "/plains");
        plainsAdapter = adapter;

        crfPlains = (ClipRevealFrame) findViewById(R.id.crfPlains);
        alPlains = (ArcLayout) findViewById(R.id.alPlains);

        centerItemPlains = findViewById(R.id.ivPlainDelete);
        centerItemPlains.setOnClickListener(this);

        // The first five arc children and the centre item all go to onClick, so the arc layout
        // must hold at least five children or getChildAt returns null and this throws.
        alPlains.getChildAt(0).setOnClickListener(this);
        alPlains.getChildAt(1).setOnClickListener(this);
        alPlains.getChildAt(2).setOnClickListener(this);
        alPlains.getChildAt(3).setOnClickListener(this);
        alPlains.getChildAt(4).setOnClickListener(this);

        fabPlains = (FloatingActionButton) findViewById(R.id.fabPlains);
        fabPlains.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the compose dialog. Its done button trims the text and passes it through
                // filterPlain, which validates it before posting to this tribe.
                cpDialog = new CreatePlainDialog(TribeView.this);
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

    private void getPlains() {
        // A persistent listener, not a one-shot read, until onDestroy removes it. onDataChange runs
        // again on every change under this path, including this screen's own posts, likes and
        // deletes. Only the last 100 children in query order are fetched.
        plainsQuery = firebase.child("tribes/" + key + "/plains").limitToLast(100);
        plainsListener = plainsQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Saved before clearing because populatePlains sets a fresh adapter, which would
                // otherwise jump the list back to the top.
                recyclerViewState = plainsRecyclerView.getLayoutManager().onSaveInstanceState();
                plains.clear();

                System.out.println("There are " + snapshot.getChildrenCount() + " plains");

                // A child that fails to map, or whose fields throw, is skipped with a stack trace
                // instead of aborting the whole rebuild.
                for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                    try {
                        Plain plain = postSnapshot.getValue(Plain.class);
                        // The snapshot key is kept as the item's key. Likes, deletes, favourites
                        // and replains all address the plain by it later.
                        plains.add(new PlainListItem(TribeView.this.getApplicationContext(), plain.getUser(), plain.getPlain(),
                                plain.getTag(), plain.getLikes(), plain.isAdmin(),
                                plain.isReplain(), plain.getTimestamp(), postSnapshot.getKey()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                populatePlains(plains);
            }
            // On a failed or cancelled read only a message is printed, and the list keeps whatever
            // it last showed.
            @Override public void onCancelled(FirebaseError firebaseError) {
                System.out.println("The read failed: " + firebaseError.getMessage());
            }
        });
    }

    /**
     * The parameter is the same list object as the field, so the reverse below also reorders what
     * the adapter and click handlers see.
     */
    private void populatePlains(final ArrayList<PlainListItem> plains) {
        if (plains.size() > 0) {
            ivNothingFoundPlains.setVisibility(View.INVISIBLE);
            // Flips the snapshot order so the last child in query order shows at the top.
            Collections.reverse(plains);
            plainsAdapter.notifyDataSetChanged();
            // A new animation wrapper is set on every change, which is why the scroll state is
            // saved and restored around it.
            plainsRecyclerView.setAdapter(new SlideInBottomAnimationAdapter(plainsAdapter));
            plainsRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);

            // Each reload replaces the listener that the one before added
            plainsRecyclerView.removeOnItemTouchListener(itemClickListener);
            plainsRecyclerView.addOnItemTouchListener(itemClickListener =
                new RecyclerItemClickListener(TribeView.this.getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View childView, final int position) {
                        // position indexes the reversed list, which matches the on-screen order.
                        selectedPlain = plains.get(position);

                        // Only text containing "@" is checked for tags. Plain taps on other rows
                        // do nothing.
                        if (selectedPlain.getPlain().contains("@")) {
                            final ArrayList<String> matches = new ArrayList<>();

                            // Collect @tags that are followed by whitespace or end the text
                            String pattern = "@(.*?)(?:\\s|$)";
                            // For "hi @cats and @dogs" the matches are "@cats " and "@dogs".
                            Pattern p = Pattern.compile(pattern);
                            Matcher m = p.matcher(selectedPlain.getPlain());
                            while (m.find()) {
                                // m.group() keeps the leading "@" and any trailing whitespace.
                                // Text like "@cats@dogs" gives a single match, "@cats@dogs".
                                matches.add(m.group());
                            }

                            // Several tags open a chooser; one tag opens its plain view directly.
                            // With no match the tap has no effect.
                            if (matches.size() > 1) {
                                final TagListDialog clDialog = new TagListDialog(TribeView.this);
                                clDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                clDialog.extractedTags = matches;
                                clDialog.show();

                                clDialog.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                                        final ViewPlainDialog vpDialog = new ViewPlainDialog(TribeView.this);
                                        vpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        // The viewer is pointed at this tribe's plains rather than
                                        // a global list, matching the path the adapter uses.
                                        vpDialog.firebase = new Firebase(TribeView.this.getString(R.string.firebase_reference))
                                                .child("tribes/" + TribeView.this.key + "/plains");
                                        // Strips every "@" and surrounding whitespace, so "@cats "
                                        // becomes "cats" and "@cats@dogs" becomes "catsdogs".
                                        vpDialog.tag = matches.get(position).replaceAll("@", "").trim();
                                        vpDialog.show();

                                        clDialog.dismiss();
                                    }
                                });
                            } else if (!matches.isEmpty()) {
                                ViewPlainDialog vpDialog = new ViewPlainDialog(TribeView.this);
                                vpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                vpDialog.firebase = new Firebase(TribeView.this.getString(R.string.firebase_reference))
                                        .child("tribes/" + TribeView.this.key + "/plains");

                                vpDialog.tag = matches.get(0).replaceAll("@", "").trim();
                                vpDialog.show();
                            }
                        }
                    }

                    @Override
                    public void onItemLongPress(View childView, final int position) {
                        selectedPlain = plains.get(position);

                        // Opens the arc menu for the pressed row. The FAB then becomes a clear
                        // button that restores the write action and calls longClickMenu again.
                        MenuUtils.longClickMenu(rootView, crfPlains, fabPlains, alPlains);

                        fabPlains.setImageResource(R.mipmap.ic_clear);

                        fabPlains.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TribeView.this.restorePlainsFab();
                                MenuUtils.longClickMenu(rootView, crfPlains, fabPlains, alPlains);
                            }
                        });

                        return;
                    }

                    @Override
                    public void onDoubleTap(View childView, int position) {
                        selectedPlain = plains.get(position);

                        // Toggles the like. If the user has not liked it, the count plus one is
                        // written with true; if they have, the count minus one is written with
                        // false. For example, with likes at 5 the writes are 6 and 4. A liked
                        // plain already at 0 is left alone so the count never goes negative.
                        if (!Utils.hasAlreadyLiked(selectedPlain.getKey())) {
                            FirebaseUtils.addLikeInTribe(TribeView.this, firebase, key, selectedPlain.getKey(),
                                    selectedPlain.getLikes() + 1, true);
                        } else if (selectedPlain.getLikes() >= 1) {
                            FirebaseUtils.addLikeInTribe(TribeView.this, firebase, key, selectedPlain.getKey(),
                                    selectedPlain.getLikes() - 1, false);
                        }

                        return;
                    }
                })
            );
        } else {
            // With no plains the empty image is shown and no touch listener is added, and scroll
            // state is not restored.
            plainsAdapter.notifyDataSetChanged();
            plainsRecyclerView.setAdapter(new SlideInBottomAnimationAdapter(plainsAdapter));
            ivNothingFoundPlains.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks run in order: the clean check first, then non-empty, then under 600 characters. So
     * 599 characters post and 600 is rejected. Input is already trimmed, so spaces alone count as
     * empty.
     */
    private void filterPlain(final String plain) {
        if (Utils.plainIsClean(getApplicationContext(), plain)) {
            if (plain.length() > 0) {
                if (plain.length() < 600) {
                    FirebaseUtils.publishPlain(getApplicationContext(), sp, firebase.child("tribes/" + key + "/plains"), plain);

                    // The payload carries the same key, members, name and description extras that
                    // getBundle reads, plus the poster's stored user id.
                    JSONObject json = new JSONObject();
                    JSONObject jsonData = new JSONObject();
                    try {
                        jsonData.put("message", plain);
                        jsonData.put("title", name);
                        jsonData.put("key", key);
                        jsonData.put("members", members);
                        jsonData.put("name", name);
                        jsonData.put("description", description);
                        jsonData.put("user", sp.getString("userId", null));
                        json.put("data", jsonData);
                        json.put("is_background", false);
                        json.put("type", "tribe");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The push is addressed with the tribe key rather than a single user.
                    ParseUtils.sendPushNotification(key, json);

                    // The dialog only closes on success. Every rejection leaves it open with an
                    // error on its input.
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
     * Applies the same checks and limits as filterPlain, but notifies only the replied-to user and
     * not the tribe.
     */
    private void filterReplyPlain(String user, final String plain) {
        if (Utils.plainIsClean(getApplicationContext(), plain)) {
            if (plain.length() > 0) {
                if (plain.length() < 600) {
                    JSONObject json = new JSONObject();
                    JSONObject jsonData = new JSONObject();
                    try {
                        jsonData.put("message", plain);
                        jsonData.put("title", "New reply!");
                        jsonData.put("key", key);
                        jsonData.put("members", members);
                        jsonData.put("name", name);
                        jsonData.put("description", description);
                        json.put("data", jsonData);
                        json.put("is_background", false);
                        json.put("type", "replyTribe");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // No push is sent when replying to one's own plain. user comes from the
                    // selected plain, so it must be non-null here.
                    if (!user.equals(sp.getString("userId", null))) {
                        ParseUtils.sendPushNotification(user, json);
                    }

                    FirebaseUtils.publishPlain(getApplicationContext(), sp, firebase.child("tribes/" + key + "/plains"), plain);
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Kept so refreshMenu can run later from the join and leave dialogs. refreshMenu reads
        // this field, so it needs onPrepareOptionsMenu to have run first.
        this.menu = menu;
        refreshMenu();

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tribe_view_menu, menu);
        return true;
    }

    /**
     * Puts back the write icon and the compose action after the long-press menu swapped the FAB to
     * a clear button.
     */
    private void restorePlainsFab() {
        fabPlains.setImageResource(R.mipmap.ic_write);

        fabPlains.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cpDialog = new CreatePlainDialog(TribeView.this);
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation clears back to MainActivity and finishes, the same as
                // onBackPressed.
                i = new Intent(getApplicationContext(), MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
                break;
            case R.id.mJoinTribe:
                new AlertDialog.Builder(TribeView.this)
                    .setTitle("Join tribe?")
                    .setMessage("Joining means you'll be notified whenever there's any new content in this tribe :-)")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Joining writes the count plus one, together with the stored user id.
                            FirebaseUtils.addMember(getApplicationContext(), firebase, key, ++members, sp.getString("userId", null));

                            refreshMenu();

                            Toast.makeText(getApplicationContext(), "You're now a member of this tribe", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
                break;
            case R.id.mRemoveMembership:
                // Leaving is offered only when the local joined check passes. Otherwise a toast is
                // shown, and both paths continue to the super call.
                if (Utils.hasAlreadyJoined(key)) {
                    deleteTribe();

                    break;
                } else {
                    Toast.makeText(getApplicationContext(), "You're not a member of this tribe", Toast.LENGTH_SHORT).show();
                }
        }

        return super.onOptionsItemSelected(item);
    }

    private void refreshMenu() {
        // Shows exactly one of join and leave, based on the local joined check. findItem may
        // return null if the inflated menu lacks an item, hence the guards.
        if (Utils.hasAlreadyJoined(key)) {
            if (menu.findItem(R.id.mJoinTribe) != null) {
                menu.findItem(R.id.mJoinTribe).setVisible(false);
            }

            if (menu.findItem(R.id.mRemoveMembership) != null) {
                menu.findItem(R.id.mRemoveMembership).setVisible(true);
            }
        } else {
            if (menu.findItem(R.id.mJoinTribe) != null) {
                menu.findItem(R.id.mJoinTribe).setVisible(true);
            }

            if (menu.findItem(R.id.mRemoveMembership) != null) {
                menu.findItem(R.id.mRemoveMembership).setVisible(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Most actions end by restoring the FAB and calling longClickMenu, the same pair the
            // clear button uses. The "already done" branches keep the arc open.
            case R.id.ivPlainChat:
                chat();

                restorePlainsFab();
                MenuUtils.longClickMenu(rootView, crfPlains, fabPlains, alPlains);
                break;
            case R.id.ivPlainFavourite:
                if (!Utils.hasAlreadyFavourited(selectedPlain.getKey())) {
                    favouritePlain();

                    restorePlainsFab();
                    MenuUtils.longClickMenu(rootView, crfPlains, fabPlains, alPlains);
                } else {
                    Toast.makeText(getApplicationContext(), "You've already favourited this", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ivPlainShare:
                // Passes the shared intent field, which may still be unset if no navigation has
                // happened yet.
                Utils.sharePlain(TribeView.this, i, selectedPlain.getPlain());

                restorePlainsFab();
                MenuUtils.longClickMenu(rootView, crfPlains, fabPlains, alPlains);
                break;
            case R.id.ivPlainReplain:
                if (!Utils.hasAlreadyReplained(selectedPlain.getKey())) {
                    // The replain is written to this tribe with the plain's text, tag and like
                    // count. A local Replain record with the original's key is then saved
                    // alongside.
                    FirebaseUtils.replainPlainInTribe(this, sp, firebase, key, selectedPlain.getPlain(),
                            selectedPlain.getTag(), selectedPlain.getLikes());
                    Replain replain = new Replain(getApplicationContext(), selectedPlain.getUser(), selectedPlain.getPlain(),
                            selectedPlain.getTag(), selectedPlain.getLikes(), selectedPlain.isAdmin(),
                            selectedPlain.isReplain(), selectedPlain.getTimestamp(), selectedPlain.getKey());
                    replain.save();
                    Toast.makeText(getApplicationContext(), "Replained!", Toast.LENGTH_SHORT).show();

                    restorePlainsFab();
                    MenuUtils.longClickMenu(rootView, crfPlains, fabPlains, alPlains);
                } else {
                    Toast.makeText(getApplicationContext(), "You've already replained this", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ivPlainReply:
                replyToPlain(selectedPlain.getUser(), selectedPlain.getTag());

                restorePlainsFab();
                MenuUtils.longClickMenu(rootView, crfPlains, fabPlains, alPlains);
                break;
            case R.id.ivPlainDelete:
                // Delete handles closing the arc itself, inside its dialog buttons. For a plain
                // that is not the user's it stays open.
                deletePlain();
                break;
        }
    }

    private void chat() {
        // A chat room is created only for someone else's plain, and only once per plain by the
        // local check.
        if (!Utils.plainBelongsToUser(selectedPlain, sp)) {
            if (!Utils.hasInitiatedChat(selectedPlain)) {
                FirebaseUtils.createChatRoom(this, sp, firebase.child("rooms"),
                        selectedPlain.getUser(), selectedPlain.getTag());
                Toast.makeText(getApplicationContext(), "Chat created", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "You've already created this chat", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "This one's yours", Toast.LENGTH_SHORT).show();
        }
    }

    private void replyToPlain(final String user, String tag) {
        cpDialog = new CreatePlainDialog(TribeView.this);
        cpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The reply dialog is seeded with the selected plain's tag. The user is captured now, so
        // the reply still targets this author even if selectedPlain changes.
        cpDialog.tag = selectedPlain.getTag();
        cpDialog.show();

        cpDialog.ibDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String plain = cpDialog.etPlain.getText().toString().trim();
                filterReplyPlain(user, plain);
            }
        });
    }

    private void deletePlain() {
        // Only the plain's own author, matched by stored user id, may delete it.
        if (selectedPlain.getUser().equals(sp.getString("userId", null))) {
            new AlertDialog.Builder(TribeView.this)
                    .setTitle("Delete plain?")
                    .setMessage("You sure? There's no coming back from this")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removing the node fires the persistent listener, which rebuilds the
                            // list without this plain.
                            firebase.child("tribes/" + key + "/plains/" + selectedPlain.getKey()).removeValue();
                            Log.e("MenuUtils", "Delete called");

                            Toast.makeText(getApplicationContext(), "Plain deleted", Toast.LENGTH_SHORT).show();

                            restorePlainsFab();
                            MenuUtils.longClickMenu(rootView, crfPlains, fabPlains, alPlains);

                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling still closes the arc menu and restores the write button.
                            restorePlainsFab();
                            MenuUtils.longClickMenu(rootView, crfPlains, fabPlains, alPlains);

                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            Toast.makeText(getApplicationContext(), "This isn't yours", Toast.LENGTH_SHORT).show();
        }
    }

    private void favouritePlain() {
        // Saved only as a local record, with no database write, so other users' counts are
        // unaffected.
        Favourite favourite = new Favourite(getApplicationContext(), selectedPlain.getUser(), selectedPlain.getPlain(),
                selectedPlain.getTag(), selectedPlain.getLikes(), selectedPlain.isAdmin(), selectedPlain.isReplain(),
                selectedPlain.getTimestamp(), selectedPlain.getKey());
        favourite.save();
        Toast.makeText(getApplicationContext(), "Favourited", Toast.LENGTH_SHORT).show();
    }

    /**
     * Confirms, then writes the count minus one and refreshes the menu.
     */
    private void deleteTribe() {
        new AlertDialog.Builder(TribeView.this)
                .setTitle("Remove your membership?")
                .setMessage("Sad to see you go, you sure? You'll stop getting notifications for this tribe")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // --members changes the local count before the write, so leaving after
                        // joining in the same session nets to the original value.
                        FirebaseUtils.removeMember(getApplicationContext(), firebase, key, --members);
                        refreshMenu();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the persistent listener so onDataChange stops touching this activity's views
        // once it is destroyed.
        plainsQuery.removeEventListener(plainsListener);
    }

    @Override
    public void onBackPressed() {
        // Back always relaunches MainActivity with CLEAR_TOP and NEW_TASK instead of popping to
        // whatever screen opened this one.
        i = new Intent(getApplicationContext(), MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
}
