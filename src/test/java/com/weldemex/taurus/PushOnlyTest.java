package com.weldemex.taurus;

import static android.os.Looper.getMainLooper;
import static com.weldemex.taurus.Host.activity;
import static com.weldemex.taurus.Host.click;
import static com.weldemex.taurus.Host.idleUntil;
import static com.weldemex.taurus.Host.publisher;
import static com.weldemex.taurus.Host.shown;
import static com.weldemex.taurus.Host.state;
import static com.weldemex.taurus.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.blankj.utilcode.util.UtilsTransActivity;

import net.ossrs.yasea.SrsPublisher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The push-only screen and what needs no backend: jobs 3, 12, 14, 15, 16 and 19. */
@RunWith(RobolectricTestRunner.class)
public class PushOnlyTest {

    @Before
    public void setUp() {
        Host.setUpPhone();
    }

    private static void launchPush() {
        Host.launch(() -> StreamLiveActivity.launch("rtmp://127.0.0.1/live/phone"));
    }

    @Test
    public void pushOnlyPublishesToTheGivenUrl() throws Exception {
        launchPush();
        // The connected state is set only once the posted RTMP reports have run on the main
        // looper, hence the wait.
        assertTrue(idleUntil(() -> state("isRtmpConnected")));
        assertEquals("手机直播", text(R.id.tv_title));
        // The start button, chat list, title functions, function button and chat input all stay
        // hidden when only a push URL is given.
        for (int id : new int[]{R.id.tv_start_live, R.id.rv_live_chat, R.id.ll_title_functional, R.id.iv_function, R.id.et_chat_input}) {
            assertFalse(shown(id));
        }
        assertEquals("rtmp://127.0.0.1/live/phone", publisher("rtmpUrl"));
        assertTrue(publisher("cameraStarted"));
        click(R.id.widget_mic);
        assertTrue(publisher("sendVideoOnly"));
    }

    @Test
    public void anEmptyUrlClosesTheScreen() {
        // An empty URL gives a toast and finishes the screen at once, with no publisher started.
        Host.launch(() -> StreamLiveActivity.launch(""));
        assertEquals("推流地址不能为空", Host.toast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backArrowAndTitleCloseTheScreen() {
        // Each pass launches a new screen, since the one before it is already finishing.
        for (int id : new int[]{R.id.iv_back, R.id.tv_title}) {
            launchPush();
            click(id);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void refusedPermissionsShowTheDialogWhoseButtonsClose() {
        Application app = RuntimeEnvironment.getApplication();
        // Denying CAMERA makes the permission request from the launch fail, which is what brings
        // up the dialog.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        for (int button : new int[]{R.id.btn_confirm, R.id.btn_cancel}) {
            launchPush();
            // utilcodex asks in an activity of its own; the user taps "deny"
            Activity asking = Robolectric.buildActivity(UtilsTransActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
            asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
            // Runs what the permission result posted, so that the dialog is up before its button
            // is clicked.
            shadowOf(getMainLooper()).idle();
            Host.clickDialog(button);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void switchCameraCyclesTheCameraId() {
        launchPush();
        SrsPublisher publisher = state("mPublisher");
        // The camera id goes from 0 to 1 on the first tap and back to 0 on the second.
        click(R.id.widget_camera_reverse);
        assertEquals(1, publisher.getCameraId());
        click(R.id.widget_camera_reverse);
        assertEquals(0, publisher.getCameraId());
    }

    @Test
    public void tappingTheCameraViewOrOverlayTogglesTheBars() {
        launchPush();
        for (int id : new int[]{R.id.glsurfaceview_camera, R.id.include_close_camera_layout}) {
            click(id);
            assertFalse(shown(R.id.rl_title) || shown(R.id.ll_functional_area));
            click(id);
            assertTrue(shown(R.id.rl_title) && shown(R.id.ll_functional_area));
        }
    }

    @Test
    public void anEncoderErrorToastsAndStopsPublishing() {
        ShadowMediaCodecList.reset();
        launchPush();
        assertEquals("设备没有 H.264 硬件编码器", Host.toast());
        assertNull(publisher("rtmpUrl"));
        assertFalse(state("isRtmpConnected"));
    }
}
