/*
 * Starts a LiveBackend on loopback and points SDKParams.BASE_URL at it. It then launches the
 * screen in push-only mode if the rtmpUrl property is set, or as the room named by the token and
 * title properties if not, and lets the main looper run for the given number of seconds. Last it
 * prints the toast, if any, and then either that the screen closed or the shown texts of its
 * window. Nothing is asserted.
 */
package com.weldemex.taurus;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldemex.taurus.utils.SDKParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import livebackend.LiveBackend;

/** The README's start: a host activity calls launch(...), and the screen's texts are printed. */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void run() throws Exception {
        Host.setUpPhone();
        // HTTP port 0 lets the system pick a free port, which baseUrl() then reports; the one room
        // is registered under the token demo, the same default that launch uses below.
        LiveBackend backend = new LiveBackend(0, Integer.getInteger("mqttPort", 1883), "demo").start();
        SDKParams.BASE_URL = backend.baseUrl();
        String rtmpUrl = System.getProperty("rtmpUrl");
        Host.launch(() -> {
            if (rtmpUrl != null) {
                StreamLiveActivity.launch(rtmpUrl);
            } else {
                StreamLiveActivity.launch(System.getProperty("token", "demo"), System.getProperty("title", "演示直播间"));
            }
        });
        // Real time and looper time advance together in 10 ms steps, so that work done on other
        // threads, such as the MQTT client's callbacks, has time to post to the main looper before
        // it is run; with seconds=3 that is about 300 steps.
        for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 3); System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        String toast = Host.toast();
        if (toast != null) {
            System.out.println("toast: " + toast);
        }
        if (Host.activity.isFinishing()) {
            System.out.println("the screen closed");
        } else {
            print(Host.activity.getWindow().getDecorView());
        }
        backend.stop();
    }

    /**
     * Depth-first walk; the loop's instanceof test makes a view that is not a ViewGroup end with
     * no children.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
