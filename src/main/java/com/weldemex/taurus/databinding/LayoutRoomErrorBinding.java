/*
 * Wraps the room-error overlay, a FrameLayout that bind casts the given view to, and finds its
 * message text once under that root.
 */
package com.weldemex.taurus.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.weldemex.taurus.R;

/** View binding of layout_room_error.xml. */
public final class LayoutRoomErrorBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final TextView tvRoomErrorInfo;

    private LayoutRoomErrorBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
        // The lookup searches only the overlay, so this id has to sit inside it; otherwise the
        // field is null.
        tvRoomErrorInfo = rootView.findViewById(R.id.tv_room_error_info);
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutRoomErrorBinding bind(@NonNull View rootView) {
        return new LayoutRoomErrorBinding((FrameLayout) rootView);
    }
}
