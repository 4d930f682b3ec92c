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
import com.solvarex.plain.activities.TribeView;
import com.solvarex.plain.adapters.TribesRecyclerViewAdapter;
import com.solvarex.plain.classes.ClipRevealFrame;
import com.solvarex.plain.classes.RecyclerItemClickListener;
import com.solvarex.plain.constructors.TribeListItem;
import com.solvarex.plain.dialogs.CreateTribeDialog;
import com.solvarex.plain.models.Tribe;
import com.solvarex.plain.utils.FirebaseUtils;
import com.solvarex.plain.utils.MenuUtils;
import com.solvarex.plain.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

import jp.wasabeef.recyclerview.animators.adapters.SlideInBottomAnimationAdapter;

/**
 * Fragment that lists up to 100 tribes from the "tribes" node, newest first. Long-pressing a tribe
 * opens an arc menu to join it or leave it.
 */
public class Tribes extends Fragment implements View.OnClickListener {

	private View rootView;
	private RecyclerView tribesRecyclerView;
	private RecyclerView.LayoutManager tribesLayoutManager;
	private RecyclerView.Adapter tribesAdapter;
	private ClipRevealFrame crfTribes;
	private ArcLayout alTribes;
	private int page;
	private View centerItemTribes;
	private FloatingActionButton fabTribes;
	private Parcelable recyclerViewState;
	private RecyclerItemClickListener itemClickListener; //The rows' touch listener, one at a time
	private ArrayList<TribeListItem> tribes = new ArrayList<>();
	private Intent i;
	private TribeListItem selectedTribe;
	private ImageView ivNothingFoundTribes;
	private SharedPreferences sp;
	private Firebase firebase;
	private CreateTribeDialog ctDialog;
	private View.OnClickListener createTribe; //The fab's create action, with its checks
	private Query tribesQuery; //The query of tribes and its listener, while the view lasts
	private ValueEventListener tribesListener;

	public static Tribes newInstance(int page) {
		Tribes fragment = new Tribes();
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

		rootView = inflater.inflate(R.layout.recycler_view_tribes, container, false);

		FirebaseUtils.setUpFirebase(getActivity());

		// Set up the feed
		setUp();

		// Get the tribe entries
		getTribes();

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onCreateView listens again with the new view
		tribesQuery.removeEventListener(tribesListener);
	}

	private void setUp() {

		// Shared preferences
		sp = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);

		// Firebase
		firebase = new Firebase(getActivity().getString(R.string.firebase_reference));

		// Image view for blank tribes
		ivNothingFoundTribes = (ImageView) rootView.findViewById(R.id.ivNothingFoundTribes);

		ivNothingFoundTribes.setVisibility(View.INVISIBLE);

		// Set up the RecyclerView
		tribesLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
		tribesRecyclerView = (RecyclerView) rootView.findViewById(R.id.rvTribes);

		tribesRecyclerView.setLayoutManager(tribesLayoutManager);
		tribesRecyclerView.setHasFixedSize(true);
		// The adapter is given the same tribes list that onDataChange clears and refills, so
		// changes to that list show after a notify. It is attached in populateTribes, not here.
		tribesAdapter = new TribesRecyclerViewAdapter(Tribes.this, tribes);

		// Set up ClipRevealFrame
		crfTribes = (ClipRevealFrame) rootView.findViewById(R.id.crfTribes);

		// Get the arc layout
		alTribes = (ArcLayout) rootView.findViewById(R.id.alTribes);

		// Find the trash can
		centerItemTribes = rootView.findViewById(R.id.ivTribeDelete);
		centerItemTribes.setOnClickListener(this);

		// Set on click listener for the join button within the arc layout
		alTribes.getChildAt(0).setOnClickListener(this);

		// Get the fab for the Tribes section
		fabTribes = (FloatingActionButton) rootView.findViewById(R.id.fabTribes);

		// Fab is clicked, create a new tribe
		fabTribes.setOnClickListener(createTribe = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ctDialog = new CreateTribeDialog(getActivity());

				ctDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

				ctDialog.show();

				ctDialog.ibDone.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {

						String name = ctDialog.etName.getText().toString().trim();
						String description = ctDialog.etDescription.getText().toString().trim();

						// Old errors are cleared first, so a field that is now valid does not keep
						// its previous message.
						ctDialog.tilName.setError(null);
						ctDialog.tilDescription.setError(null);

						// Trimmed lengths must be 1 to 19 for the name and 1 to 119 for the
						// description. A 20-character name is rejected.
						if (name.length() >= 20) {
							ctDialog.tilName.setError("Whoa! Just whoa. Try less than 20 characters");
							return;
						}

						if (description.length() >= 120) {
							ctDialog.tilDescription.setError("That's kinda too long. Try less than 120 characters");
							return;
						}

						// Both empty fields are flagged in one pass instead of stopping at the
						// first.
						if (name.length() > 0 && description.length() > 0) {

							FirebaseUtils.createTribe(getActivity(), sp, firebase, name, description);
							ctDialog.dismiss();
						} else {
							if (name.length() == 0) {
								ctDialog.tilName.setError("Hi, this is sorta important");
							}

							if (description.length() == 0) {
								ctDialog.tilDescription.setError("Would be nice to add something here");
							}
						}
					}
				});
			}
		});

	}

	// Method for populating the tribe entries
	private void getTribes() {

		// Populate feed
		tribesQuery = firebase.child("tribes").limitToLast(100);
		tribesListener = tribesQuery.addValueEventListener(new ValueEventListener() {

			// addValueEventListener stays registered until onDestroyView, so this runs on the first
			// load and again on every change under tribes. Each time, the list is rebuilt from
			// scratch.
			@Override
			public void onDataChange(DataSnapshot snapshot) {

				// The scroll position is saved before the list is cleared. setAdapter in
				// populateTribes would otherwise reset it to the top.
				recyclerViewState = tribesRecyclerView.getLayoutManager().onSaveInstanceState();
				tribes.clear();

				System.out.println("There are " + snapshot.getChildrenCount() + " tribes");

				// Loop through data entries
				for (DataSnapshot postSnapshot : snapshot.getChildren()) {

					// Create a new Tribe object using the retrieved data
					Tribe tribe = postSnapshot.getValue(Tribe.class);

					// Populate a list with a tribe item
					tribes.add(new TribeListItem(tribe.getName(), tribe.getDescription(), tribe.getMembers(), tribe.getCount(), tribe.getTimestamp(), postSnapshot.getKey()));
				}

				populateTribes(tribes);

			}

			@Override
			public void onCancelled(FirebaseError firebaseError) {
				System.out.println("The read failed: " + firebaseError.getMessage());
			}
		});
	}

	// Populate the feed method
	private void populateTribes(ArrayList<TribeListItem> tribes) {

		if (tribes.size() > 0) {

			ivNothingFoundTribes.setVisibility(View.INVISIBLE);

			// limitToLast returns the last 100 children in ascending order. Reversing in place
			// puts the newest at index 0, and click positions index into this reversed list.
			Collections.reverse(tribes);

			// Notify the adapter (initially causes the entire list to change)
			tribesAdapter.notifyDataSetChanged();

			// Sets the animation for each RecyclerView item
			tribesRecyclerView.setAdapter(new SlideInBottomAnimationAdapter(tribesAdapter));

			// Restore the RecyclerView state (i.e. saved scroll position)
			tribesRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);

			if (tribesRecyclerView != null) {

				try {
					// The handlers read tribes by position when they run, so they always see the
					// current list contents.
					// Each reload replaces the listener that the one before added
					tribesRecyclerView.removeOnItemTouchListener(itemClickListener);
					tribesRecyclerView.addOnItemTouchListener(itemClickListener = new RecyclerItemClickListener(getActivity().getApplicationContext(), new RecyclerItemClickListener.OnItemClickListener() {

						@Override
						public void onItemClick(View view, int position) {

							i = new Intent(getActivity().getApplicationContext(), TribeView.class);

							Bundle b = new Bundle();
							// TribeView receives the keys "key", "members", "name" and
							// "description".
							b.putString("key", tribes.get(position).getKey());
							b.putInt("members", tribes.get(position).getMembers());
							b.putString("name", tribes.get(position).getName());
							b.putString("description", tribes.get(position).getDescription());

							i.putExtras(b);

							startActivity(i);
						}

						@Override
						public void onItemLongPress(View view, int position) {

							// Kept for the join and delete buttons in the arc menu, which act on
							// this tribe.
							Tribes.this.selectedTribe = tribes.get(position);

							// Add clear tribes fab to screen
							fabTribes.setVisibility(View.VISIBLE);

							MenuUtils.longClickMenu(rootView, crfTribes, fabTribes, alTribes);

							fabTribes.setImageResource(R.mipmap.ic_clear);
							// While the menu is open, the fab becomes a close button. Clicking it
							// puts back the add action, then calls longClickMenu again.
							fabTribes.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {

									// Restore tribes fab
									restoreTribesFab();

									MenuUtils.longClickMenu(rootView, crfTribes, fabTribes, alTribes);
								}
							});
						}

						@Override
						public void onDoubleTap(View view, int position) {
							return;
						}
					}));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			// The adapter is reset even when the list is empty, so rows from an earlier snapshot
			// disappear before the placeholder image is shown.
			tribesAdapter.notifyDataSetChanged();
			tribesRecyclerView.setAdapter(new SlideInBottomAnimationAdapter(tribesAdapter));
			ivNothingFoundTribes.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Puts back the add icon and the create-tribe action after a long press has replaced them.
	 */
	private void restoreTribesFab() {
		fabTribes.setImageResource(R.mipmap.ic_add);
		// The same checked create action that setUp gave the fab
		fabTribes.setOnClickListener(createTribe);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.ivTribeJoin:

				// Check if the user is already a member
				if (Utils.hasAlreadyJoined(selectedTribe.getKey())) {
					Toast.makeText(getActivity().getApplicationContext(), "You're already a member :-)", Toast.LENGTH_SHORT).show();
					break;
				}

				new AlertDialog.Builder(getActivity())

						.setTitle("Join tribe?")
						.setMessage("Joining means you'll be notified whenever there's any new content in this tribe :-)")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								// Handle join to tribe:
								FirebaseUtils.addMember(getActivity().getApplicationContext(), firebase, selectedTribe.getKey(), selectedTribe.getMembers() + 1, sp.getString("userId", null));
								Toast.makeText(getActivity().getApplicationContext(), "You're now a member of this tribe", Toast.LENGTH_SHORT).show();

								restoreTribesFab();
								MenuUtils.longClickMenu(rootView, crfTribes, fabTribes, alTribes);

								dialog.dismiss();
							}
						})

						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})

						.setIcon(android.R.drawable.ic_dialog_alert).show();

				break;
			case R.id.ivTribeDelete:

				// Leaving is offered only for tribes this user has joined.
				if (Utils.hasAlreadyJoined(selectedTribe.getKey())) {
					deleteTribe();
				} else {
					Toast.makeText(getActivity().getApplicationContext(), "You're not a member of this tribe", Toast.LENGTH_SHORT).show();
				}

				break;
		}
	}

	private void deleteTribe() {
		new AlertDialog.Builder(getActivity())

				.setTitle("Remove your membership?")
				.setMessage("Sad to see you go, you sure? You'll stop getting notifications for this tribe")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Handle remove from tribe:
						FirebaseUtils.removeMember(getActivity(), firebase, selectedTribe.getKey(), selectedTribe.getMembers() - 1);

						restoreTribesFab();
						MenuUtils.longClickMenu(rootView, crfTribes, fabTribes, alTribes);

						dialog.dismiss();
					}
				})

				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

						restoreTribesFab();
						MenuUtils.longClickMenu(rootView, crfTribes, fabTribes, alTribes);
					}
				})

				.setIcon(android.R.drawable.ic_dialog_alert).show();
	}
}
