/*
 * Looks up every view of the live screen's layout once and keeps each in a public final field, so
 * the screen reaches its views without repeated lookups. inflate builds the layout and passes its
 * root to bind, which wraps it. The two included layouts get bindings of their own, built from
 * their include roots. Only rootView is marked non-null. Every other field holds whatever
 * findViewById returns, which is null when the id is absent from the layout.
 */
package com.weldemex.taurus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weldemex.taurus.R;
import com.weldemex.taurus.widget.CheckInLayout;
import com.weldemex.taurus.widget.LiveFunctionWidget;
import com.weldemex.taurus.widget.LiveNumberView;
import com.weldemex.taurus.widget.LiveSignalView;
import com.weldemex.taurus.widget.LiveTimeView;
import com.weldemex.taurus.widget.MoreFunctionLayout;

import net.ossrs.yasea.SrsCameraView;

/** View binding of activity_stream_live.xml. */
public final class ActivityStreamLiveBinding {
    /**
     * The layout's top view, returned by getRoot so it can be set as the content view.
     */
    @NonNull
    private final FrameLayout rootView;
    public final CheckInLayout checkInLayout;
    public final EditText etChatInput;
    public final SrsCameraView glsurfaceviewCamera;
    /**
     * Both include roots are FrameLayouts, since their bindings cast them. Their children are
     * found inside those roots, not in the whole screen.
     */
    public final LayoutCloseCameraBinding includeCloseCameraLayout;
    public final LayoutRoomErrorBinding includeRoomError;
    public final ImageView ivBack;
    public final ImageView ivFunction;
    public final LinearLayout llFunctionalArea;
    public final LiveNumberView llLiveNumber;
    public final LiveSignalView llLiveSignal;
    public final LiveTimeView llTime;
    public final LinearLayout llTitleFunctional;
    public final MoreFunctionLayout moreFunctionLayout;
    public final RelativeLayout rlTitle;
    public final RecyclerView rvLiveChat;
    public final TextView tvFinishLive;
    public final TextView tvStartLive;
    public final TextView tvTitle;
    public final LiveFunctionWidget widgetCamera;
    public final LiveFunctionWidget widgetCameraReverse;
    public final LiveFunctionWidget widgetMic;

    private ActivityStreamLiveBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
        checkInLayout = rootView.findViewById(R.id.check_in_layout);
        etChatInput = rootView.findViewById(R.id.et_chat_input);
        glsurfaceviewCamera = rootView.findViewById(R.id.glsurfaceview_camera);
        // bind gets the view found by the include's id, which works only when the include tag
        // itself sets that id.
        includeCloseCameraLayout = LayoutCloseCameraBinding.bind(rootView.findViewById(R.id.include_close_camera_layout));
        includeRoomError = LayoutRoomErrorBinding.bind(rootView.findViewById(R.id.include_room_error));
        ivBack = rootView.findViewById(R.id.iv_back);
        ivFunction = rootView.findViewById(R.id.iv_function);
        llFunctionalArea = rootView.findViewById(R.id.ll_functional_area);
        llLiveNumber = rootView.findViewById(R.id.ll_live_number);
        llLiveSignal = rootView.findViewById(R.id.ll_live_signal);
        llTime = rootView.findViewById(R.id.ll_time);
        llTitleFunctional = rootView.findViewById(R.id.ll_title_functional);
        moreFunctionLayout = rootView.findViewById(R.id.more_function_layout);
        rlTitle = rootView.findViewById(R.id.rl_title);
        rvLiveChat = rootView.findViewById(R.id.rv_live_chat);
        tvFinishLive = rootView.findViewById(R.id.tv_finish_live);
        tvStartLive = rootView.findViewById(R.id.tv_start_live);
        tvTitle = rootView.findViewById(R.id.tv_title);
        widgetCamera = rootView.findViewById(R.id.widget_camera);
        widgetCameraReverse = rootView.findViewById(R.id.widget_camera_reverse);
        widgetMic = rootView.findViewById(R.id.widget_mic);
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityStreamLiveBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root is not attached and its own layout_ attributes are not applied.
        // The caller has to attach it, for example with setContentView(getRoot()).
        return bind(inflater.inflate(R.layout.activity_stream_live, null, false));
    }

    @NonNull
    public static ActivityStreamLiveBinding bind(@NonNull View rootView) {
        // This throws ClassCastException unless the layout's root is a FrameLayout.
        return new ActivityStreamLiveBinding((FrameLayout) rootView);
    }
}
