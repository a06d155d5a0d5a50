package net.ossrs.yasea;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * Stand-in for yasea's SrsCameraView (a device's camera preview): opens and releases the camera
 * with the current id and reports its parameters or its error to the callbacks handler. Draws no
 * preview.
 */
public class SrsCameraView extends GLSurfaceView {
    private CameraCallbacksHandler cameraCallbacksHandler = new CameraCallbacksHandler();
    private Camera camera;
    private int cameraId;

    public SrsCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraCallbacksHandler(CameraCallbacksHandler handler) {
        cameraCallbacksHandler = handler;
    }

    int getCameraId() {
        return cameraId;
    }

    void setCameraId(int id) {
        cameraId = id;
        if (camera != null) {
            stopCamera();
            startCamera();
        }
    }

    void startCamera() {
        try {
            camera = Camera.open(cameraId);
            cameraCallbacksHandler.onCameraParameters(camera.getParameters());
        } catch (RuntimeException e) {
            cameraCallbacksHandler.onError(e);
        }
    }

    void stopCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public static class CameraCallbacksHandler {
        public void onCameraParameters(Camera.Parameters params) {
        }

        public void onError(Exception e) {
        }
    }
}
