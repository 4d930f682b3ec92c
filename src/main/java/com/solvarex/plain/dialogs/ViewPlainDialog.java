/*
 * Full-screen dialog showing a plain found by its tag. onCreate loads the views in setUp, then
 * queryTag listens for plains whose tag equals the tag field and shows the first match on each
 * update. Text starting with "@" in the shown plain becomes tappable, and a tap opens another
 * dialog of this class for that tag, sharing the same plains reference.
 */
package com.solvarex.plain.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;
import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.solvarex.plain.R;
import com.solvarex.plain.classes.TextViewFixTouchConsume;
import com.solvarex.plain.constructors.PlainListItem;
import com.solvarex.plain.models.Plain;
import com.solvarex.plain.utils.FirebaseUtils;
import com.solvarex.plain.utils.Utils;

import java.util.ArrayList;

public class ViewPlainDialog extends AppCompatDialog {
    /**
     * Read once in onCreate by queryTag, so it must be set before the dialog is shown; it is
     * matched against each plain's tag field.
     */
    public String tag;
    private Context context;
    public TextView tvPlain;
    public TextView tvTag;
    public RelativeTimeTextView tvTime;
    public TextView tvLikes;
    /**
     * When left null, queryTag points it at the plains node; a caller that sets it must give that
     * same node, as the tag spans do.
     */
    public Firebase firebase;
    private ArrayList<PlainListItem> plainsWithTag = new ArrayList<>();
    private Query query; //The tag's query and its listener, removed on dismiss
    private ValueEventListener listener;

    public ViewPlainDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_plain_dialog);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        FirebaseUtils.setUpFirebase(context);
        setUp();
        queryTag();
    }

    private void setUp() {
        Typeface font = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font));

        tvPlain = (TextView) findViewById(R.id.tvPlain);
        tvPlain.setTypeface(font);
        tvPlain.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
        tvPlain.setFocusable(false);
        tvPlain.setClickable(false);
        tvPlain.setLongClickable(false);

        tvTag = (TextView) findViewById(R.id.tvTag);
        tvTime = (RelativeTimeTextView) findViewById(R.id.tvTime);
        tvLikes = (TextView) findViewById(R.id.tvLikes);
    }

    private void queryTag() {
        if (firebase == null)
            firebase = new Firebase(context.getString(R.string.firebase_reference)).child("plains");
        query = firebase.orderByChild("tag").equalTo(tag);
        listener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Cleared first because each data change delivers the full set of matches again.
                plainsWithTag.clear();
                for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                    // Get the value
                    Plain plain = postSnapshot.getValue(Plain.class);

                    plainsWithTag.add(new PlainListItem(context, plain.getUser(), plain.getPlain(), plain.getTag(), plain.getLikes(), plain.isAdmin(), plain.isReplain(), plain.getTimestamp(), postSnapshot.getKey()));
                }

                // Only the first match is shown. With no match the dialog closes, and since the
                // listener lives until onStop, a plain that stops matching also closes a dialog
                // that is already open.
                if(plainsWithTag.size() > 0) {
                    tvPlain.setText(addClickablePart("\"" + plainsWithTag.get(0).getPlain() + "\""), TextView.BufferType.SPANNABLE);
                    tvTag.setText(plainsWithTag.get(0).getTag());
                    tvTime.setReferenceTime(Utils.formatTime(plainsWithTag.get(0).getTimestamp()).getTime().getTime());
                    tvLikes.setText(String.valueOf(plainsWithTag.get(0).getLikes()));
                } else {
                    Toast.makeText(context, "Plain not found", Toast.LENGTH_SHORT).show();
                    dismiss();
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                // Read errors are only printed; the dialog stays open with its empty views.
                System.out.println("The read failed: " + firebaseError.getMessage());
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each tag opens a new dialog, so a dismissed one is done with
        query.removeEventListener(listener);
    }

    private SpannableStringBuilder addClickablePart(String str) {
        int idx1 = str.indexOf("@");
        int idx2;
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);

        while(idx1 != -1) {
            idx2 = Math.min(idx1 + 5, str.length());

            final String clickString = str.substring(idx1, idx2);

            ssb.setSpan(new TextClickableSpan(clickString), idx1, idx2, 0);
            idx1 = str.indexOf("@", idx2);
        }
        return ssb;
    }

    class TextClickableSpan extends ClickableSpan {
        String tag;

        public TextClickableSpan(String tag) {this.tag = tag;}

        @Override
        public void onClick(View tv) {
            ViewPlainDialog vpDialog = new ViewPlainDialog(context);
            vpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            vpDialog.firebase = firebase;
            // replaceAll drops every "@", so the span "@abcd" opens a dialog for tag "abcd"; the
            // new dialog shares this one's context and plains reference.
            vpDialog.tag = tag.replaceAll("@", "");
            vpDialog.show();
        }

        @Override
        public void updateDrawState(TextPaint ds) {// override updateDrawState
            ds.setUnderlineText(false); // set to false to remove underline
            ds.setColor(Color.rgb(245, 173, 30));
        }
    }
}
