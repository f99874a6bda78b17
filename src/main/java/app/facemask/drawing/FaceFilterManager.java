/*
 * Drives face-mask detection for a live broadcast screen. The constructor picks a preview size,
 * finds the overlay view and records its window offset. It then builds a Google Vision face
 * detector whose MultiProcessor gives each detected face a FaceTracker, and that tracker adds,
 * updates and removes a FaceMaskGraphic in the overlay under overlay.lock. Without a camera view
 * the manager runs in live-player mode: startPlayerDetection feeds the played stream's frames to
 * the detector through a texture listener and a worker thread on the activity's first player.
 * stopDetection and clearOverlay tear this down, and in live-player mode the shared detector
 * survives unless the stop is forced.
 */
package app.facemask.drawing;

import android.content.Context;
import android.graphics.Point;
import android.view.TextureView;

import com.erra.dating.app.R;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.broadcast.facefilter.GraphicOverlay;

import app.broadcast.ui.FrameCaptureListener;
import app.broadcast.ui.FrameProcessor;
import app.broadcast.ui.PlaybackController;
import app.broadcast.ui.IntPair;
import app.image.LayoutUtils;
import app.support.CrashReporter;

import net.midezo.yasea.SrsCameraView;

public class FaceFilterManager {

    public GraphicOverlay overlay;
    public FaceDetector detector = null;
    public int overlayTop = 0;
    public FaceFilterHolder faceFilterHolder;
    public LiveVideoBroadcastActivity activity;
    /**
     * Reset to false by clearOverlay.
     */
    public boolean detecting = false;
    /**
     * Pixel width (first) and height (second) handed to FrameCaptureListener.
     */
    public IntPair previewSize;
    /**
     * True when no camera view was given; it decides whether the player's stream is analysed and
     * whether stopDetection keeps the detector.
     */
    public boolean livePlayer;

    public SrsCameraView cameraView;

    public FaceFilterManager(LiveVideoBroadcastActivity activity, SrsCameraView cameraView) {
        try {
            this.cameraView = cameraView;
            this.activity = activity;
            Point size = LayoutUtils.getScreenSize(activity);
            // No camera view means a played stream is shown instead of the device camera, so
            // previewSize is left for the fallback below.
            if (cameraView == null) {
                livePlayer = true;
            }
            else {
                // Without a camera the height defaults to 240 and the width follows the screen's
                // aspect, e.g. a 1080x1920 screen gives 240*1920/1080 = 426.
                int w = 240 * size.y / size.x;
                int h = 240;
                if (cameraView.getCamera() != null) {
                    h = cameraView.getCamera().getParameters().getPreviewSize().height;
                    w = cameraView.getCamera().getParameters().getPreviewSize().width;
                }
                w = Math.round(w * 1.f);
                h = Math.round(h * 1.f);
                // Small previews are scaled up to a height of 80 while keeping their ratio, e.g.
                // 120x60 becomes 80*120/60 = 160 by 80.
                if (h < 80) {
                    w = 80 * w / h;
                    h = 80;
                }
                previewSize = new IntPair(w, h);
            }
            // Reached in live-player mode: the height is 80 and the width follows the screen
            // aspect, e.g. 80*1920/1080 = 142 on a 1080x1920 screen.
            if (previewSize == null) {
                int w = 80 * size.y / size.x;
                int h = 80;
                previewSize = new IntPair(w, h);
            }

            overlay = (GraphicOverlay) activity.findViewById(R.id.broadcast_graphicoverlay_view);
            overlay.setLivePlayer(livePlayer);

            // overlayTop is the live video view's top edge in window coordinates, which is index 1
            // of the location array.
            int liveplayerlocation[] = new int[2];
            activity.findViewById(R.id.live_video_view).getLocationInWindow(liveplayerlocation);
            overlayTop = liveplayerlocation[1];

            // Order matters: the detector must exist before startPlayerDetection, which returns
            // without one, and clearPreviewSurface stops any earlier worker before a new one is
            // started.
            createDetector();
            clearPreviewSurface();
            startPlayerDetection();
        }
        catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    /**
     * Also stops the player's frame pipeline through clearPreviewSurface. The holder and its
     * processor's detector are released under the holder's lock so no frame is handled
     * mid-release. The shared detector is released only when forced or outside live-player mode,
     * so startPlayerDetection can reuse it otherwise.
     */
    public void stopDetection(boolean force) {
        try {
            clearPreviewSurface();
            if (faceFilterHolder != null) {
                synchronized (faceFilterHolder.lock) {
                    faceFilterHolder.release();
                    FaceFilterHolder.FrameProcessor frameProcessor = faceFilterHolder.frameProcessor;
                    frameProcessor.detector.release();
                    frameProcessor.detector = null;
                }
                faceFilterHolder = null;
            }
            if (force || !livePlayer) {
                if (detector != null) {
                    detector.release();
                    detector = null;
                }
            }
        }
        catch (Exception ex) {
            CrashReporter.instance.report(ex, false);
        }
    }

    /**
     * Does nothing without a player and skips the listener step for a missing or released primary
     * player. Failures here are only logged, while the other methods report theirs.
     */
    public final void clearPreviewSurface() {
        if (activity.getFirstPlayer() != null) {
            PlaybackController player = activity.getFirstPlayer();
            try {
                // detach the surface listener of the player's texture view before stopping it
                PlaybackController.PlayerState holder = player.primaryPlayer;
                if (holder != null && !holder.released) {
                    TextureView view = player.getVideoSurface(holder);
                    if (view != null) {
                        view.setSurfaceTextureListener(null);
                    }
                }
                player.stopWorker();
            }
            catch (Exception ex) {
                CrashReporter.instance.log(ex);
            }
        }
    }

    /**
     * In live-player mode the played stream's frames go to the detector: the texture view's
     * listener stacks snapshots on the player, whose worker hands them on. Without a detector
     * (none operational on the device) the stream plays without masks.
     */
    public final void startPlayerDetection() {
        PlaybackController player = activity.getFirstPlayer();
        // Each of these conditions leaves the stream playing without masks, e.g. a camera
        // broadcast or a detector that was not operational.
        if (!livePlayer || detector == null || player == null || player.primaryPlayer == null) {
            return;
        }
        TextureView view = player.getVideoSurface(player.primaryPlayer);
        if (view != null) {
            view.setSurfaceTextureListener(new FrameCaptureListener(player, detector, view, previewSize.first, previewSize.second));
            // The worker thread is stored on the player so clearPreviewSurface can stop it later.
            player.worker = new Thread(new FrameProcessor(player, view, detector));
            player.worker.start();
        }
    }

    /**
     * A soft clear (hard false) does nothing while the overlay has a callback set; a hard clear
     * always runs. Detection is then stopped without forcing, so in live-player mode the detector
     * is kept.
     */
    public void clearOverlay(boolean hard) {
        try {
            if (!hard && overlay.getCallBack() != null) {
                return;
            }
            stopDetection(false);
            if (overlay != null) {
                overlay.clearGraphics();
                overlay.setMaskName(null);
                overlay.setCallBack(null);
                // Each graphic's face is reset under overlay.lock, the same lock the trackers hold
                // when adding or removing; every entry is treated as a FaceMaskGraphic.
                synchronized (overlay.lock) {
                    for (GraphicOverlay.Graphic graphic : overlay.graphics) {
                        FaceMaskGraphic gr = (FaceMaskGraphic)graphic;
                        gr.updateFace(null);
                    }
                }
                // postInvalidate is used so the redraw request also works from a non-UI thread.
                overlay.postInvalidate();
            }
            detecting = false;
        }
        catch (Exception ex) {
            CrashReporter.instance.report(ex, true);
        }
    }

    /**
     * Detects landmarks in accurate mode without classification or tracking, and ignores faces
     * whose width is below 0.4 of the image width.
     */
    public final void createDetector() {
        Context context = activity.getApplicationContext();
        detector =
                new FaceDetector.Builder(context)
                        .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
                        .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                        .setMode(FaceDetector.ACCURATE_MODE)
                        .setTrackingEnabled(false)
                        .setMinFaceSize(0.4f)
                        .build();


        // A detector that is not operational is dropped, leaving detector null, which
        // startPlayerDetection and stopDetection both check.
        if (!detector.isOperational()) {
            detector = null;
            return;
        }
        detector.setProcessor(new MultiProcessor.Builder<>(new FaceTrackerFactory()).build());
    }

    /**
     * The MultiProcessor calls this for each new face, so every face gets its own tracker bound to
     * the manager's overlay.
     */
    public class FaceTrackerFactory implements MultiProcessor.Factory<Face> {
        public FaceTrackerFactory() {
        }

        @Override
        public Tracker<Face> create(Face face) {
            return new FaceTracker(overlay);
        }
    }

    /**
     * Keeps one FaceMaskGraphic per tracked face; the graphic is created in onNewItem, or lazily
     * in onUpdate if it is still null.
     */
    public class FaceTracker extends Tracker<Face> {

        public GraphicOverlay overlay;
        public FaceMaskGraphic faceGraphic;

        public FaceTracker(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        //Start tracking the detected face instance within the face overlay.
        @Override
        public void onNewItem(int faceId, Face item) {
            faceGraphic = new FaceMaskGraphic(FaceFilterManager.this.overlay);
        }

        //Update the position/characteristics of the face within the overlay.
        @Override
        public void onUpdate(Detector.Detections<Face> detectionResults, Face face) {
            if (faceGraphic == null) {
                faceGraphic = new FaceMaskGraphic(FaceFilterManager.this.overlay);
            }
            // The mask name is copied on every update, so a mask change on the overlay reaches
            // existing faces on their next frame. Adding happens under overlay.lock, matching
            // clearOverlay and onDone.
            synchronized (overlay.lock) {
                faceGraphic.maskName = overlay.maskName;
                overlay.graphics.add(faceGraphic);
            }
            faceGraphic.updateFace(face);
        }

        /**
         * Left empty, so a face that drops out for a frame keeps its last graphic until onDone
         * removes it.
         */
        @Override
        public void onMissing(Detector.Detections<Face> detectionResults) {
        }


        //Called when the face is assumed to be gone for good. Remove the graphic annotation
        //from the overlay.

        @Override
        public void onDone() {
            // The size is read before removal, so a redraw is requested unless the list was
            // already empty.
            int size = overlay.graphics.size();
            synchronized (overlay.lock) {
                overlay.graphics.remove(faceGraphic);
            }
            if (size > 0) {
                overlay.postInvalidate();
            }
        }

    }


}
