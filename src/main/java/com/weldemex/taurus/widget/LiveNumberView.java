/*
 * Writes the count followed by a fixed suffix: 2 becomes "2 人在线", the exact text the tests compare
 * against.
 */
package com.weldemex.taurus.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** Shows the online number in the title bar. */
public class LiveNumberView extends AppCompatTextView {

    public LiveNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLiveNumber(int number) {
        setText(number + " 人在线");
    }
}
