package com.weldemex.taurus.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** Shows the live time in the title bar. */
public class LiveTimeView extends AppCompatTextView {

    public LiveTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTime(String time) {
        setText(time);
    }
}
