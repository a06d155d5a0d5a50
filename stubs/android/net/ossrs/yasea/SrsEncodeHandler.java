package net.ossrs.yasea;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for yasea's SrsEncodeHandler: hands the encoder's reports to its listener on the main thread. */
public class SrsEncodeHandler extends Handler {
    private final SrsEncodeListener listener;

    public SrsEncodeHandler(SrsEncodeListener listener) {
        super(Looper.getMainLooper());
        this.listener = listener;
    }

    public void notifyEncodeIllegalArgumentException(IllegalArgumentException e) {
        post(() -> listener.onEncodeIllegalArgumentException(e));
    }

    public interface SrsEncodeListener {
        void onNetworkWeak();

        void onNetworkResume();

        void onEncodeIllegalArgumentException(IllegalArgumentException e);
    }
}
