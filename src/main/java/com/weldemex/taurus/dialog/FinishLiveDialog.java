/*
 * A dialog with three buttons: confirm, exit and cancel each close it and then call onConfirm,
 * onExit or onCancel on the listener given to setFinishListener.
 */
package com.weldemex.taurus.dialog;

import android.app.Dialog;
import android.content.Context;

import androidx.annotation.NonNull;

import com.weldemex.taurus.R;

/** Asks the host to finish the live, to leave without finishing it, or to stay. */
public class FinishLiveDialog extends Dialog {
    private OnFinishListener finishListener;

    public FinishLiveDialog(@NonNull Context context) {
        super(context);
        setContentView(R.layout.dialog_finish_live);
        // Dismissal comes before the call, so a listener that finishes the activity or opens
        // another dialog finds this one already closed. setFinishListener has to be called before
        // any click.
        findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            dismiss();
            finishListener.onConfirm();
        });
        findViewById(R.id.btn_exit).setOnClickListener(v -> {
            dismiss();
            finishListener.onExit();
        });
        findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            dismiss();
            finishListener.onCancel();
        });
    }

    public void setFinishListener(OnFinishListener listener) {
        finishListener = listener;
    }

    public interface OnFinishListener {
        void onConfirm();

        void onExit();

        void onCancel();
    }
}
