/*
 * A dialog with two buttons that closes itself and then reports confirm or cancel to its listener.
 * setPermissionListener returns the dialog, so the call can be chained before show().
 */
package com.weldemex.taurus.dialog;

import android.app.Dialog;
import android.content.Context;

import androidx.annotation.NonNull;

import com.weldemex.taurus.R;

/** Tells that the camera, microphone and storage permissions are needed. */
public class PermissionDialog extends Dialog {
    private OnPermissionListener permissionListener;

    public PermissionDialog(@NonNull Context context) {
        super(context);
        setContentView(R.layout.dialog_permission);
        // The listener is called after dismiss and has to be set before a click, for example new
        // PermissionDialog(context).setPermissionListener(l).show().
        findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            dismiss();
            permissionListener.onConfirm();
        });
        findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            dismiss();
            permissionListener.onCancel();
        });
    }

    public PermissionDialog setPermissionListener(OnPermissionListener listener) {
        permissionListener = listener;
        return this;
    }

    public interface OnPermissionListener {
        void onConfirm();

        void onCancel();
    }
}
