/*
 * Dialog that lists tags. The caller sets extractedTags, which must be non-null, before the dialog
 * is shown. onCreate wraps each string in a TagListItem inside a freshly made tags list, then
 * builds a TagListAdapter over it and attaches it to the ListView on the UI thread.
 */
package com.solvarex.plain.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.solvarex.plain.R;
import com.solvarex.plain.adapters.TagListAdapter;
import com.solvarex.plain.constructors.TagListItem;

import java.util.ArrayList;

public class TagListDialog extends Dialog {
    public ListView listView;
    private TagListAdapter adapter;
    private Activity activity;
    private TextView tvNoListItem;
    public ArrayList<TagListItem> tags;
    public ArrayList<String> extractedTags;

    public TagListDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tag_list_dialog);

        tvNoListItem = (TextView) findViewById(R.id.tvNoListItem);
        tvNoListItem.setVisibility(View.INVISIBLE);
        tags = new ArrayList<TagListItem>();

        // An empty extractedTags skips the loop and leaves the list with no rows.
        if(extractedTags.size() > 0) {
            for (int i = 0; i < extractedTags.size(); i++) {
                tags.add(new TagListItem(extractedTags.get(i)));
            }
        }

        listView = (ListView) findViewById(R.id.lvListItems);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built with the application context and the tag_list_item layout, over the same
                // tags list filled above.
                adapter = new TagListAdapter(activity.getApplicationContext(), R.layout.tag_list_item, tags);
                listView.setAdapter(adapter);
            }
        });
    }
}
