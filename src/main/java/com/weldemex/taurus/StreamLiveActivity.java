/*
 * Captures camera and microphone in landscape and publishes them over RTMP through SrsPublisher,
 * in one of two modes chosen by whether a title extra is present. With a title, the backend
 * supplies room parameters, an MQTT session carries chat, online counts and the room start time,
 * and the start and finish dialogs drive the createStream, syncStream, finish and close requests.
 * Without a title, it only pushes to the rtmpUrl extra and hides the interactive controls. Control
 * flows from onCreate through the permission grant into initViews and then either justPush or
 * initData, with the publisher always built in between. The views, mStreamConfig, mRoomParams,
 * isRtmpConnected and actualStartAt are shared by these callbacks, and the main-thread
 * mTimerHandler runs both the elapsed-time ticker and the MQTT retries, which onDestroy cancels
 * together.
 */
package com.weldemex.taurus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cloud.deepblue.mqttfix.mqtt.MqttAndroidClient;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.weldemex.taurus.adapter.LiveChatAdapter;
import com.weldemex.taurus.databinding.ActivityStreamLiveBinding;
import com.weldemex.taurus.dialog.ConfirmLiveDialog;
import com.weldemex.taurus.dialog.FinishLiveDialog;
import com.weldemex.taurus.dialog.PermissionDialog;
import com.weldemex.taurus.entity.ChatLiveMessage;
import com.weldemex.taurus.entity.LiveCounter;
import com.weldemex.taurus.entity.RoomParams;
import com.weldemex.taurus.entity.StreamConfig;
import com.weldemex.taurus.net.APIRequest;
import com.weldemex.taurus.net.SingleObserver;
import com.weldemex.taurus.utils.BizHelper;
import com.weldemex.taurus.utils.SDKParams;
import com.weldemex.taurus.widget.LiveFunctionWidget;
import com.github.faucamp.simplertmp.RtmpHandler;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.ossrs.yasea.SrsCameraView;
import net.ossrs.yasea.SrsEncodeHandler;
import net.ossrs.yasea.SrsPublisher;
import net.ossrs.yasea.SrsRecordHandler;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  开始直播包括：
 *  1.初始化界面的多种view状态
 *  2.初始化推流引擎和事件回调
 *  3.根据页面上的不同按钮请求后台接口
 */
public class StreamLiveActivity extends AppCompatActivity implements SrsEncodeHandler.SrsEncodeListener, RtmpHandler.RtmpListener,
        SrsRecordHandler.SrsRecordListener {

    private static final String TAG = "StreamLiveActivity";
    private static final String MQTT_TAG = "Mqtt-Tag";
    /**
     * Inflated in onCreate before anything else runs; every view access in this class goes through
     * it.
     */
    private ActivityStreamLiveBinding binding;
    /**
     * Stays null until the permission grant calls initPublisher, so onDestroy and handleException
     * are its only callers that may run before then and meet a null publisher.
     */
    private SrsPublisher mPublisher;
    private final APIRequest mAPIRequest = new APIRequest();
    /**
     * Set only by a successful createStream in create(); it stays null in push-only mode or before
     * the start dialog succeeds. The finish flow uses that null to choose finish() over close(id),
     * and onRtmpConnected syncs only when it is set.
     */
    private StreamConfig mStreamConfig;

    /**
     * Null or empty selects push-only mode in the permission callback and also suppresses the mute
     * requests in the mic toggle.
     */
    private String mTitle;
    /**
     * Set to true only in onRtmpConnected; the check-in button and the camera-off overlay read it
     * to decide what to allow or show.
     */
    private boolean isRtmpConnected;

    // mqtt client
    private MqttAndroidClient mMqttAndroidClient;
    /**
     * Counts retries scheduled by attemptReconnect over the activity's lifetime and is compared
     * against MAX_RECONNECT_ATTEMPTS.
     */
    private int reconnectAttempts;
    /**
     * With a 5000 ms delay per retry, at most five retries are scheduled, so retrying stops after
     * about 25 seconds of failures in total.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 5;
    /**
     * Filled from getRoomParams; its connect part supplies the broker host, credentials, client id
     * and the four topics (two subscribed, priW for the enter message, secW for chat).
     */
    private RoomParams mRoomParams;
    /**
     * Created in initChatViews; the MQTT handler checks it for null before adding messages.
     */
    private LiveChatAdapter mLiveChatAdapter;
    /**
     * Epoch milliseconds the ticker counts from; 0 means no start time is known yet. It is set
     * locally in create() only when still 0, or from a room.actualStartAt value arriving over
     * MQTT.
     */
    private long actualStartAt;
    /**
     * Bound to the main looper so the ticker and the reconnect retries touch views on the UI
     * thread; onDestroy clears everything posted to it.
     */
    private final Handler mTimerHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts this activity from whatever activity is on top. A non-empty title puts the session in
     * interactive mode, and the token is copied to SDKParams.TOKEN in initIntent.
     */
    public static void launch(String token, String title) {
        Activity activity = ActivityUtils.getTopActivity();
        Intent intent = new Intent(activity, StreamLiveActivity.class);
        intent.putExtra("token", token);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    /**
     * 仅使用手机进行直播，不进行互动，推流到指定地址
     *
     * @param rtmpUrl 地址
     */
    public static void launch(String rtmpUrl) {
        // No title extra is set, so mTitle is null and the permission callback takes the push-only
        // path.
        Activity activity = ActivityUtils.getTopActivity();
        Intent intent = new Intent(activity, StreamLiveActivity.class);
        intent.putExtra("rtmpUrl", rtmpUrl);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityStreamLiveBinding.inflate(LayoutInflater.from(this));
        setContentView(binding.getRoot());
        // The binding must exist before this runs, because the same method is called again after
        // each dialog.
        initStatusBar();
        // Extras are read before the permission request, because the grant callback branches on
        // mTitle.
        initIntent();
        initPermissions();
    }

    @Override
    protected void onDestroy() {
        // On destroy, publishing stops, MQTT is released and pending callbacks are removed.
        super.onDestroy();
        // The publisher is null if permissions were denied before initPublisher ran.
        if (mPublisher != null) {
            mPublisher.stopPublish();
        }

        // 确保关闭 mqtt
        if (mMqttAndroidClient != null) {
            try {
                // A failed disconnect is only logged, so the unregister and close steps below
                // still run.
                mMqttAndroidClient.disconnect();
            } catch (MqttException e) {
                LogUtils.d(TAG, e.getMessage());
            }
            mMqttAndroidClient.unregisterResources();
            mMqttAndroidClient.close();
        }

        if (mTimerHandler != null) {
            // Passing null removes every pending tick and reconnect retry, so neither runs against
            // views of a destroyed activity.
            mTimerHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 初始化推流 sdk
     */
    private void initPublisher() {
        // The publisher renders into the binding's camera view; the three handlers below route
        // encoder, RTMP and record events back to this activity through the interfaces it
        // implements.
        mPublisher = new SrsPublisher(binding.glsurfaceviewCamera);
        mPublisher.setEncodeHandler(new SrsEncodeHandler(this));
        mPublisher.setRtmpHandler(new RtmpHandler(this));
        mPublisher.setRecordHandler(new SrsRecordHandler(this));
        // Preview and output are both 1280x720, which matches the 720p_16x9 profile requested in
        // create().
        mPublisher.setPreviewResolution(1280, 720);
        mPublisher.setOutputResolution(1280, 720);
        mPublisher.setVideoHDMode();
        mPublisher.switchToHardEncoder();

        // The stream orientation follows the sensor but stays in landscape.
        mPublisher.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        binding.glsurfaceviewCamera.setCameraCallbacksHandler(new SrsCameraView.CameraCallbacksHandler() {
            @Override
            public void onCameraParameters(Camera.Parameters params) {
                super.onCameraParameters(params);
            }

            @Override
            public void onError(Exception e) {
                // Camera errors are only logged; publishing is not stopped here.
                LogUtils.d(TAG, e.getMessage());
            }
        });
    }

    /**
     * 为保持正常使用相机，麦克风，存储功能，需要动态申请权限
     */
    private void initPermissions() {
        // Requests the camera, microphone and storage groups; the result decides whether the
        // session starts or the activity closes.
        PermissionUtils.permissionGroup("CAMERA", "MICROPHONE", "STORAGE")
                .callback(new PermissionUtils.FullCallback() {
                    @Override
                    public void onGranted(@NonNull List<String> permissionsGranted) {
                        // initViews runs first on both paths, so buttons, toggles and the chat
                        // list exist before publishing or MQTT starts.
                        initViews();
                        // Push-only mode needs the publisher built before justPush, because
                        // justPush calls startCamera and startPublish on it right away.
                        if (StringUtils.isEmpty(mTitle)) {
                            initPublisher();
                            justPush();
                        } else {
                            // initData only starts the room-parameter request here; MQTT connects
                            // later, when that request returns.
                            initData();
                            initPublisher();
                        }
                    }

                    @Override
                    public void onDenied(@NonNull List<String> permissionsDeniedForever, @NonNull List<String> permissionsDenied) {
                        // Both dialog buttons finish the activity, because the stream cannot run
                        // without the denied permissions.
                        PermissionDialog dialog = new PermissionDialog(StreamLiveActivity.this);
                        dialog.setPermissionListener(new PermissionDialog.OnPermissionListener() {
                                    @Override
                                    public void onConfirm() {
                                        finish();
                                    }

                                    @Override
                                    public void onCancel() {
                                        finish();
                                    }
                                })
                                .show();
                    }
                })
                .request();
    }

    /**
     * 初始化界面是 activity 的各种按钮和 UI 状态，以及布局
     *
     */
    private void initViews(){
        // 返回按钮，直接关闭页面
        binding.ivBack.setOnClickListener(v -> {
            // Leaving this way skips the finish API; onDestroy still stops the publisher and
            // releases MQTT.
            finish();
        });
        binding.tvTitle.setOnClickListener(v -> {
            finish();
        });
        // 直播信号，默认“优良”
        binding.llLiveSignal.setLiveSignalText("优良");

        // 开始直播弹窗
        binding.tvStartLive.setOnClickListener(v -> {
            ConfirmLiveDialog dialog = new ConfirmLiveDialog(StreamLiveActivity.this);
            dialog.setOnConfirmListener(new ConfirmLiveDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // Re-applies hidden system bars and the keep-screen-on flag once the
                            // dialog has been dismissed.
                            initStatusBar();

                            // The backend must confirm the start before a stream is created;
                            // create() runs only when the reply maps "ok" to "true".
                            mAPIRequest.start(true)
                                    .subscribe(new SingleObserver<Map<String, String>>() {
                                        @Override
                                        public void onNext(Map<String, String> result) {
                                            // A missing key or any other value, for example
                                            // {"ok":"false"}, counts as failure and only shows a
                                            // toast.
                                            if (result.containsKey("ok") && StringUtils.equals(result.get("ok"), "true")) {
                                                create();
                                            } else {
                                                ToastUtils.showShort("直播开始出错");
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            ToastUtils.showShort(e.getMessage());
                                        }
                                    });
                        }

                        @Override
                        public void onCancel() {
                            initStatusBar();
                        }
                    });
            dialog.show();
        });

        // Registers the camera-flip, camera and mic toggle listeners; justPush calls it as well
        // for push-only mode.
        initRtmpEvents();

        binding.tvFinishLive.setOnClickListener(v -> {
            FinishLiveDialog dialog = new FinishLiveDialog(StreamLiveActivity.this);
            dialog.setFinishListener(new FinishLiveDialog.OnFinishListener() {
                        @Override
                        public void onConfirm() {
                            initStatusBar();
                            // Asks the backend to end the live session before the local stream is
                            // stopped.
                            mAPIRequest.finish()
                                    .subscribe(new SingleObserver<Map<String, String>>() {
                                        @Override
                                        public void onNext(Map<String, String> result) {
                                            // Publishing stops on any successful reply, before
                                            // "ok" is checked, so a failed finish still leaves the
                                            // stream stopped.
                                            mPublisher.stopPublish();
                                            if (result.containsKey("ok") && StringUtils.equals(result.get("ok"), "true")) {
                                                // Without a created stream there is nothing to close
                                                // on the server, so the activity simply finishes;
                                                // otherwise close() finishes it after the server
                                                // replies.
                                                if (mStreamConfig == null) {
                                                    finish();
                                                } else {
                                                    close(mStreamConfig.getId());
                                                }
                                            } else {
                                                ToastUtils.showShort("直播结束出错");
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            ToastUtils.showShort(e.getMessage());
                                        }
                                    });
                        }

                        @Override
                        public void onExit() {
                            // Exit leaves the page without calling the finish API.
                            initStatusBar();
                            finish();
                        }

                        @Override
                        public void onCancel() {
                            initStatusBar();
                        }
                    });
            dialog.show();
        });

        binding.ivFunction.setOnClickListener(v -> {
            // Opens the extra-functions panel and resets the check-in layout, then hides the title
            // bar and function area 350 ms later.
            binding.moreFunctionLayout.showWithAnim();
            binding.checkInLayout.initLayout();
            binding.checkInLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    binding.rlTitle.setVisibility(View.GONE);
                    binding.llFunctionalArea.setVisibility(View.GONE);
                }
            },350);
        });

        binding.moreFunctionLayout.setCheckInOnClickListener(v -> {
            // Check-in needs a live RTMP connection, so the panel stays open with a toast until
            // onRtmpConnected has fired.
            if (!isRtmpConnected) {
                ToastUtils.showShort("请先开始直播");
            } else {
                binding.moreFunctionLayout.closeWithAnim();
                binding.checkInLayout.showWithAnim();
            }
        });

        binding.glsurfaceviewCamera.setOnClickListener(v -> {
            LogUtils.d(TAG,"点击了父控件");
            // The title bar and function area are shown and hidden together, both keyed off
            // rlTitle's visibility, so they stay in step.
            if (binding.rlTitle.getVisibility() == View.VISIBLE) {
                binding.rlTitle.setVisibility(View.GONE);
                binding.llFunctionalArea.setVisibility(View.GONE);
            } else {
                binding.rlTitle.setVisibility(View.VISIBLE);
                binding.llFunctionalArea.setVisibility(View.VISIBLE);
            }
        });

        // The camera-off overlay gets the same toggle because it covers the preview and would
        // otherwise swallow the tap.
        binding.includeCloseCameraLayout.getRoot().setOnClickListener(v -> {
            LogUtils.d(TAG,"点击了父控件");
            if (binding.rlTitle.getVisibility() == View.VISIBLE) {
                binding.rlTitle.setVisibility(View.GONE);
                binding.llFunctionalArea.setVisibility(View.GONE);
            } else {
                binding.rlTitle.setVisibility(View.VISIBLE);
                binding.llFunctionalArea.setVisibility(View.VISIBLE);
            }
        });

        binding.etChatInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    // Other IME actions return false so the editor keeps its default handling.
                    if (actionId != EditorInfo.IME_ACTION_SEND) {
                        return false;
                    }
                    // Trims the input; a message of only spaces counts as empty and is consumed
                    // with a toast.
                    String msg = binding.etChatInput.getText().toString().trim();
                    if (!StringUtils.isEmpty(msg)) {
                        // With no MQTT client the text is neither sent nor cleared.
                        if (mMqttAndroidClient != null) {
                            // Sends a txt chat message stamped with the current millis as a string
                            // to the secW topic; the field is cleared only after publish returns
                            // without throwing.
                            mMqttAndroidClient.publish(mRoomParams.getConnect().getSecWTopic(), BizHelper.createChatMessage("txt", msg, System.currentTimeMillis() + ""));
                            binding.etChatInput.getText().clear();
                        }
                    } else {
                        ToastUtils.showShort("消息不能为空");
                        return true;
                    }

                } catch (Exception e) {
                    // Publish failures are only logged, and the unsent text stays in the field.
                    Log.d(MQTT_TAG, "publish enter: " + e.getMessage());
                }
                return false;
            }
        });

        // The chat list is set up last, after all control listeners.
        initChatViews();
    }

    /**
     *  仅进行推流，不访问后台接口
     *  此时还需要兼顾 RTMP 推流本身的一些生命周期回调
     */
    private void justPush() {
        // Push-only mode hides the start button, chat list, chat input and the backend-driven
        // controls.
        binding.tvTitle.setText("手机直播");
        binding.tvStartLive.setVisibility(View.GONE);
        binding.rvLiveChat.setVisibility(View.GONE);
        binding.llTitleFunctional.setVisibility(View.GONE);
        binding.ivFunction.setVisibility(View.GONE);
        binding.etChatInput.setVisibility(View.GONE);

        // The push URL comes only from the rtmpUrl extra set by the one-argument launch.
        String pushUrl = getIntent().getStringExtra("rtmpUrl");
        // 监听 rtmp 推流的回调
        initRtmpEvents();
        // A missing or empty URL closes the page before the camera is started.
        if (StringUtils.isEmpty(pushUrl)) {
            ToastUtils.showShort("推流地址不能为空");
            finish();
        } else {
            // The camera starts and both toggles are shown as on before publishing begins, so the
            // toggle state matches the outgoing stream.
            mPublisher.startCamera();
            binding.widgetCamera.setToggleEnabled(true);
            binding.widgetMic.setToggleEnabled(true);
            mPublisher.startPublish(pushUrl);
        }
    }

    /**
     * 对 widgetCameraReverse, widgetCamera, widgetMic 三个按钮的监听
     * 切换像头，视频和音频发送
     */
    private void initRtmpEvents() {
        binding.widgetCameraReverse.setOnToggleChangeListener(new LiveFunctionWidget.OnToggleChangeListener() {
            @Override
            public void onToggleChanged() {
                // Cycles through the device's cameras by index; with two cameras, id 1 becomes (1
                // + 1) % 2 = 0.
                mPublisher.switchCameraFace((mPublisher.getCameraId() + 1) % Camera.getNumberOfCameras());
            }
        });

        binding.widgetCamera.setOnToggleChangeListener(new LiveFunctionWidget.OnToggleChangeListener() {
            @Override
            public void onToggleChanged() {
                // An enabled toggle means the camera is on: the server is told and the overlay is
                // hidden. closeCamera is sent in both modes, while the mic toggle calls mute only
                // when a title is set.
                if (binding.widgetCamera.isToggleEnabled()) {
                    mAPIRequest.closeCamera(false).subscribe();
                    mPublisher.setPushBlack(false);
                    binding.includeCloseCameraLayout.getRoot().setVisibility(View.GONE);
                } else {
                    mAPIRequest.closeCamera(true).subscribe();
                    mPublisher.setPushBlack(true);
                    // 未连接推流时，不显示关闭摄像头图标
                    if (isRtmpConnected) {
                        // The overlay is shown whenever the camera is off, but its icon appears
                        // only once RTMP is connected.
                        binding.includeCloseCameraLayout.getRoot().setVisibility(View.VISIBLE);
                        binding.includeCloseCameraLayout.ivCloseCamera.setVisibility(View.VISIBLE);
                    } else {
                        binding.includeCloseCameraLayout.getRoot().setVisibility(View.VISIBLE);
                        binding.includeCloseCameraLayout.ivCloseCamera.setVisibility(View.GONE);
                    }
                }
            }
        });

        binding.widgetMic.setOnToggleChangeListener(new LiveFunctionWidget.OnToggleChangeListener() {
            @Override
            public void onToggleChanged() {
                if (binding.widgetMic.isToggleEnabled()) {
                    // Turning the mic off switches the publisher to video-only; the mute request
                    // is sent only in interactive mode.
                    mPublisher.setSendVideoOnly(false);
                    // 可能不是手机直播
                    if (!StringUtils.isEmpty(mTitle)) {
                        mAPIRequest.mute(false).subscribe();
                    }
                } else {
                    mPublisher.setSendVideoOnly(true);
                    if (!StringUtils.isEmpty(mTitle)) {
                        mAPIRequest.mute(true).subscribe();
                    }
                }
            }
        });
    }

    /**
     * 创建直播，就是这一步需要后台，申请到推流地址和其他地址
     */
    private void create() {
        // The 720p_16x9 profile matches the 1280x720 resolution set in initPublisher.
        mAPIRequest.createStream("live", "webrtc", "camera_hd", "720p_16x9", "2")
                .subscribe(new SingleObserver<StreamConfig>() {
                    @Override
                    public void onNext(StreamConfig streamConfig) {
                        // Stored before publishing so onRtmpConnected can sync with this stream's
                        // id and play URLs, and so the finish flow can close it.
                        mStreamConfig = streamConfig;
                        mPublisher.startCamera();
                        binding.widgetCamera.setToggleEnabled(true);
                        binding.widgetMic.setToggleEnabled(true);
                        binding.tvStartLive.setVisibility(View.GONE);
                        // Publishing goes to the push URL the backend returned, not to any intent
                        // extra.
                        mPublisher.startPublish(streamConfig.getRtmpPushUrl());
                        // 尚未拿到开始时间时，以本地时间开始计时
                        if (actualStartAt == 0) {
                            // Removing any queued tick first keeps only one ticker chain running.
                            // If MQTT has already supplied a start time, this block is skipped and
                            // the server time is kept.
                            mTimerHandler.removeCallbacks(updateTimeRunnable);
                            actualStartAt = System.currentTimeMillis();
                            startTimer();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showShort("推流出错：" + e.getMessage());
                    }
                });
    }

    /**
     * 结束直播，就是这一步结束推流和关闭直播
     *
     * @param id 要关闭的直播的 id
     */
    private void close(int id) {
        // The activity finishes only after the server replies to the close request.
        mAPIRequest.close(id)
                .subscribe(new SingleObserver<Map<String, String>>() {
                    @Override
                    public void onNext(Map<String, String> result) {
                        finish();
                    }
                });
    }

    private void initIntent() {
        // The token is kept in a static field, so it outlives this activity instance.
        SDKParams.TOKEN = getIntent().getStringExtra("token");
        mTitle = getIntent().getStringExtra("title");
    }

    private void initData() {
        // The title is shown before the room parameters arrive.
        binding.tvTitle.setText(mTitle);
        mAPIRequest.getRoomParams()
                .subscribe(new SingleObserver<RoomParams>() {
                    @Override
                    public void onNext(RoomParams roomParams) {
                        // Stored before connecting because subscribeToTopic, chat sending and the
                        // reconnect retries all read it.
                        mRoomParams = roomParams;
                        // 连接 mqtt
                        connectMqtt(mRoomParams.getConnect().getHost(), mRoomParams.getConnect().getUsername(),
                                mRoomParams.getConnect().getPassword(), mRoomParams.getConnect().getClientId());
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure an error overlay shows the message from handleHttpException,
                        // and the title bar is brought in front of it so the back button can still
                        // be reached.
                        binding.includeRoomError.getRoot().setVisibility(View.VISIBLE);
                        binding.includeRoomError.tvRoomErrorInfo.setText(BizHelper.handleHttpException(e));
                        binding.rlTitle.bringToFront();
                        binding.rlTitle.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void connectMqtt(String serverUrl, String userName, String password, String userClientId) {
        try {
            // Any earlier client is unregistered and closed before a new one is created, so only
            // one client's callbacks stay registered.
            if (mMqttAndroidClient != null) {
                mMqttAndroidClient.unregisterResources();
                mMqttAndroidClient.close();
            }
            mMqttAndroidClient = new MqttAndroidClient(this, serverUrl, userClientId);
            mMqttAndroidClient.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable throwable) {
                    // A dropped connection goes through the same capped, delayed retry path as a
                    // failed connect.
                    attemptReconnect();
                }

                @Override
                public void messageArrived(String topic, MqttMessage mqttMessage) {
                    try {
                        // The payload is decoded with the platform default charset.
                        String message = new String(mqttMessage.getPayload());
                        LogUtils.i(MQTT_TAG, "mqtt topic :" + topic + " message get:" + message);
                        // 先尝试解析为 JSONArray（聊天消息），失败再解析为 JSONObject（房间信息或计数器）
                        try {
                            // Used only as a probe: a non-array payload throws JSONException and
                            // falls through to the object branch.
                            new JSONArray(message); // Test if it's a JSON array
                            List<ChatLiveMessage> chatLiveMessages = GsonUtils.fromJson(message, new TypeToken<List<ChatLiveMessage>>() {
                            }.getType());
                            // 过滤数据，拿到在线人数
                            ChatLiveMessage filterOnlineMessage = filterOnlineMessage(chatLiveMessages);
                            if (filterOnlineMessage != null) {
                                // The last enter or leave message in the batch sets the online
                                // count on both the header and the check-in layout.
                                binding.llLiveNumber.setLiveNumber(filterOnlineMessage.getOnline());
                                binding.checkInLayout.updateOnlineNumber(filterOnlineMessage.getOnline());
                            }
                            // 过滤聊天消息
                            List<ChatLiveMessage> filterChats = filterLiveChatMessage(chatLiveMessages);
                            if (mLiveChatAdapter != null && !filterChats.isEmpty()) {
                                // The first non-empty batch replaces the list and later batches
                                // are appended, so the newest messages end up at the bottom.
                                if (mLiveChatAdapter.getData().isEmpty()) {
                                    mLiveChatAdapter.setList(filterChats);
                                } else {
                                    mLiveChatAdapter.addData(filterChats);
                                }
                            }
                        } catch (JSONException e1) {
                            try {
                                // 解析 JSON 对象
                                JSONObject jsonObject = new JSONObject(message);
                                // 检查是否包含 "room" 对象
                                if (jsonObject.has("room")) {
                                    JSONObject room = jsonObject.getJSONObject("room");
                                    // 检查是否包含 "actualStartAt" 字段
                                    if (room.has("actualStartAt")) {
                                        // A positive value is the server's start time and starts
                                        // the ticker; 0 is stored but leaves the timer alone.
                                        actualStartAt = room.getLong("actualStartAt");

                                        if (actualStartAt > 0) {
                                            LogUtils.i(MQTT_TAG, "Extracted actualStartAt>0: " + actualStartAt);
                                            // 开始计时，切换状态
                                            startTimer();
                                        } else {
                                            LogUtils.i(MQTT_TAG, "Extracted actualStartAt=0: " + actualStartAt);
                                        }
                                    }
                                }

                                // 检查是否包含 "counter" 对象
                                if (jsonObject.has("counter")) {
                                    JSONObject counter = jsonObject.getJSONObject("counter");
                                    // 提取 "online" 字段
                                    LiveCounter liveCounter = GsonUtils.fromJson(counter.toString(), LiveCounter.class);
                                    LogUtils.i(MQTT_TAG, "liveCounter: " + liveCounter.getOnline());
                                    binding.llLiveNumber.setLiveNumber(liveCounter.getOnline());
                                    binding.checkInLayout.updateOnlineNumber(liveCounter.getOnline());
                                }
                            } catch (JSONException e) {
                                // Log JSON parsing error and continue
                                LogUtils.e(MQTT_TAG, "JSON parse error: " + e.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        // Also catches errors outside the JSON parsing, such as Gson failures or
                        // view updates, so one bad message does not escape the callback.
                        LogUtils.e(MQTT_TAG, "mqtt message error:" + e.getMessage());
                    }

                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

                }
            });

            MqttConnectOptions options = new MqttConnectOptions();
            // With clean session off, the broker keeps this client id's session and subscriptions
            // across reconnects.
            options.setCleanSession(false);
            options.setUserName(userName);
            // A null password throws here and ends up in the catch below as a toast.
            options.setPassword(password.toCharArray());

            // The connect call is asynchronous; topics are subscribed only in onSuccess, after the
            // connection is up.
            mMqttAndroidClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    subscribeToTopic();
                    LogUtils.i(MQTT_TAG, "mqtt " + serverUrl + " 连接成功");
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    LogUtils.e(MQTT_TAG, "mqtt 连接失败：" + throwable.getMessage());
                    // A failed connect schedules a retry, subject to the five-attempt cap.
                    attemptReconnect();
                }
            });
        } catch (Exception e) {
            // Failures building the client or starting the connect are only shown as a toast and
            // are not retried.
            ToastUtils.showShort("mqtt connect error:" + e.getMessage());
        }
    }

    private void attemptReconnect() {
        // After five scheduled retries no more are queued, and the session stays disconnected
        // until the activity is opened again.
        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            Log.e(TAG, "Max reconnect attempts reached");
            return;
        }

        reconnectAttempts++;
        Log.i(TAG, "Attempting reconnect " + reconnectAttempts);

        // Retries run on mTimerHandler so onDestroy can cancel them; for example, the third
        // failure schedules attempt 3, which reconnects 5000 ms later.
        mTimerHandler.postDelayed(() -> {
            // The retry is skipped if the client has reconnected in the meantime. Otherwise
            // connectMqtt releases the client and builds a new one in its place.
            if (!mMqttAndroidClient.isConnected() && mRoomParams.getConnect() != null) {
                try {
                    connectMqtt(mRoomParams.getConnect().getHost(),
                            mRoomParams.getConnect().getUsername(),
                            mRoomParams.getConnect().getPassword(),
                            mRoomParams.getConnect().getClientId());
                } catch (Exception e) {
                    ToastUtils.showShort("重连 mqtt 出错：" + e.getMessage());
                }
            }
        }, 5000);
    }

    private void subscribeToTopic() {
        try {
            // Both the client and the room parameters are required, since the topics come from the
            // room's connect data.
            if (mMqttAndroidClient != null && mRoomParams != null) {
                String[] topics = {
                        mRoomParams.getConnect().getPriRTopic(),
                        mRoomParams.getConnect().getSecRTopic()
                };
                // Both read topics use QoS 0, meaning at-most-once delivery.
                int[] qos = {0, 0};

                mMqttAndroidClient.subscribe(topics, qos, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.i(MQTT_TAG, "订阅 topics success: " + String.join(", ", topics));
                        try {
                            // The enter message goes to the priW topic only after both
                            // subscriptions succeed, so replies to it can be received.
                            mMqttAndroidClient.publish(mRoomParams.getConnect().getPriWTopic(), BizHelper.createEnterMessage());
                        } catch (MqttException e) {
                            Log.d(MQTT_TAG, "publish enter: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.e(MQTT_TAG, "订阅 topic error: " + exception.getMessage());
                    }
                });
            }
        } catch (MqttException e) {
            Log.e(MQTT_TAG, "Error subscribing: " + e.getMessage());
        }
    }

    private void initChatViews() {
        //初始化聊天内容
        mLiveChatAdapter = new LiveChatAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest messages anchored at the bottom of the list.
        linearLayoutManager.setStackFromEnd(true);
        binding.rvLiveChat.setLayoutManager(linearLayoutManager);
        binding.rvLiveChat.setAdapter(mLiveChatAdapter);
        //给每一个聊天内容添加间距
        binding.rvLiveChat.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Adds 2 dp above and below each item, which gives 4 dp between neighbouring
                // messages.
                outRect.top = ConvertUtils.dp2px(2);
                outRect.bottom = ConvertUtils.dp2px(2);
            }
        });
        //滚动时更新子项的透明度
        binding.rvLiveChat.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Alpha is recomputed on every scroll, because each child's position has changed.
                updateItemsAlpha(recyclerView);
            }
        });
        //初始化子项的透明度
        updateItemsAlpha(binding.rvLiveChat);
    }

    private void updateItemsAlpha(RecyclerView recyclerView) {
        int recyclerViewHeight = recyclerView.getHeight();
        for (int i=0; i<recyclerView.getChildCount();i++){
            View child = recyclerView.getChildAt(i);
            // Each child's bottom edge is measured from inside the top padding.
            int childBottom = child.getBottom() - recyclerView.getPaddingTop();
            //子项底部位置占RecyclerView的高度比例：子项越靠近底部，值越接近1；子项越靠近顶部，值越接近0。
            float ratio = (float) childBottom / recyclerViewHeight;
            //根据比例计算子项透明度（0.2~1.0）,子项越靠底部，越清晰；子项越靠顶部，越模糊。
            child.setAlpha(BizHelper.coerceIn(ratio, 0.2f, 1.0f));
        }
    }

    /**
     * Keeps only messages whose cmd is chat and whose type is txt or welcome; a null list yields
     * an empty list, so the caller's isEmpty check still works.
     */
    private List<ChatLiveMessage> filterLiveChatMessage(List<ChatLiveMessage> list) {
        List<ChatLiveMessage> resultList = new ArrayList<>();
        if (list == null) {
            return resultList;
        }
        for (ChatLiveMessage message : list) {
            String type = message.getType();
            String cmd = message.getCmd();
            if (StringUtils.equals(cmd, "chat")) {
                if (StringUtils.equals(type, "txt") || StringUtils.equals(type, "welcome")) {
                    resultList.add(message);
                }
            }
        }
        return resultList;
    }

    /**
     * Returns the last enter or leave message, whose online count is the newest; a null list or a
     * batch without either command returns null, which the caller skips.
     */
    private ChatLiveMessage filterOnlineMessage(List<ChatLiveMessage> list) {
        List<ChatLiveMessage> resultList = new ArrayList<>();
        if (list == null) {
            return null;
        }
        for (ChatLiveMessage message : list) {
            String cmd = message.getCmd();
            if (StringUtils.equals(cmd, "enter") || StringUtils.equals(cmd, "leave")) {
                resultList.add(message);
            }
        }
        if (resultList.isEmpty()) {
            return null;
        }
        return resultList.get(resultList.size() - 1);
    }

    private void startTimer() {
        // Posts the first tick at once; every tick then schedules the next one.
        mTimerHandler.post(updateTimeRunnable);
    }

    private final Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            long elapsedMillis = System.currentTimeMillis() - actualStartAt;

            // A start time ahead of the local clock is shown as 00:00:00 instead of a negative
            // duration.
            if (elapsedMillis < 0) {
                elapsedMillis = 0;
            }

            // For example, 3,725,000 ms gives 3725 s, which is 1 hour, 2 minutes and 5 seconds,
            // shown as 01:02:05.
            long totalSeconds = elapsedMillis / 1000;
            long hours = totalSeconds / 3600;
            long minutes = (totalSeconds % 3600) / 60;
            long remainingSeconds = totalSeconds % 60;

            String timeStr = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, remainingSeconds);
            binding.llTime.setTime(timeStr);

            // Schedule next update in 1000ms
            mTimerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * 隐藏系统栏，并保持屏幕常亮
     */
    private void initStatusBar() {
        // Hides both the status and navigation bars and keeps the screen awake for the whole
        // session.
        ImmersionBar.with(this)
                .hideBar(BarHide.FLAG_HIDE_BAR)
                .init();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onRtmpConnecting(String msg) {

    }

    @Override
    public void onRtmpConnected(String msg) {
        // Unlocks check-in and the camera-off icon.
        isRtmpConnected = true;

        // Only an interactive stream created through create() is synced, with its id and its HLS
        // and FLV play URLs; the reply is only logged.
        if (mStreamConfig != null) {
            binding.llTitleFunctional.setVisibility(View.VISIBLE);
            // 推流中进行同步
            mAPIRequest.syncStream(mStreamConfig.getId(), mStreamConfig.getHlsPlayUrl(), mStreamConfig.getFlvPlayUrl())
                    .subscribe(new SingleObserver<Map<String, String>>() {
                        @Override
                        public void onNext(Map<String, String> result) {
                            LogUtils.d(TAG,"syncStream" + result.get("ok"));
                        }

                        @Override
                        public void onError(Throwable e) {
                            LogUtils.d(TAG, e.getMessage());
                        }
                    });
        }
    }

    @Override
    public void onRtmpVideoStreaming() {

    }

    @Override
    public void onRtmpAudioStreaming() {

    }

    @Override
    public void onRtmpStopped() {
        // Stop and disconnect events are only logged; no UI state changes, and isRtmpConnected
        // stays as it was.
        LogUtils.i(TAG, "onRtmpStopped 结束");
    }

    @Override
    public void onRtmpDisconnected() {
        LogUtils.i(TAG, "onRtmpDisconnected 断开连接");
    }

    @Override
    public void onRtmpVideoFpsChanged(double fps) {
        // The rate is formatted with the default locale and %f's six decimal places.
        LogUtils.i(TAG, String.format("Output Fps: %f", fps));
    }

    @Override
    public void onRtmpVideoBitrateChanged(double bitrate) {
        int rate = (int) bitrate;
        // Integer division is positive only at 1000 bps or more; 1500 logs as 1.500000 kbps, while
        // 800 logs as 800 bps.
        if (rate / 1000 > 0) {
            LogUtils.i(TAG, String.format("Video bitrate: %f kbps", bitrate / 1000));
        } else {
            LogUtils.i(TAG, String.format("Video bitrate: %d bps", rate));
        }
    }

    @Override
    public void onRtmpAudioBitrateChanged(double bitrate) {
        int rate = (int) bitrate;
        // Uses the same kbps/bps cut-off as the video bitrate log.
        if (rate / 1000 > 0) {
            LogUtils.i(TAG, String.format("Audio bitrate: %f kbps", bitrate / 1000));
        } else {
            LogUtils.i(TAG, String.format("Audio bitrate: %d bps", rate));
        }
    }

    @Override
    public void onRtmpSocketException(SocketException e) {

    }

    @Override
    public void onRtmpIOException(IOException e) {

    }

    @Override
    public void onRtmpIllegalArgumentException(IllegalArgumentException e) {

    }

    @Override
    public void onRtmpIllegalStateException(IllegalStateException e) {

    }

    /**
     * 网络信号较弱
     *
     */
    @Override
    public void onNetworkWeak() {
        // Weak and restored network events are only logged; the signal label set in initViews is
        // not changed.
        LogUtils.i(TAG, "网络信号差");
    }

    @Override
    public void onNetworkResume() {
        LogUtils.i(TAG, "网络信号恢复正常");
    }

    @Override
    public void onEncodeIllegalArgumentException(IllegalArgumentException e) {
        // An encoder argument error shows its message and stops publishing.
        handleException(e);
    }

    @Override
    public void onRecordPause() {

    }

    @Override
    public void onRecordResume() {

    }

    @Override
    public void onRecordStarted(String msg) {

    }

    @Override
    public void onRecordFinished(String msg) {

    }

    @Override
    public void onRecordIllegalArgumentException(IllegalArgumentException e) {

    }

    @Override
    public void onRecordIOException(IOException e) {

    }

    private void handleException(Exception e) {
        try {
            // Any exception from the toast or the stop call is logged, so it does not leave the
            // encoder callback.
            ToastUtils.showShort(e.getMessage());
            mPublisher.stopPublish();
        } catch (Exception e1) {
            LogUtils.d(e1.getMessage());
        }
    }
}
