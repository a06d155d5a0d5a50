/*
 * Only connecting, connected and stopped can be reported here, whereas the library's handler also
 * has notify methods for the listener's other callbacks.
 */
package com.github.faucamp.simplertmp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.SocketException;

/** Stand-in for simplertmp's RtmpHandler: hands the RTMP pusher's reports to its listener on the main thread. */
public class RtmpHandler extends Handler {
    private final RtmpListener listener;

    public RtmpHandler(RtmpListener listener) {
        super(Looper.getMainLooper());
        this.listener = listener;
    }

    public void notifyRtmpConnecting(String msg) {
        post(() -> listener.onRtmpConnecting(msg));
    }

    public void notifyRtmpConnected(String msg) {
        post(() -> listener.onRtmpConnected(msg));
    }

    public void notifyRtmpStopped() {
        post(listener::onRtmpStopped);
    }

    public interface RtmpListener {
        void onRtmpConnecting(String msg);

        void onRtmpConnected(String msg);

        void onRtmpVideoStreaming();

        void onRtmpAudioStreaming();

        void onRtmpStopped();

        void onRtmpDisconnected();

        void onRtmpVideoFpsChanged(double fps);

        void onRtmpVideoBitrateChanged(double bitrate);

        void onRtmpAudioBitrateChanged(double bitrate);

        void onRtmpSocketException(SocketException e);

        void onRtmpIOException(IOException e);

        void onRtmpIllegalArgumentException(IllegalArgumentException e);

        void onRtmpIllegalStateException(IllegalStateException e);
    }
}
