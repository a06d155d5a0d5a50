package com.weldemex.taurus;

import static com.weldemex.taurus.Host.field;
import static com.weldemex.taurus.Host.shown;
import static com.weldemex.taurus.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 15 and 16: the push-only screen, and leaving it by the back arrow or the title. */
@RunWith(RobolectricTestRunner.class)
public class PushOnlyTest {

    @Before
    public void setUp() {
        Host.setUpPhone();
        Host.grantPermissions();
    }

    @Test
    public void pushOnlyPublishesToTheGivenUrl() {
        StreamLiveActivity activity = Host.launch(() -> StreamLiveActivity.launch("rtmp://127.0.0.1/live/phone")).get();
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
            StreamLiveActivity activity = Host.launch(() -> StreamLiveActivity.launch("rtmp://127.0.0.1/live/phone")).get();
            activity.findViewById(id).performClick();
            assertTrue(activity.isFinishing());
        }
    }
}
