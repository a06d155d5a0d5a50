package com.weldemex.taurus;

import static android.os.Looper.getMainLooper;
import static com.weldemex.taurus.Host.field;
import static com.weldemex.taurus.Host.shown;
import static com.weldemex.taurus.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.blankj.utilcode.util.UtilsTransActivity;

import net.ossrs.yasea.SrsPublisher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Jobs 15 and 16: the push-only screen, and leaving it by the back arrow or the title. */
@RunWith(RobolectricTestRunner.class)
public class PushOnlyTest {

    @Before
    public void setUp() {
        Host.setUpPhone();
        Host.grantPermissions();
    }

    private static StreamLiveActivity launchPush() {
        return Host.launch(() -> StreamLiveActivity.launch("rtmp://127.0.0.1/live/phone")).get();
    }

    @Test
    public void pushOnlyPublishesToTheGivenUrl() {
        StreamLiveActivity activity = launchPush();
        Host.idleUntil(() -> field(activity, "isRtmpConnected"));
        assertEquals("手机直播", text(activity, R.id.tv_title));
        for (int id : new int[]{R.id.tv_start_live, R.id.rv_live_chat, R.id.ll_title_functional, R.id.iv_function, R.id.et_chat_input}) {
            assertFalse(shown(activity, id));
        }
        assertEquals("rtmp://127.0.0.1/live/phone", field(field(activity, "mPublisher"), "rtmpUrl"));
        assertTrue(activity.<com.weldemex.taurus.widget.LiveFunctionWidget>findViewById(R.id.widget_mic).isToggleEnabled());
    }

    @Test
    public void anEmptyUrlClosesTheScreen() {
        StreamLiveActivity activity = Host.launch(() -> StreamLiveActivity.launch("")).get();
        assertEquals("推流地址不能为空", Host.toast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backArrowAndTitleCloseTheScreen() {
        for (int id : new int[]{R.id.iv_back, R.id.tv_title}) {
            StreamLiveActivity activity = launchPush();
            activity.findViewById(id).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void refusedPermissionsShowTheDialogWhoseButtonsClose() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        for (int button : new int[]{R.id.btn_confirm, R.id.btn_cancel}) {
            StreamLiveActivity activity = launchPush();
            Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity asking = Robolectric.buildActivity(UtilsTransActivity.class, ask).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
            asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
            shadowOf(getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void switchCameraCyclesTheCameraId() {
        StreamLiveActivity activity = launchPush();
        SrsPublisher publisher = field(activity, "mPublisher");
        activity.findViewById(R.id.widget_camera_reverse).performClick();
        assertEquals(1, publisher.getCameraId());
        activity.findViewById(R.id.widget_camera_reverse).performClick();
        assertEquals(0, publisher.getCameraId());
    }

    @Test
    public void tappingTheCameraViewOrOverlayTogglesTheBars() {
        StreamLiveActivity activity = launchPush();
        for (int id : new int[]{R.id.glsurfaceview_camera, R.id.include_close_camera_layout}) {
            activity.findViewById(id).performClick();
            assertFalse(shown(activity, R.id.rl_title) || shown(activity, R.id.ll_functional_area));
            activity.findViewById(id).performClick();
            assertTrue(shown(activity, R.id.rl_title) && shown(activity, R.id.ll_functional_area));
        }
    }

    @Test
    public void anEncoderErrorToastsAndStopsPublishing() {
        ShadowMediaCodecList.reset();
        StreamLiveActivity activity = launchPush();
        assertEquals("设备没有 H.264 硬件编码器", Host.toast());
        assertEquals(null, field(field(activity, "mPublisher"), "rtmpUrl"));
        assertFalse(field(activity, "isRtmpConnected"));
    }
}
