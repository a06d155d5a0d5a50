/*
 * Wraps the close-camera cover, a FrameLayout that bind casts the given view to, and finds its
 * icon once, searching only under that root.
 */
package com.weldemex.taurus.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.weldemex.taurus.R;

/** View binding of layout_close_camera.xml. */
public final class LayoutCloseCameraBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final ImageView ivCloseCamera;

    private LayoutCloseCameraBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
        // findViewById gives null when the cover has no view with this id.
        ivCloseCamera = rootView.findViewById(R.id.iv_close_camera);
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LayoutCloseCameraBinding bind(@NonNull View rootView) {
        return new LayoutCloseCameraBinding((FrameLayout) rootView);
    }
}
