package com.weldemex.taurus;

import static android.os.Looper.getMainLooper;
import static com.weldemex.taurus.Host.field;
import static com.weldemex.taurus.Host.idleUntil;
import static com.weldemex.taurus.Host.shown;
import static com.weldemex.taurus.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldemex.taurus.utils.BizHelper;
import com.weldemex.taurus.utils.SDKParams;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.time.Duration;

import livebackend.LiveBackend;

/** Jobs 1, 2, 4 to 9, 17 and 18: an interactive room against the stand-in live backend. */
@RunWith(RobolectricTestRunner.class)
public class InteractiveRoomTest {
    private static final String TOKEN = "token-1";
    private int mqttPort;
    private LiveBackend backend;

    @Before
    public void setUp() throws Exception {
        Host.setUpPhone();
        Host.grantPermissions();
        try (ServerSocket socket = new ServerSocket(0)) {
            mqttPort = socket.getLocalPort();
        }
        backend = new LiveBackend(0, mqttPort, TOKEN).start();
        SDKParams.BASE_URL = backend.baseUrl();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private ActivityController<StreamLiveActivity> openRoom(String token) {
        ActivityController<StreamLiveActivity> controller = Host.launch(() -> StreamLiveActivity.launch(token, "Room one"));
        assertTrue(idleUntil(() -> text(controller.get(), R.id.ll_live_number).equals("1 人在线")));
        return controller;
    }

    private static void clickDialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void startLive(StreamLiveActivity activity) {
        activity.findViewById(R.id.tv_start_live).performClick();
        clickDialogButton(R.id.btn_confirm);
        assertTrue(idleUntil(() -> field(activity, "isRtmpConnected")));
    }

    private MqttClient viewer(String name) throws Exception {
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + mqttPort, name, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(name);
        client.connect(options);
        return client;
    }

    @Test
    public void opensTheRoomAndEntersIt() {
        StreamLiveActivity activity = openRoom(TOKEN).get();
        assertEquals("Room one", text(activity, R.id.tv_title));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(1, backend.room(TOKEN).online);
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        assertEquals(0, activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);
    }

    @Test
    public void refusedRoomParamsShowTheErrorOverlay() {
        StreamLiveActivity activity = Host.launch(() -> StreamLiveActivity.launch("unknown", "Room one")).get();
        assertTrue(idleUntil(() -> shown(activity, R.id.include_room_error)));
        assertEquals(BizHelper.handleHttpException(new retrofit2.HttpException(retrofit2.Response.error(401,
                okhttp3.ResponseBody.create(null, "")))), text(activity, R.id.tv_room_error_info));
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.rl_title).getParent();
        assertEquals(R.id.rl_title, root.getChildAt(root.getChildCount() - 1).getId());
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startsTheLiveAndSyncsTheStream() {
        StreamLiveActivity activity = openRoom(TOKEN).get();
        startLive(activity);
        assertFalse(shown(activity, R.id.tv_start_live));
        assertTrue(shown(activity, R.id.ll_title_functional));
        assertEquals("rtmp://127.0.0.1/live/1", field(field(activity, "mPublisher"), "rtmpUrl"));
        assertEquals("00:00:00", text(activity, R.id.ll_time));
        assertTrue(backend.room(TOKEN).live);
        assertTrue(idleUntil(() -> backend.room(TOKEN).synced.contains(1)));
    }

    @Test
    public void startAnsweredOtherThanOkOnlyToasts() {
        StreamLiveActivity first = openRoom(TOKEN).get();
        first.findViewById(R.id.tv_start_live).performClick();
        clickDialogButton(R.id.btn_cancel);
        assertFalse(backend.room(TOKEN).live);
        startLive(first);
        StreamLiveActivity second = Host.launch(() -> StreamLiveActivity.launch(TOKEN, "Room one")).get();
        second.findViewById(R.id.tv_start_live).performClick();
        clickDialogButton(R.id.btn_confirm);
        assertTrue(idleUntil(() -> "直播开始出错".equals(Host.toast())));
        assertTrue(shown(second, R.id.tv_start_live));
    }

    @Test
    public void finishesTheLive() {
        StreamLiveActivity activity = openRoom(TOKEN).get();
        activity.findViewById(R.id.tv_finish_live).performClick();
        clickDialogButton(R.id.btn_confirm);
        assertTrue(idleUntil(() -> "直播结束出错".equals(Host.toast())));
        startLive(activity);
        activity.findViewById(R.id.tv_finish_live).performClick();
        clickDialogButton(R.id.btn_cancel);
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.tv_finish_live).performClick();
        clickDialogButton(R.id.btn_confirm);
        assertTrue(idleUntil(activity::isFinishing));
        assertEquals(null, field(field(activity, "mPublisher"), "rtmpUrl"));
        assertFalse(backend.room(TOKEN).live);
        assertTrue(backend.room(TOKEN).streams.isEmpty());
    }

    @Test
    public void exitLeavesTheLiveRunning() {
        StreamLiveActivity activity = openRoom(TOKEN).get();
        startLive(activity);
        activity.findViewById(R.id.tv_finish_live).performClick();
        clickDialogButton(R.id.btn_exit);
        assertTrue(activity.isFinishing());
        assertTrue(backend.room(TOKEN).live);
    }

    @Test
    public void receivesChatAndOnlineCounts() throws Exception {
        StreamLiveActivity activity = openRoom(TOKEN).get();
        RecyclerView list = activity.findViewById(R.id.rv_live_chat);
        MqttClient viewer = viewer("viewer");
        viewer.publish("room/1/pri/w", BizHelper.createEnterMessage());
        assertTrue(idleUntil(() -> text(activity, R.id.ll_live_number).equals("2 人在线")));
        assertEquals("在线 2 人", text(activity, R.id.tv_check_in_online));
        viewer.publish("room/1/sec/w", BizHelper.createChatMessage("txt", "hello", "1"));
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 3));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("viewer：hello", ((TextView) list.getLayoutManager().findViewByPosition(2)).getText().toString());
        float bottomAlpha = list.getChildAt(list.getChildCount() - 1).getAlpha();
        assertTrue(list.getChildAt(0).getAlpha() < bottomAlpha);
        viewer.disconnect();
    }

    @Test
    public void roomAndCounterMessagesSetTheTimerAndOnlineCount() throws Exception {
        StreamLiveActivity activity = openRoom(TOKEN).get();
        MqttClient viewer = viewer("viewer");
        long startAt = System.currentTimeMillis() - 3_725_000;
        viewer.publish("room/1/pri/r", new MqttMessage(("{\"room\":{\"actualStartAt\":" + startAt + "}}").getBytes()));
        assertTrue(idleUntil(() -> text(activity, R.id.ll_time).startsWith("01:02:0")));
        viewer.publish("room/1/pri/w", BizHelper.createEnterMessage());
        assertTrue(idleUntil(() -> text(activity, R.id.ll_live_number).equals("2 人在线")));
        viewer.disconnect();
        assertTrue(idleUntil(() -> text(activity, R.id.ll_live_number).equals("1 人在线")));
    }

    @Test
    public void sendsChatThatComesBackIntoTheList() {
        StreamLiveActivity activity = openRoom(TOKEN).get();
        EditText input = activity.findViewById(R.id.et_chat_input);
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("消息不能为空", Host.toast());
        input.setText(" hello ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("", input.getText().toString());
        RecyclerView list = activity.findViewById(R.id.rv_live_chat);
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 2));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("host-token-1：hello", ((TextView) list.getLayoutManager().findViewByPosition(1)).getText().toString());
    }

    @Test
    public void reconnectsAtMostFiveTimesFiveSecondsApart() throws Exception {
        StreamLiveActivity activity = openRoom(TOKEN).get();
        backend.stop();
        for (int attempt = 1; attempt <= 5; attempt++) {
            int expected = attempt;
            assertTrue(idleUntil(() -> (int) field(activity, "reconnectAttempts") == expected));
            Object client = field(activity, "mMqttAndroidClient");
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4900));
            assertEquals(client, field(activity, "mMqttAndroidClient"));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            assertFalse(client.equals(field(activity, "mMqttAndroidClient")));
        }
        Object last = field(activity, "mMqttAndroidClient");
        Thread.sleep(1000);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(last, field(activity, "mMqttAndroidClient"));
        assertEquals(5, (int) field(activity, "reconnectAttempts"));
    }

    @Test
    public void reconnectsWhenTheBrokerComesBack() throws Exception {
        StreamLiveActivity activity = openRoom(TOKEN).get();
        backend.stop();
        backend = new LiveBackend(0, mqttPort, TOKEN).start();
        assertTrue(idleUntil(() -> (int) field(activity, "reconnectAttempts") == 1));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(idleUntil(() -> backend.room(TOKEN).online == 1));
    }

    @Test
    public void leavingStopsPublishingDisconnectsAndStopsTheTimer() {
        ActivityController<StreamLiveActivity> controller = openRoom(TOKEN);
        StreamLiveActivity activity = controller.get();
        startLive(activity);
        controller.pause().stop().destroy();
        assertEquals(null, field(field(activity, "mPublisher"), "rtmpUrl"));
        assertTrue(idleUntil(() -> backend.room(TOKEN).online == 0));
        Handler timer = field(activity, "mTimerHandler");
        assertFalse(timer.hasCallbacks(field(activity, "updateTimeRunnable")));
    }

    @Test
    public void cameraToggleSendsCloseCameraAndCoversTheView() {
        StreamLiveActivity activity = openRoom(TOKEN).get();
        Object publisher = field(activity, "mPublisher");
        View camera = activity.findViewById(R.id.widget_camera);
        camera.performClick();
        camera.performClick();
        assertTrue(field(publisher, "pushBlack"));
        assertTrue(shown(activity, R.id.include_close_camera_layout));
        assertFalse(shown(activity, R.id.iv_close_camera));
        camera.performClick();
        assertFalse(shown(activity, R.id.include_close_camera_layout));
        startLive(activity);
        camera.performClick();
        assertTrue(idleUntil(() -> backend.room(TOKEN).cameraClosed));
        assertTrue(shown(activity, R.id.iv_close_camera));
        camera.performClick();
        assertTrue(idleUntil(() -> !backend.room(TOKEN).cameraClosed));
        assertFalse(field(publisher, "pushBlack"));
    }

    @Test
    public void micToggleMutesThePublisherAndTheRoom() {
        StreamLiveActivity activity = openRoom(TOKEN).get();
        startLive(activity);
        activity.findViewById(R.id.widget_mic).performClick();
        assertTrue(idleUntil(() -> backend.room(TOKEN).muted));
        assertTrue(field(field(activity, "mPublisher"), "sendVideoOnly"));
        activity.findViewById(R.id.widget_mic).performClick();
        assertTrue(idleUntil(() -> !backend.room(TOKEN).muted));
        assertFalse(field(field(activity, "mPublisher"), "sendVideoOnly"));
    }

    @Test
    public void checkInNeedsTheLiveAndShowsTheOnlineCount() {
        StreamLiveActivity activity = openRoom(TOKEN).get();
        activity.findViewById(R.id.iv_function).performClick();
        assertTrue(shown(activity, R.id.more_function_layout));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(350));
        assertFalse(shown(activity, R.id.rl_title) || shown(activity, R.id.ll_functional_area));
        activity.findViewById(R.id.tv_check_in).performClick();
        assertEquals("请先开始直播", Host.toast());
        startLive(activity);
        activity.findViewById(R.id.tv_check_in).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shown(activity, R.id.more_function_layout));
        assertTrue(shown(activity, R.id.check_in_layout));
        assertEquals("在线 1 人", text(activity, R.id.tv_check_in_online));
    }
}
