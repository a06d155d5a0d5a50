package net.ossrs.yasea;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.github.faucamp.simplertmp.RtmpHandler;

import java.util.Arrays;

/**
 * Stand-in for yasea's SrsPublisher (a device: camera, encoder and RTMP pusher): keeps the state
 * that the screen sets and reports through the handlers on the main thread. The hard encoder needs
 * an H.264 encoder on the device. No frame is captured, encoded or sent.
 */
public class SrsPublisher {
    private SrsEncodeHandler encodeHandler;
    private RtmpHandler rtmpHandler;
    private boolean hardEncoder;
    private boolean cameraStarted;
    private int cameraId;
    private boolean pushBlack;
    private boolean sendVideoOnly;
    private String rtmpUrl;

    public SrsPublisher(SrsCameraView view) {
    }

    public void setEncodeHandler(SrsEncodeHandler handler) {
        encodeHandler = handler;
    }

    public void setRtmpHandler(RtmpHandler handler) {
        rtmpHandler = handler;
    }

    /** Nothing is recorded by the stand-in. */
    public void setRecordHandler(SrsRecordHandler handler) {
    }

    public void setPreviewResolution(int width, int height) {
    }

    public void setOutputResolution(int width, int height) {
    }

    public void setVideoHDMode() {
    }

    public void switchToHardEncoder() {
        hardEncoder = true;
    }

    public void setScreenOrientation(int orientation) {
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void switchCameraFace(int id) {
        cameraId = id;
    }

    /** Black frames instead of the camera's. */
    public void setPushBlack(boolean black) {
        pushBlack = black;
    }

    /** Audio off. */
    public void setSendVideoOnly(boolean videoOnly) {
        sendVideoOnly = videoOnly;
    }

    public void startPublish(String url) {
        if (hardEncoder && !hasAvcEncoder()) {
            encodeHandler.notifyEncodeIllegalArgumentException(new IllegalArgumentException("设备没有 H.264 硬件编码器"));
            return;
        }
        rtmpUrl = url;
        rtmpHandler.notifyRtmpConnecting("connecting " + url);
        rtmpHandler.notifyRtmpConnected("connected " + url);
    }

    public void stopPublish() {
        cameraStarted = false;
        rtmpUrl = null;
        rtmpHandler.notifyRtmpStopped();
    }

    private static boolean hasAvcEncoder() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() && Arrays.asList(info.getSupportedTypes()).contains("video/avc")) {
                return true;
            }
        }
        return false;
    }
}
