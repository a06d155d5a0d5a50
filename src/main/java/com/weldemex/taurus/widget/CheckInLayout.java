/*
 * A text card that shows the check-in's online count. showWithAnim fades it in over 300 ms, and
 * initLayout hides it at once.
 */
package com.weldemex.taurus.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** The check-in card: shows how many viewers are online while a check-in runs. */
public class CheckInLayout extends AppCompatTextView {

    public CheckInLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initLayout() {
        // Cancels a fade that is still running, so the card stays hidden.
        animate().cancel();
        setVisibility(GONE);
    }

    public void showWithAnim() {
        setVisibility(VISIBLE);
        setAlpha(0f);
        animate().alpha(1f).setDuration(300);
    }

    public void updateOnlineNumber(int online) {
        setText("签到中，在线 " + online + " 人");
    }
}
