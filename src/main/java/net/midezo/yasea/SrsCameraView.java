package net.midezo.yasea;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.seu.magicfilter.utils.MagicFilterType;

import app.support.CrashReporter;

import java.util.List;
import java.util.Locale;

/**
 * Camera preview of the broadcaster. The preview is drawn on this surface, and every preview frame
 * (NV21) is handed to the frame listener, which feeds the encoder.
 */
public class SrsCameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public Camera camera;
    public int cameraId = -1;
    public int previewWidth = 640;
    public int previewHeight = 480;
    public MagicFilterType filter;
    public PreviewFrameListener frameListener;
    public boolean surfaceReady;
    /**
     * The open camera's mounting angle, read when it opens.
     */
    public int sensorOrientation;

    public SrsCameraView(Context context) {
        this(context, null);
    }

    public SrsCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * The open camera, or null while the camera is stopped.
     */
    public Camera getCamera() {
        return camera;
    }

    /**
     * A negative id picks the first front camera, or camera 0 when there is none.
     */
    public void setCameraId(int id) {
        if (id < 0) {
            id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    id = i;
                    break;
                }
            }
        }
        this.cameraId = id;
    }

    public int getCameraId() {
        return cameraId;
    }

    /**
     * How far clockwise the camera's picture must be turned to stand upright on the device held
     * in portrait: 90 for most back cameras, 270 for most front ones.
     */
    public int getSensorOrientation() {
        return sensorOrientation;
    }

    /**
     * Opens the camera and starts the preview at the current preview size. Returns false when no
     * camera could be opened.
     */
    public boolean startCamera() {
        if (camera != null)
            return true;
        try {
            if (cameraId < 0)
                setCameraId(-1);
            camera = Camera.open(cameraId);
            if (camera == null)
                return false;
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            sensorOrientation = info.orientation;
            Camera.Parameters params = camera.getParameters();
            params.setPreviewSize(previewWidth, previewHeight);
            camera.setParameters(params);
            applyFilter();
            camera.setPreviewCallback(this);
            if (surfaceReady)
                camera.setPreviewDisplay(getHolder());
            camera.startPreview();
            return true;
        } catch (Exception e) {
            CrashReporter.report(e, false);
            stopCamera();
            return false;
        }
    }

    public void stopCamera() {
        if (camera != null) {
            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
            } catch (Exception e) {
                CrashReporter.report(e, false);
            }
            camera.release();
            camera = null;
        }
    }

    /**
     * Sets the preview size used by the next startCamera, and by the running camera at once.
     * Returns the size in effect.
     */
    public int[] setPreviewResolution(int width, int height) {
        previewWidth = width;
        previewHeight = height;
        if (camera != null) {
            camera.stopPreview();
            try {
                Camera.Parameters params = camera.getParameters();
                params.setPreviewSize(width, height);
                camera.setParameters(params);
            } catch (RuntimeException e) {
                CrashReporter.report(e, false);
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            camera.startPreview();
        }
        return new int[]{previewWidth, previewHeight};
    }

    /**
     * Applies the filter as the camera's colour effect of the same name (mono, sepia, negative...);
     * a filter the camera has no effect for shows the plain picture.
     */
    public void setFilter(MagicFilterType type) {
        this.filter = type;
        if (camera != null) {
            applyFilter();
        }
    }

    public final void applyFilter() {
        Camera.Parameters params = camera.getParameters();
        List<String> effects = params.getSupportedColorEffects();
        if (effects == null)
            return;
        String effect = Camera.Parameters.EFFECT_NONE;
        if (filter != null) {
            String name = filter.name().toLowerCase(Locale.US);
            if (effects.contains(name))
                effect = name;
        }
        if (effects.contains(effect)) {
            params.setColorEffect(effect);
            camera.setParameters(params);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        PreviewFrameListener listener = frameListener;
        if (listener != null)
            listener.onPreviewFrame(data, previewWidth, previewHeight);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (Exception e) {
                CrashReporter.report(e, false);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    /**
     * Receives each NV21 preview frame with its size.
     */
    public interface PreviewFrameListener {
        void onPreviewFrame(byte[] data, int width, int height);
    }
}
