/*
 * Puts a fixed prefix with a full-width colon before the signal text, so "good" becomes "信号：good".
 */
package com.weldemex.taurus.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** Shows the live signal in the title bar. */
public class LiveSignalView extends AppCompatTextView {

    public LiveSignalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLiveSignalText(String signal) {
        setText("信号：" + signal);
    }
}
