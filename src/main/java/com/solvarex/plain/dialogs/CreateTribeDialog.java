/*
 * A dialog with a name field, a description field and a done button for creating a tribe. onCreate
 * inflates the layout, stretches the window to the full screen and looks up the views. It does no
 * saving or checking itself; the caller reads the fields and reacts to the button.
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

public class CreateTribeDialog extends AppCompatDialog {
    /**
     * Public so the caller can read the input and hook up ibDone. All five fields stay null until
     * onCreate runs, which happens when the dialog is first shown.
     */
    public EditText etName;
    public EditText etDescription;
    public TextInputLayout tilName;
    public TextInputLayout tilDescription;
    public ImageButton ibDone;

    public CreateTribeDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_tribe_dialog);

        // Set after setContentView, so the dialog fills the screen instead of wrapping its
        // content.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        tilName = (TextInputLayout) findViewById(R.id.tilName);
        etName = (EditText) findViewById(R.id.etName);
        tilDescription = (TextInputLayout) findViewById(R.id.tilDescription);
        etDescription = (EditText) findViewById(R.id.etDescription);

        ibDone = (ImageButton) findViewById(R.id.ibDone);
    }
}
