/*
 * Keeps a local mirror of a Firebase query's children for a ListView. One ChildEventListener,
 * added in the constructor, applies every add, change, move and remove to two lists in step, then
 * calls notifyDataSetChanged. getView reuses or inflates a row and hands its model to the
 * subclass's populateView. cleanup() is the only place the listener is removed.
 */
package com.solvarex.plain.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter that follows the children of a Firebase query. Each child is kept as a T with
 * its key, in the query's order, as children are added, changed, moved and removed; subclasses
 * fill each row in populateView. Call cleanup() when done to stop listening.
 */
public abstract class FirebaseListAdapter<T> extends BaseAdapter {

    private Query ref;
    private Class<T> modelClass;
    private int layout;
    private LayoutInflater inflater;
    /**
     * models and keys are parallel: index i of each describes the same child. Every change below
     * edits both together.
     */
    private List<T> models = new ArrayList<T>();
    private List<String> keys = new ArrayList<String>();
    private ChildEventListener listener;

    public FirebaseListAdapter(Query ref, Class<T> modelClass, int layout, Activity activity) {
        this.ref = ref;
        this.modelClass = modelClass;
        this.layout = layout;
        this.inflater = activity.getLayoutInflater();

        // Registered at once, so Firebase starts sending onChildAdded, once per existing child and
        // then for each new one, as soon as the adapter is built.
        listener = this.ref.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                // The child is placed after its previous sibling, so the list follows the query's
                // order rather than arrival order.
                insertAfter(previousChildName, snapshot.getKey(), snapshot.getValue(FirebaseListAdapter.this.modelClass));
                notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                // A change for a key not held here is ignored. Only the model is replaced; its
                // position stays the same.
                int index = keys.indexOf(snapshot.getKey());
                if (index >= 0) {
                    models.set(index, snapshot.getValue(FirebaseListAdapter.this.modelClass));
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                int index = keys.indexOf(snapshot.getKey());
                if (index >= 0) {
                    keys.remove(index);
                    models.remove(index);
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
                // A move is a remove and then an insert after the new previous sibling. An unknown
                // key is simply inserted.
                int index = keys.indexOf(snapshot.getKey());
                if (index >= 0) {
                    keys.remove(index);
                    models.remove(index);
                }
                insertAfter(previousChildName, snapshot.getKey(), snapshot.getValue(FirebaseListAdapter.this.modelClass));
                notifyDataSetChanged();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // Only logged; the list keeps whatever it already holds.
                System.out.println("The read failed: " + firebaseError.getMessage());
            }
        });
    }

    // A null previousChildName means the child comes first
    private void insertAfter(String previousChildName, String key, T model) {
        // Example: with keys [a, b, c] and previous "b", index becomes 2, giving [a, b, new, c].
        // If the previous key is not held, the child is appended at the end.
        int index = 0;
        if (previousChildName != null) {
            int previous = keys.indexOf(previousChildName);
            index = previous >= 0 ? previous + 1 : keys.size();
        }
        keys.add(index, key);
        models.add(index, model);
    }

    /**
     * Call from the owner's teardown, such as Chat.onDestroy. Without it the listener keeps
     * updating an adapter nobody shows.
     */
    public void cleanup() {
        ref.removeEventListener(listener);
        models.clear();
        keys.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Object getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable when children move or are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflates only when the ListView has no recycled row to offer. populateView must then set
        // every field, or old values stay on reused rows.
        if (view == null)
            view = inflater.inflate(layout, parent, false);

        populateView(view, models.get(position));
        return view;
    }

    protected abstract void populateView(View view, T model);
}
