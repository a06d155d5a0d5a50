/*
 * A panel that fades in or out over 300 ms and hands a click listener to its check-in item.
 */
package com.weldemex.taurus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.weldemex.taurus.R;

/** The side panel of more functions, with its check-in item. */
public class MoreFunctionLayout extends LinearLayout {

    public MoreFunctionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showWithAnim() {
        // Cancelling a close that is still running also drops its end action, which would
        // otherwise set GONE after the panel is shown again.
        animate().cancel();
        setVisibility(VISIBLE);
        setAlpha(0f);
        animate().alpha(1f).setDuration(300);
    }

    public void closeWithAnim() {
        animate().alpha(0f).setDuration(300).withEndAction(() -> setVisibility(GONE));
    }

    public void setCheckInOnClickListener(OnClickListener listener) {
        findViewById(R.id.tv_check_in).setOnClickListener(listener);
    }
}
