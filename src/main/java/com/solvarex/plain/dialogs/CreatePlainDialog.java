/*
 * Full-screen dialog for writing a plain. Callers set tag and hint before it is first shown,
 * because onCreate reads them only once, and the view fields stay null until onCreate has run.
 */
package com.solvarex.plain.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatDialog;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.solvarex.plain.R;

public class CreatePlainDialog extends AppCompatDialog {
    public EditText etPlain;
    public ImageButton ibDone;
    public String tag = null;
    public String hint = null;
    public TextInputLayout tilPlain;

    public CreatePlainDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_plain_dialog);

        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        tilPlain = (TextInputLayout) findViewById(R.id.tilPlain);
        etPlain = (EditText) findViewById(R.id.etPlain);

        // A null hint keeps the layout's own hint.
        if(hint != null)
            tilPlain.setHint(hint);

        if(tag != null) {
            // With tag "news" the field starts as "@news " and the cursor is placed after the
            // trailing space.
            etPlain.setText("@" + tag + " ");
            etPlain.setSelection(etPlain.getText().length());
        }

        ibDone = (ImageButton) findViewById(R.id.ibDone);
    }
}
