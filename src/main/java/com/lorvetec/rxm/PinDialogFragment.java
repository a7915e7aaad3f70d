/*
 * Asks for a four-character PIN and delivers the outcome to the hosting activity, which must
 * implement PinListener. The Verify button, or typing the fourth character, passes the entered
 * text. Cancel, back or a touch outside the dialog passes null. The soft keyboard is requested
 * once the activity exists, so the user can type at once.
 */
package com.lorvetec.rxm;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.lorvetec.rxmstephensonpharmacy.R;

public class PinDialogFragment extends DialogFragment {

    public interface PinListener {
        void onPinSubmitted(String pin);
    }

    /**
     * The host is cast on each call, so an activity that lacks PinListener fails with
     * ClassCastException only when a result is delivered.
     */
    private void submitPin(String pin) {
        ((PinListener)getActivity()).onPinSubmitted(pin);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_pin, null);

        final EditText pinField = view.findViewById(R.id.pin);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton("Verify", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends whatever has been typed, even if it is shorter than four characters.
                submitPin(pinField.getText().toString());
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Null tells the listener that no PIN was given.
                submitPin(null);
            }
        });

        // Created before the watcher is attached so the watcher can dismiss it.
        final Dialog dialog = builder.create();

        // Submit automatically once four digits have been entered.
        pinField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Only a length of exactly four submits. dismiss() closes the dialog without
                    // going through onCancel, so this path sends one result and not an extra null.
                    if (editable.length() == 4) {
                        submitPin(editable.toString());
                        dialog.dismiss();
                    }
                }
            }
        );

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a touch outside the dialog cancels it like the Cancel button.
        submitPin(null);
    }

    /**
     * Runs after onCreateDialog, so getDialog() normally already returns the dialog built above.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Ensure that we see the keyboard as soon as the dialog is created.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (NullPointerException e) {
            // Nothing to do if the dialog or its window is missing.
            Log.d("rxm", "NullPointerException while showing soft keyboard");
        }
    }
}
