/*
 * Keeps its own on/off flag and shows it through the background colour, toggle_on or toggle_off.
 */
package com.weldemex.taurus.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.weldemex.taurus.R;

/**
 * A toggle with a word on it. A click flips the state and calls the listener;
 * setToggleEnabled only sets the state.
 */
public class LiveFunctionWidget extends AppCompatTextView {
    private boolean toggleEnabled;
    private OnToggleChangeListener onToggleChangeListener;

    public LiveFunctionWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts off, so the off colour is already set before any click.
        setToggleEnabled(false);
        setOnClickListener(v -> {
            // The flag flips before the listener is called, so the listener reads the new state
            // through isToggleEnabled. With no listener set, a click still flips the flag.
            setToggleEnabled(!toggleEnabled);
            if (onToggleChangeListener != null) {
                onToggleChangeListener.onToggleChanged();
            }
        });
    }

    public boolean isToggleEnabled() {
        return toggleEnabled;
    }

    /**
     * Calls no listener, so code can restore a state without it being reported as a click.
     */
    public void setToggleEnabled(boolean enabled) {
        toggleEnabled = enabled;
        setBackgroundColor(ContextCompat.getColor(getContext(), enabled ? R.color.toggle_on : R.color.toggle_off));
    }

    public void setOnToggleChangeListener(OnToggleChangeListener listener) {
        onToggleChangeListener = listener;
    }

    public interface OnToggleChangeListener {
        void onToggleChanged();
    }
}
