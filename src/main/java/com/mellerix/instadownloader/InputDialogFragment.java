/*
 * Shows a dialog with a message and one editable text field, and passes the field's text to a
 * callback when OK is pressed. The three-argument constructor stores the message and starting text
 * in fields and also in the arguments bundle. onCreate reads both back from that bundle, so a
 * dialog rebuilt through the empty constructor still shows them. The listener is kept only in a
 * field and is not saved.
 */
package com.mellerix.instadownloader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

public class InputDialogFragment extends DialogFragment {

    /**
     * Called only from the positive button, with the field's current text; the cancel button calls
     * nothing.
     */
    interface InputListener {
        void onInputSubmitted(String text);
    }

    private EditText inputView = null;
    private String message = null;
    private String initialText = null;
    private InputListener listener = null;

    // The system recreates the dialog with this constructor; message and text come back from the
    // arguments, and the listener stays null.
    public InputDialogFragment() {
    }

    public InputDialogFragment(String message, String initialText, InputListener listener) {
        this.message = message;
        this.initialText = initialText;
        this.listener = listener;
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("initialText", initialText);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs an arguments bundle to be present; the empty constructor sets none itself, so it
        // relies on the system restoring the saved arguments.
        message = getArguments().getString("message");
        initialText = getArguments().getString("initialText");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A new field is built for each dialog and filled from initialText, so a recreated dialog
        // starts from the saved text.
        inputView = new EditText(getActivity());
        inputView.setText(initialText);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(inputView);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener, OK only dismisses the dialog.
                if (listener != null) {
                    listener.onInputSubmitted(inputView.getText().toString());
                }
            }
        });
        return builder.create();
    }
}
