/*
 * Runs the live screen against a local LiveBackend, which serves both the HTTP API and an MQTT
 * broker. Each test launches the screen through Host, then checks its views, its private fields
 * read by reflection, and the room state kept by the backend. A viewer MqttClient plays the
 * audience by publishing to the room's topics. Waits go through idleUntil, which runs the main
 * loop until a condition holds or ten seconds pass.
 */
package com.weldemex.taurus;

import static android.os.Looper.getMainLooper;
import static com.weldemex.taurus.Host.activity;
import static com.weldemex.taurus.Host.click;
import static com.weldemex.taurus.Host.clickDialog;
import static com.weldemex.taurus.Host.idleUntil;
import static com.weldemex.taurus.Host.publisher;
import static com.weldemex.taurus.Host.shown;
import static com.weldemex.taurus.Host.state;
import static com.weldemex.taurus.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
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

import java.net.ServerSocket;
import java.time.Duration;

import livebackend.LiveBackend;

/** The interactive room against the stand-in live backend: jobs 1, 2, 4 to 11, 13, 17 and 18. */
@RunWith(RobolectricTestRunner.class)
public class InteractiveRoomTest {
    /**
     * The only room token the backend is built with; the refused-room test launches with a
     * different one.
     */
    private static final String TOKEN = "token-1";
    private int mqttPort;
    private LiveBackend backend;

    @Before
    public void setUp() throws Exception {
        Host.setUpPhone();
        // Opens a socket on a port the system picks and closes it at once, leaving that free port
        // for the broker to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            mqttPort = socket.getLocalPort();
        }
        backend = new LiveBackend(0, mqttPort, TOKEN).start();
        // Set before any launch, because APIRequest reads BASE_URL when it is built.
        SDKParams.BASE_URL = backend.baseUrl();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private LiveBackend.Room room() {
        return backend.room(TOKEN);
    }

    /** Opens the room as a host app does and waits until the host is counted in. */
    private ActivityController<StreamLiveActivity> openRoom() throws Exception {
        ActivityController<StreamLiveActivity> controller = Host.launch(() -> StreamLiveActivity.launch(TOKEN, "Room one"));
        assertTrue(idleUntil(() -> text(R.id.ll_live_number).equals("1 人在线")));
        return controller;
    }

    /**
     * Goes through the confirm dialog, then waits for the screen's isRtmpConnected field before
     * later steps check the stream.
     */
    private void startLive() throws Exception {
        click(R.id.tv_start_live);
        clickDialog(R.id.btn_confirm);
        assertTrue(idleUntil(() -> state("isRtmpConnected")));
    }

    /**
     * A second MQTT client whose id and username are both viewer, with no password. Chat it sends
     * comes back under the name viewer.
     */
    private MqttClient viewer() throws Exception {
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + mqttPort, "viewer", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("viewer");
        client.connect(options);
        return client;
    }

    /**
     * Runs one second of main-loop time first so the list lays out the row; findViewByPosition
     * returns null for a row that is not laid out.
     */
    private static String chatAt(int position) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = activity.findViewById(R.id.rv_live_chat);
        return ((TextView) list.getLayoutManager().findViewByPosition(position)).getText().toString();
    }

    @Test
    public void opensTheRoomAndEntersIt() throws Exception {
        openRoom();
        assertEquals("Room one", text(R.id.tv_title));
        assertEquals(1, room().online);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        // Neither the status bar nor the navigation bar is among the types the window asks to
        // show, so both are hidden.
        assertEquals(0, activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars);
    }

    @Test
    public void refusedRoomParamsShowTheErrorOverlay() throws Exception {
        // The backend does not know this token, so the room-params request fails with 401.
        Host.launch(() -> StreamLiveActivity.launch("unknown", "Room one"));
        assertTrue(idleUntil(() -> shown(R.id.include_room_error)));
        assertEquals("直播间不存在或无权进入（401）", text(R.id.tv_room_error_info));
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.rl_title).getParent();
        // The title bar has to be the root's last child, drawn over the error overlay, so the back
        // button can still be clicked.
        assertEquals(R.id.rl_title, root.getChildAt(root.getChildCount() - 1).getId());
        click(R.id.iv_back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startsTheLiveAndSyncsTheStreamOnceConnected() throws Exception {
        openRoom();
        startLive();
        assertFalse(shown(R.id.tv_start_live));
        assertTrue(shown(R.id.ll_title_functional));
        // The push URL of the backend's first stream, id 1; that same id must then be synced.
        assertEquals("rtmp://127.0.0.1/live/1", publisher("rtmpUrl"));
        assertTrue(publisher("cameraStarted"));
        assertEquals("00:00:00", text(R.id.ll_time));
        assertTrue(room().live);
        // The sync follows the RTMP connection, so it is awaited instead of checked at once.
        assertTrue(idleUntil(() -> room().synced.contains(1)));
    }

    @Test
    public void startCancelledOrRefusedCreatesNoStreamExitLeavesTheLiveAndFinishEndsIt() throws Exception {
        openRoom();
        click(R.id.tv_start_live);
        clickDialog(R.id.btn_cancel);
        assertFalse(room().live);
        startLive();
        // A second screen opens on the same room, which is already live. Its start fails with a
        // toast, and the start button stays visible.
        Host.launch(() -> StreamLiveActivity.launch(TOKEN, "Room one"));
        click(R.id.tv_start_live);
        clickDialog(R.id.btn_confirm);
        assertTrue(idleUntil(() -> "直播开始出错".equals(Host.toast())));
        assertTrue(shown(R.id.tv_start_live));
        click(R.id.tv_finish_live);
        // Exit closes the screen but leaves the room live, unlike confirm below.
        clickDialog(R.id.btn_exit);
        assertTrue(activity.isFinishing());
        assertTrue(room().live);
        Host.launch(() -> StreamLiveActivity.launch(TOKEN, "Room one"));
        click(R.id.tv_finish_live);
        clickDialog(R.id.btn_confirm);
        assertTrue(idleUntil(activity::isFinishing));
    }

    @Test
    public void finishesTheLiveAndClosesTheScreen() throws Exception {
        openRoom();
        click(R.id.tv_finish_live);
        clickDialog(R.id.btn_confirm);
        // Finishing before any live has started fails with a toast and keeps the screen open.
        assertTrue(idleUntil(() -> "直播结束出错".equals(Host.toast())));
        startLive();
        click(R.id.tv_finish_live);
        clickDialog(R.id.btn_cancel);
        assertFalse(activity.isFinishing());
        click(R.id.tv_finish_live);
        clickDialog(R.id.btn_confirm);
        assertTrue(idleUntil(activity::isFinishing));
        // After the finish, the publisher has no push URL, the room is not live and its stream is
        // closed.
        assertNull(publisher("rtmpUrl"));
        assertFalse(room().live);
        assertTrue(room().streams.isEmpty());
    }

    @Test
    public void receivesChatAndOnlineCounts() throws Exception {
        openRoom();
        MqttClient viewer = viewer();
        // The viewer's enter on room/1/pri/w raises the count to two, in both the title bar and
        // the check-in card.
        viewer.publish("room/1/pri/w", BizHelper.createEnterMessage());
        assertTrue(idleUntil(() -> text(R.id.ll_live_number).equals("2 人在线")));
        assertEquals("签到中，在线 2 人", text(R.id.check_in_layout));
        viewer.publish("room/1/sec/w", BizHelper.createChatMessage("txt", "hello", "1"));
        RecyclerView list = activity.findViewById(R.id.rv_live_chat);
        // The viewer's chat becomes the third row, after the rows already in the list.
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 3));
        assertEquals("viewer：hello", chatAt(2));
        // Older rows are drawn more transparent than newer ones: row 0's alpha is below row 2's.
        assertTrue(list.getChildAt(0).getAlpha() < list.getChildAt(2).getAlpha());
    }

    @Test
    public void roomAndCounterMessagesSetTheTimerAndOnlineCount() throws Exception {
        openRoom();
        MqttClient viewer = viewer();
        // Starting 3,725,000 ms ago gives 1 h 2 min 5 s, shown as 01:02:05. The prefix lets the
        // timer run up to four more seconds before the check.
        long startAt = System.currentTimeMillis() - 3_725_000;
        // A room message on room/1/pri/r carries actualStartAt, which the timer counts from.
        viewer.publish("room/1/pri/r", new MqttMessage(("{\"room\":{\"actualStartAt\":" + startAt + "}}").getBytes()));
        assertTrue(idleUntil(() -> text(R.id.ll_time).startsWith("01:02:0")));
        viewer.publish("room/1/pri/w", BizHelper.createEnterMessage());
        assertTrue(idleUntil(() -> text(R.id.ll_live_number).equals("2 人在线")));
        viewer.disconnect();
        // Disconnecting the viewer brings the count back to one, without the viewer sending
        // anything.
        assertTrue(idleUntil(() -> text(R.id.ll_live_number).equals("1 人在线")));
    }

    @Test
    public void sendsChatThatComesBackIntoTheList() throws Exception {
        openRoom();
        EditText input = activity.findViewById(R.id.et_chat_input);
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("消息不能为空", Host.toast());
        input.setText(" hello ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The input is cleared after sending, and the text goes out trimmed, since the row reads
        // hello without spaces.
        assertEquals("", input.getText().toString());
        RecyclerView list = activity.findViewById(R.id.rv_live_chat);
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 2));
        // The host's chat comes back through the broker under the nickname host-token-1.
        assertEquals("host-token-1：hello", chatAt(1));
    }

    @Test
    public void reconnectsAtMostFiveTimesFiveSecondsApart() throws Exception {
        openRoom();
        // Stopping the backend takes the broker down, so the screen's client loses its connection.
        backend.stop();
        for (int attempt = 1; attempt <= 5; attempt++) {
            int expected = attempt;
            assertTrue(idleUntil(() -> (int) state("reconnectAttempts") == expected));
            Object client = state("mMqttAndroidClient");
            // The same client is still in place at 4.9 s, and a new one replaces it by 5.0 s, so
            // attempts are five seconds apart.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4900));
            assertEquals(client, state("mMqttAndroidClient"));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            assertNotEquals(client, state("mMqttAndroidClient"));
        }
        Object last = state("mMqttAndroidClient");
        // After the fifth attempt, one real second passes and then a minute of main-loop time,
        // with no new client and the count still at five.
        Thread.sleep(1000);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(last, state("mMqttAndroidClient"));
        assertEquals(5, (int) state("reconnectAttempts"));
    }

    @Test
    public void leavingStopsPublishingDisconnectsAndStopsTheTimer() throws Exception {
        ActivityController<StreamLiveActivity> controller = openRoom();
        startLive();
        // Pause, stop and destroy, the order Android uses when the screen is left.
        controller.pause().stop().destroy();
        assertNull(publisher("rtmpUrl"));
        // The backend's online count drops to zero once the screen's MQTT client has left.
        assertTrue(idleUntil(() -> room().online == 0));
        assertFalse(Host.<Handler>state("mTimerHandler").hasCallbacks(state("updateTimeRunnable")));
    }

    @Test
    public void cameraToggleSendsCloseCameraAndCoversTheView() throws Exception {
        openRoom();
        // Two clicks before the live starts make the publisher push black frames and show the
        // cover without its icon; a third click removes the cover.
        click(R.id.widget_camera);
        click(R.id.widget_camera);
        assertTrue(publisher("pushBlack"));
        assertTrue(shown(R.id.include_close_camera_layout));
        assertFalse(shown(R.id.iv_close_camera));
        click(R.id.widget_camera);
        assertFalse(shown(R.id.include_close_camera_layout));
        startLive();
        // During the live, a click reports the closed camera to the backend and the cover shows
        // its icon; the next click reopens the camera.
        click(R.id.widget_camera);
        assertTrue(idleUntil(() -> room().cameraClosed));
        assertTrue(shown(R.id.iv_close_camera));
        click(R.id.widget_camera);
        assertTrue(idleUntil(() -> !room().cameraClosed));
        assertFalse(publisher("pushBlack"));
    }

    @Test
    public void micToggleMutesThePublisherAndTheRoom() throws Exception {
        openRoom();
        startLive();
        // A click mutes the room on the backend and makes the publisher send video only; a second
        // click undoes both.
        click(R.id.widget_mic);
        assertTrue(idleUntil(() -> room().muted));
        assertTrue(publisher("sendVideoOnly"));
        click(R.id.widget_mic);
        assertTrue(idleUntil(() -> !room().muted));
        assertFalse(publisher("sendVideoOnly"));
    }

    @Test
    public void checkInNeedsTheLiveAndShowsTheOnlineCount() throws Exception {
        openRoom();
        click(R.id.iv_function);
        assertTrue(shown(R.id.more_function_layout));
        // The check runs after 350 ms, past the 300 ms fade, when the open panel has hidden both
        // the title bar and the functional area.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(350));
        assertFalse(shown(R.id.rl_title) || shown(R.id.ll_functional_area));
        click(R.id.tv_check_in);
        // Check-in before the live has started is refused with a toast.
        assertEquals("请先开始直播", Host.toast());
        startLive();
        click(R.id.tv_check_in);
        // One second lets the panel's 300 ms close finish before its visibility is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shown(R.id.more_function_layout));
        assertTrue(shown(R.id.check_in_layout));
        assertEquals("签到中，在线 1 人", text(R.id.check_in_layout));
    }
}
