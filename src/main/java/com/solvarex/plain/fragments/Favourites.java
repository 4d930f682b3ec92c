/*
 * Lists the Favourite records stored on the device, in reverse of their load order, and lets the
 * user share, replain or delete one through an arc-shaped menu. onCreateView runs setUp to find
 * views and build the adapter, then getFavourites, which also handles swipe-to-refresh.
 * getFavourites rebuilds the shared list and hands it to populateFavourites, which binds the
 * adapter and touch listener. A long press stores the chosen entity and list item in fields that
 * onClick reads, so a menu action expects a long press first. Deleting reloads the whole list.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.firebase.client.Firebase;
import com.ogaclejapan.arclayout.ArcLayout;
import com.solvarex.plain.R;
import com.solvarex.plain.adapters.PlainsRecyclerViewAdapter;
import com.solvarex.plain.classes.ClipRevealFrame;
import com.solvarex.plain.classes.RecyclerItemClickListener;
import com.solvarex.plain.constructors.PlainListItem;
import com.solvarex.plain.entities.Favourite;
import com.solvarex.plain.entities.Replain;
import com.solvarex.plain.utils.FirebaseUtils;
import com.solvarex.plain.utils.MenuUtils;
import com.solvarex.plain.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.wasabeef.recyclerview.animators.adapters.SlideInBottomAnimationAdapter;

public class Favourites extends Fragment implements View.OnClickListener {

    private int page;
    private View rootView, centerItemFavourites;
    private ArrayList<PlainListItem> favourites = new ArrayList<>();
    private RecyclerView.LayoutManager favouritesLayoutManager;
    private RecyclerView.Adapter favouritesAdapter;
    private RecyclerView favouritesRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SharedPreferences sp;
    private Firebase firebase;
    private ClipRevealFrame crfFavourites;
    private ArcLayout alFavourites;
    private Intent i;
    private Favourite selectedFavouriteEntity;
    private PlainListItem selectedPlain;
    private FloatingActionButton fabFavourites;
    private Parcelable recyclerViewState;
    private RecyclerItemClickListener itemClickListener; //The rows' touch listener, one at a time
    private ImageView ivNothingFoundFavourites;

    /**
     * Keeps the page number in the arguments bundle, which Android hands back when it recreates
     * the fragment.
     */
    public static Favourites newInstance(int page) {

        Favourites fragment = new Favourites();

        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to page 0 when the arguments carry no "page" entry.
        page = getArguments().getInt("page", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.recycler_view_favourites,
                container, false);

        FirebaseUtils.setUpFirebase(getActivity());
        // setUp has to run before getFavourites, since loading uses the recycler view, layout
        // manager and adapter that setUp creates.
        setUp();
        getFavourites();

        return rootView;
    }

    private void setUp(){

        // Preferences file named after the app package, private to the app; passed on to
        // FirebaseUtils when replaining.
        sp = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        firebase = new Firebase(getActivity().getString(R.string.firebase_reference));

        ivNothingFoundFavourites = (ImageView) rootView.findViewById(R.id.ivNothingFoundFavourites);
        // Stays hidden until populateFavourites knows whether the list is empty.
        ivNothingFoundFavourites.setVisibility(View.INVISIBLE);

        favouritesLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        favouritesRecyclerView = (RecyclerView) rootView.findViewById(R.id.rvFavourites);
        favouritesRecyclerView.setLayoutManager(favouritesLayoutManager);
        favouritesRecyclerView.setHasFixedSize(true);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorScheme(R.color.colorAccent);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getFavourites();
            }
        });

        // The adapter wraps the same favourites list object that getFavourites clears and refills,
        // so notifyDataSetChanged is enough to show new rows; it is attached to the view only in
        // populateFavourites.
        favouritesAdapter = new PlainsRecyclerViewAdapter(this, favourites, favouritesRecyclerView);

        crfFavourites = (ClipRevealFrame) rootView.findViewById(R.id.crfFavourites);
        alFavourites = (ArcLayout) rootView.findViewById(R.id.alFavourites);

        // The centre delete view and the arc's first two children all send clicks to onClick,
        // which picks the action by view id.
        centerItemFavourites = rootView.findViewById(R.id.ivFavouriteDelete);
        centerItemFavourites.setOnClickListener(this);
        alFavourites.getChildAt(0).setOnClickListener(this);
        alFavourites.getChildAt(1).setOnClickListener(this);

        fabFavourites = (FloatingActionButton) rootView.findViewById(R.id.fabFavourites);
        // The button stays hidden until a long press opens the menu.
        fabFavourites.setVisibility(View.GONE);
    }

    private void getFavourites() {

        List<Favourite> favouritesList = Favourite.listAll(Favourite.class);
        // Scroll position is saved before rebuilding so populateFavourites can restore it after
        // swapping in a new adapter.
        recyclerViewState = favouritesRecyclerView.getLayoutManager().onSaveInstanceState();

        // Cleared rather than replaced, because the adapter holds this list object.
        favourites.clear();
        for (int i = 0; i < favouritesList.size(); i++) {
            // Each stored Favourite is copied field by field, key included, into a PlainListItem
            // at the same index, so index i in both lists names the same record.
            favourites.add(new PlainListItem(getActivity().getApplicationContext(),
                    favouritesList.get(i).getUser(),
                    favouritesList.get(i).getPlain(),
                    favouritesList.get(i).getTag(),
                    favouritesList.get(i).getLikes(),
                    favouritesList.get(i).isAdmin(),
                    favouritesList.get(i).isReplain(),
                    favouritesList.get(i).getTimestamp(),
                    favouritesList.get(i).getKey()));
        }
        populateFavourites(favourites, favouritesList);
    }

    private void populateFavourites(final ArrayList<PlainListItem> favourites, final List<Favourite> favouritesList) {

        if (favourites.size() > 0) {
            // Both lists are reversed together to keep their indexes aligned: with stored records
            // A, B, C the rows read C, B, A, and a long press at position 0 picks C from both
            // lists.
            Collections.reverse(favourites);
            Collections.reverse(favouritesList);

            favouritesAdapter.notifyDataSetChanged();

            // A fresh animation wrapper is set on every reload, so rows slide in again each time.
            favouritesRecyclerView.setAdapter(new SlideInBottomAnimationAdapter(favouritesAdapter));

            // Restored only after the new adapter is set, so a refresh or delete keeps the
            // previous scroll position.
            favouritesRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);

            // Each reload replaces the listener that the one before added
            favouritesRecyclerView.removeOnItemTouchListener(itemClickListener);
            favouritesRecyclerView.addOnItemTouchListener(itemClickListener = new RecyclerItemClickListener(getActivity().getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View childView, int position) {

                }

                @Override
                public void onItemLongPress(View childView, int position) {

                    fabFavourites.setVisibility(View.VISIBLE);

                    // position is a row index into the reversed lists; the chosen entity and item
                    // are kept for onClick.
                    selectedFavouriteEntity = favouritesList.get(position);
                    selectedPlain = favourites.get(position);

                    // Opens the menu; the same call runs after each action to close it again.
                    MenuUtils.longClickMenu(rootView, crfFavourites, fabFavourites, alFavourites);
                    fabFavourites.setImageResource(R.mipmap.ic_clear);

                    fabFavourites.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fabFavourites.setVisibility(View.GONE);
                            // An action may have closed the menu already: then this only hides the button
                            if (crfFavourites.getVisibility() == View.VISIBLE)
                                MenuUtils.longClickMenu(rootView, crfFavourites, fabFavourites, alFavourites);
                        }
                    });
                }

                @Override
                public void onDoubleTap(View childView, int position) {

                }
            }));
        } else {
            // With no favourites the empty adapter is still attached, so rows from an earlier load
            // disappear.
            favouritesAdapter.notifyDataSetChanged();
            favouritesRecyclerView.setAdapter(new SlideInBottomAnimationAdapter(favouritesAdapter));
            ivNothingFoundFavourites.setVisibility(View.VISIBLE);
        }

        if (favourites.size() > 0) {
            ivNothingFoundFavourites.setVisibility(View.GONE);
        } else {
            ivNothingFoundFavourites.setVisibility(View.VISIBLE);
        }

        // Ends the refresh spinner on both paths, whether the reload came from a swipe or not.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivFavouriteShare:
                // Shares the text of the plain chosen by the last long press.
                Utils.sharePlain(getActivity(), i, selectedPlain.getPlain());
                MenuUtils.longClickMenu(rootView, crfFavourites, fabFavourites, alFavourites);
                break;
            case R.id.ivFavouriteReplain:
                // Replains only if Utils.hasAlreadyReplained reports nothing for this key;
                // otherwise a toast is shown and the menu stays open.
                if (!Utils.hasAlreadyReplained(selectedPlain.getKey())) {
                    FirebaseUtils.replainPlain(getActivity(), sp, firebase, selectedPlain.getPlain(), selectedPlain.getTag(), selectedPlain.getLikes());
                    // A local Replain record is saved with the same fields and key as the selected
                    // plain.
                    Replain replain = new Replain(getActivity().getApplicationContext(), selectedPlain.getUser(), selectedPlain.getPlain(), selectedPlain.getTag(), selectedPlain.getLikes(), selectedPlain.isAdmin(), selectedPlain.isReplain(), selectedPlain.getTimestamp(), selectedPlain.getKey());
                    replain.save();
                    Toast.makeText(getActivity().getApplicationContext(), "Replained!", Toast.LENGTH_SHORT).show();
                    MenuUtils.longClickMenu(rootView, crfFavourites, fabFavourites, alFavourites);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), "You've already replained this", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ivFavouriteDelete:

                // Deletion waits for confirmation; both buttons dismiss the dialog and close the
                // menu.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Delete this fav?")
                        .setMessage("You sure? There's no coming back from this")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The entity is fetched again by its id and deleted, then
                                // getFavourites reloads both lists and re-binds the touch
                                // listener, so positions match the shortened list.
                                Favourite favourite = Favourite.findById(Favourite.class, selectedFavouriteEntity.getId());
                                favourite.delete();
                                getFavourites();
                                Toast.makeText(getActivity().getApplicationContext(), "Favourite deleted", Toast.LENGTH_SHORT).show();
                                MenuUtils.longClickMenu(rootView, crfFavourites, fabFavourites, alFavourites);
                                dialog.dismiss();
                            }

                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                MenuUtils.longClickMenu(rootView, crfFavourites, fabFavourites, alFavourites);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

                break;
        }
    }
}
