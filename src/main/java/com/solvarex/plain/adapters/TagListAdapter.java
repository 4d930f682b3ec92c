/*
 * Shows each TagListItem's tag text in a tag_list_item row of a list view, reusing rows that the
 * list hands back.
 */
package com.solvarex.plain.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvarex.plain.R;
import com.solvarex.plain.constructors.TagListItem;

import java.util.ArrayList;

public class TagListAdapter extends ArrayAdapter<TagListItem> {

    private ArrayList<TagListItem> objects;
    private Context context;

    public TagListAdapter(Context context, int resource, ArrayList<TagListItem> objects) {
        super(context, resource, objects);
        this.objects = objects;
        this.context = context;
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // A row is inflated only when no recycled one is given. Inflating with a null parent is
        // why the lint warning is suppressed, and it means the root's layout attributes for a
        // parent are not applied.
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.tag_list_item, null);
        }

        TagListItem i = objects.get(position);

        // A null item leaves the row untouched, so a recycled row keeps the tag text it showed
        // before.
        if (i != null) {
            TextView tvTag = (TextView) v.findViewById(R.id.tvTag);
            if (tvTag != null) {
                tvTag.setText((i.getTag()));
            }
        }
        return v;
    }
}
