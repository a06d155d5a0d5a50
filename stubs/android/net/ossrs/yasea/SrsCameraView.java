package net.ossrs.yasea;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/** Stand-in for yasea's SrsCameraView (a device's camera preview): draws no preview and reports nothing. */
public class SrsCameraView extends GLSurfaceView {

    public SrsCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraCallbacksHandler(CameraCallbacksHandler handler) {
    }

    public static class CameraCallbacksHandler {
        public void onCameraParameters(Camera.Parameters params) {
        }

        public void onError(Exception e) {
        }
    }
}
