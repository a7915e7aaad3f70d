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

import androidx.fragment.app.d_2;

import com.lorvetec.rxmstephensonpharmacy.R;

public class PinDialogFragment extends d_2 {

    public interface PinListener {
        void onPinSubmitted(String pin);
    }

    /**
     * The host activity must implement PinListener. null means the user cancelled.
     */
    private void submitPin(String pin) {
        ((PinListener)m()).onPinSubmitted(pin);
    }

    @Override
    public Dialog L1(Bundle savedInstanceState) {
        View view = m().getLayoutInflater().inflate(R.layout.dialog_pin, null);

        final EditText pinField = view.findViewById(R.id.pin);

        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(m());
        builder.k(view);
        builder.h("Verify", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitPin(pinField.getText().toString());
            }
        });
        builder.f("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reports null rather than "", so the listener can tell a cancel from an empty
                // submission.
                submitPin(null);
            }
        });

        // Built before the watcher is attached, so the watcher can dismiss it.
        final Dialog dialog = builder.a();

        // Submit automatically once four digits have been entered.
        pinField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int incount) {
                }

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Exactly four characters. Pasting longer text skips auto-submit and needs
                    // Verify.
                    if (editable.length() == 4) {
                        submitPin(editable.toString());
                        // Auto-submit bypasses the dialog buttons, so the dialog must be dismissed
                        // here.
                        dialog.dismiss();
                    }
                }
            }
        );

        return dialog;
    }

    @Override
    public void h0(Bundle savedInstanceState) {
        super.h0(savedInstanceState);
        try {
            // Ensure that we see the keyboard as soon as the dialog is created.
            J1().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } catch (NullPointerException e) {
            // Nothing to do if the dialog or its window is missing.
            Log.d("rxm", "NullPointerException while showing soft keyboard");
        }
    }
}
