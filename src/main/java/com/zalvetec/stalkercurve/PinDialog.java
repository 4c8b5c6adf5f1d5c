package com.zalvetec.stalkercurve;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

/**
 * Asks for the parental PIN on the lock_dialog layout. OK hands the text to the listener's
 * onApplyPin, Cancel (or back) calls onCancelPin; the listener checks the PIN.
 */
public class PinDialog extends Dialog {

    public PinDialog(Context context, final PinListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lock_dialog);
        final EditText pin = findViewById(R.id.lock_et);
        findViewById(R.id.lock_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onApplyPin(pin.getText().toString());
            }
        });
        findViewById(R.id.lock_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancelPin();
            }
        });
    }
}
