package net.ossrs.yasea;

import java.io.IOException;

/** Stand-in for yasea's SrsRecordHandler: the stand-in publisher records nothing, so it reports nothing. */
public class SrsRecordHandler {

    public SrsRecordHandler(SrsRecordListener listener) {
    }

    public interface SrsRecordListener {
        void onRecordPause();

        void onRecordResume();

        void onRecordStarted(String msg);

        void onRecordFinished(String msg);

        void onRecordIllegalArgumentException(IllegalArgumentException e);

        void onRecordIOException(IOException e);
    }
}
