/*
 * A dialog with two buttons; each one closes the dialog and then calls the matching method of the
 * single listener held in onConfirmListener.
 */
package com.weldemex.taurus.dialog;

import android.app.Dialog;
import android.content.Context;

import androidx.annotation.NonNull;

import com.weldemex.taurus.R;

/** Asks the host to confirm the start of the live. */
public class ConfirmLiveDialog extends Dialog {
    private OnConfirmListener onConfirmListener;

    public ConfirmLiveDialog(@NonNull Context context) {
        super(context);
        setContentView(R.layout.dialog_confirm_live);
        // The dialog is dismissed first, so it is gone by the time the listener runs. The listener
        // must be set before any button can be clicked.
        findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            dismiss();
            onConfirmListener.onConfirm();
        });
        findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            dismiss();
            onConfirmListener.onCancel();
        });
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        onConfirmListener = listener;
    }

    public interface OnConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
