/*
 * Puts a per-mask image over a tracked face and keeps it placed frame by frame. updateFace stores
 * the newest face, loads the mask asset once and asks for a redraw. draw then refreshes the
 * landmark fields and builds a box from the static per-mask tables in a fixed order: size,
 * horizontal position and shift, vertical anchor, vertical shift. drawDrawable rotates the canvas
 * about the eye midpoint and paints the image. Landmark, anchor and rotation fields persist
 * between frames, so an input missing from one frame reuses the previous value.
 */
package app.facemask.drawing;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.mobile.eris.broadcast.facefilter.GraphicOverlay;

import app.broadcast.ui.BroadcastEffects;
import app.support.CrashReporter;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Overlay graphic that puts a mask image from the app's assets over a detected face. The image is
 * loaded on the first face update, sized from the face width, placed by landmarks and rotated by
 * the head's roll. When the overlay has a callback, drawing goes to that callback instead.
 */
public class FaceMaskGraphic extends GraphicOverlay.Graphic {
    /**
     * Loaded lazily by updateFace the first time a maskName is set; once non-null it is never
     * reloaded, so changing maskName later keeps the old image.
     */
    public Drawable drawable;
    /**
     * Box size in overlay coordinates, recomputed by draw on every frame before placement uses it.
     */
    public float scaledWidth = 0f;
    public float scaledHeight = 0f;
    /**
     * Box corner; draw rewrites both each frame, and placeVertically and alignTop adjust top after
     * draw seeds it.
     */
    public float left = 0f;
    public float top = 0f;
    /**
     * Reference face position compared against the current one in updateFace; reset to zero
     * whenever a new drawable is loaded.
     */
    public float lastFaceX = 0;
    public float lastFaceY = 0;
    /**
     * Pivot for the rotation in drawDrawable; only updated when both eyes are known, so otherwise
     * the previous pivot (initially 0,0) is used.
     */
    public float anchorX = 0;
    public float anchorY = 0;
    /**
     * Reused for every draw and reset before each rotation, so no transform carries over between
     * frames.
     */
    public Matrix matrix = new Matrix();
    /**
     * Roll angle from the face's Euler Z, kept from the last frame if drawDrawable runs without a
     * face.
     */
    public float rotation;
    /**
     * Last known landmark positions in detector coordinates, filled by updateLandmarks and read by
     * draw and placeVertically.
     */
    public PointF leftEye = null;
    public PointF rightEye = null;
    public PointF leftMouth = null;
    public PointF rightMouth = null;
    public PointF noseBase = null;
    public PointF chin = null;
    public PointF leftCheek = null;
    public PointF rightCheek = null;
    /**
     * Volatile so a face stored by updateFace is seen by draw, which can run on a different thread
     * after postInvalidate.
     */
    public volatile Face face;
    /**
     * Asset file name under facemask/; it is also the key into every static table, so it must
     * match the keys exactly, extension included.
     */
    public String maskName;
    // Per-mask placement tweaks, keyed by the mask's asset file name
    public static Map<String, Float> xOffsets = new HashMap<>();
    /**
     * Despite the name, draw adds this to left: a horizontal shift as a fraction of the scaled
     * face width, e.g. 0.025 × 300 = 7.5 px right.
     */
    public static Map<String, Float> yOffsets = new HashMap<>();
    /**
     * Multiplies the scaled face width to give the image width.
     */
    public static Map<String, Float> widthScales = new HashMap<>();
    /**
     * Applied after the aspect-ratio height, stretching the image beyond its intrinsic
     * proportions.
     */
    public static Map<String, Float> heightScales = new HashMap<>();
    /**
     * Chooses how placeVertically sets top: eye, nose, cheek, chin or mouth need an anchorRatios
     * entry too, head does not.
     */
    public static Map<String, String> anchorTypes = new HashMap<>();
    /**
     * Fraction of the image height that lands on the anchor line in alignTop.
     */
    public static Map<String, Float> anchorRatios = new HashMap<>();

    static {
        // A mask missing from a table simply skips that step, so mask 16 only gets the head lift
        // and unlisted masks get plain width-sized placement at the face top.
        yOffsets.put("1_face.png", 0.025f);
        widthScales.put("1_face.png", 0.95f);
        anchorTypes.put("1_face.png", "eye");
        anchorRatios.put("1_face.png", 0.85f);
        yOffsets.put("2_face.png", -0.05f);
        anchorTypes.put("2_face.png", "nose");
        anchorRatios.put("2_face.png", 0.9f);
        xOffsets.put("3_face.gif", 0.2f);
        widthScales.put("3_face.gif", 1f);
        anchorTypes.put("3_face.gif", "head");
        widthScales.put("4_face.png", 1.1f);
        heightScales.put("4_face.png", 1.2f);
        anchorTypes.put("4_face.png", "eye");
        anchorRatios.put("4_face.png", 0.43f);
        yOffsets.put("5_face.png", -0.03f);
        anchorTypes.put("5_face.png", "nose");
        anchorRatios.put("5_face.png", 0.92f);
        widthScales.put("6_face.png", 0.8f);
        anchorTypes.put("6_face.png", "eye");
        anchorRatios.put("6_face.png", 0.81f);
        yOffsets.put("7_face.png", 0.03f);
        xOffsets.put("7_face.png", -0.15f);
        widthScales.put("7_face.png", 1f);
        anchorTypes.put("7_face.png", "head");
        widthScales.put("8_face.png", 0.85f);
        anchorTypes.put("8_face.png", "eye");
        anchorRatios.put("8_face.png", 0.62f);
        anchorTypes.put("9_face.png", "nose");
        anchorRatios.put("9_face.png", 0.92f);
        yOffsets.put("10_face.png", 0.02f);
        widthScales.put("10_face.png", 1.13f);
        heightScales.put("10_face.png", 1.1f);
        anchorTypes.put("10_face.png", "eye");
        anchorRatios.put("10_face.png", 0.35f);
        xOffsets.put("11_face.png", -0.3f);
        widthScales.put("11_face.png", 1f);
        anchorTypes.put("11_face.png", "head");
        xOffsets.put("12_face.gif", -1.5f);
        anchorTypes.put("12_face.gif", "head");
        widthScales.put("13_face.png", 0.55f);
        anchorTypes.put("13_face.png", "cheek");
        anchorRatios.put("13_face.png", 0.9f);
        yOffsets.put("14_face.png", -0.03f);
        anchorTypes.put("14_face.png", "eye");
        anchorRatios.put("14_face.png", 0.67f);
        yOffsets.put("15_face.png", 0.01f);
        xOffsets.put("15_face.png", -0.15f);
        widthScales.put("15_face.png", 1f);
        anchorTypes.put("15_face.png", "head");
        anchorTypes.put("16_face.png", "head");
        xOffsets.put("17_face.png", -0.3f);
        anchorTypes.put("17_face.png", "head");
        xOffsets.put("18_face.png", -0.15f);
        widthScales.put("18_face.png", 1f);
        anchorTypes.put("18_face.png", "head");
        xOffsets.put("19_face.png", -0.1f);
        widthScales.put("19_face.png", 0.9f);
        anchorTypes.put("19_face.png", "head");
        xOffsets.put("20_face.gif", -1.5f);
        anchorTypes.put("20_face.gif", "head");
        yOffsets.put("21_face.png", 0.02f);
        widthScales.put("21_face.png", 1.2f);
        heightScales.put("21_face.png", 1.1f);
        anchorTypes.put("21_face.png", "eye");
        anchorRatios.put("21_face.png", 0.36f);
        yOffsets.put("22_face.png", 0.01f);
        widthScales.put("22_face.png", 1.2f);
        heightScales.put("22_face.png", 1.1f);
        anchorTypes.put("22_face.png", "eye");
        anchorRatios.put("22_face.png", 0.35f);
        widthScales.put("23_face.png", 1.2f);
        heightScales.put("23_face.png", 1.1f);
        anchorTypes.put("23_face.png", "eye");
        anchorRatios.put("23_face.png", 0.42f);
        widthScales.put("24_face.png", 0.76f);
        anchorTypes.put("24_face.png", "cheek");
        anchorRatios.put("24_face.png", 0.8f);
        xOffsets.put("25_face.png", -0.35f);
        widthScales.put("25_face.png", 1f);
        anchorTypes.put("25_face.png", "head");
        yOffsets.put("26_face.png", -0.02f);
        anchorTypes.put("26_face.png", "nose");
        anchorRatios.put("26_face.png", 0.92f);
        yOffsets.put("27_face.png", 0.02f);
        widthScales.put("27_face.png", 1.2f);
        heightScales.put("27_face.png", 1.1f);
        anchorTypes.put("27_face.png", "eye");
        anchorRatios.put("27_face.png", 0.36f);
        xOffsets.put("28_face.png", 0.12f);
        anchorTypes.put("28_face.png", "nose");
        anchorRatios.put("28_face.png", 0.67f);
        yOffsets.put("29_face.png", 0.01f);
        widthScales.put("29_face.png", 1.2f);
        heightScales.put("29_face.png", 1.1f);
        anchorTypes.put("29_face.png", "eye");
        anchorRatios.put("29_face.png", 0.355f);
        xOffsets.put("30_face.png", 0.1f);
        widthScales.put("30_face.png", 0.68f);
        anchorTypes.put("30_face.png", "eye");
        anchorRatios.put("30_face.png", 0.60f);
        xOffsets.put("31_face.png", -0.35f);
        widthScales.put("31_face.png", 0.9f);
        anchorTypes.put("31_face.png", "head");
        xOffsets.put("32_face.png", -0.15f);
        widthScales.put("32_face.png", 0.9f);
        anchorTypes.put("32_face.png", "head");
        widthScales.put("33_face.png", 1.1f);
        heightScales.put("33_face.png", 1.1f);
        anchorTypes.put("33_face.png", "eye");
        anchorRatios.put("33_face.png", 0.43f);
        yOffsets.put("34_face.png", -0.027f);
        widthScales.put("34_face.png", 1.1f);
        anchorTypes.put("34_face.png", "eye");
        anchorRatios.put("34_face.png", 0.92f);
        widthScales.put("35_face.png", 0.92f);
        anchorTypes.put("35_face.png", "nose");
        anchorRatios.put("35_face.png", 0.8f);
        xOffsets.put("36_face.png", -0.2f);
        widthScales.put("36_face.png", 0.85f);
        anchorTypes.put("36_face.png", "head");
        widthScales.put("37_face.png", 1.3f);
        anchorTypes.put("37_face.png", "nose");
        anchorRatios.put("37_face.png", 0.9f);
        widthScales.put("38_face.png", 0.8f);
        anchorTypes.put("38_face.png", "eye");
        anchorRatios.put("38_face.png", 0.8f);
        yOffsets.put("39_face.png", -0.02f);
        widthScales.put("39_face.png", 0.8f);
        anchorTypes.put("39_face.png", "nose");
        anchorRatios.put("39_face.png", 0.93f);
        anchorTypes.put("40_face.png", "nose");
        anchorRatios.put("40_face.png", 0.5f);
        yOffsets.put("41_face.png", -0.05f);
        xOffsets.put("41_face.png", -0.12f);
        widthScales.put("41_face.png", 1f);
        anchorTypes.put("41_face.png", "head");
        yOffsets.put("42_face.png", 0.03f);
        widthScales.put("42_face.png", 1.1f);
        heightScales.put("42_face.png", 1.1f);
        anchorTypes.put("42_face.png", "eye");
        anchorRatios.put("42_face.png", 0.3f);
        anchorTypes.put("43_face.png", "eye");
        anchorRatios.put("43_face.png", 0.72f);
        yOffsets.put("44_face.png", 0.02f);
        widthScales.put("44_face.png", 1.15f);
        heightScales.put("44_face.png", 1.1f);
        anchorTypes.put("44_face.png", "eye");
        anchorRatios.put("44_face.png", 0.36f);
        anchorTypes.put("45_face.png", "eye");
        anchorRatios.put("45_face.png", 0.37f);
        widthScales.put("46_face.png", 0.68f);
        anchorTypes.put("46_face.png", "eye");
        anchorRatios.put("46_face.png", 0.53f);
        xOffsets.put("47_face.png", -0.05f);
        anchorTypes.put("47_face.png", "head");
    }

    public FaceMaskGraphic(final GraphicOverlay overlay) {
        super(overlay);
        System.currentTimeMillis();
    }

    /**
     * Counts updateFace calls since the last reference refresh; it cycles 1..15 and resets to 0.
     */
    public int frameCount = 0;

    /**
     * Called with each new detection result; besides storing the face it performs the one-time
     * asset load and schedules a redraw, and any failure is sent to CrashReporter instead of
     * propagating.
     */
    public void updateFace(final Face face) {
        this.face = face;
        frameCount++;

        try {
            // Loads only when nothing is loaded yet and a mask is chosen, so this runs once per
            // instance.
            if (this.drawable == null && this.maskName != null) {

                String filename = "facemask/" + this.maskName;
                // GIFs go through GifDrawable so they animate; any name containing ".gif" takes
                // this path.
                if (this.maskName.contains(".gif")) {
                    this.drawable = new GifDrawable(this.overlay.getContext().getAssets(), filename);
                } else {
                    // The stream is closed in finally even if decoding throws; the exception still
                    // reaches the outer catch.
                    InputStream stream = this.overlay.getContext().getResources().getAssets().open(filename);
                    try {
                        this.drawable = Drawable.createFromResourceStream(this.overlay.getContext().getResources(), new TypedValue(), stream, null);
                    } finally {
                        stream.close();
                    }
                }

                // Resets the reference so the next comparison starts from the origin for the newly
                // loaded image.
                lastFaceX = 0;
                lastFaceY = 0;
            }
            // Only non-GIF masks track movement; GIF masks skip this and leave frameCount growing.
            if (this.maskName != null && !this.maskName.contains(".gif")) {
                double distanceMoved = Math.hypot((double) this.face.getPosition().x - lastFaceX, (double) this.face.getPosition().y - lastFaceY);
                // Reference position is refreshed every 15 frames
                if (frameCount % 15 == 0) {
                    lastFaceX = this.face.getPosition().x;
                    lastFaceY = this.face.getPosition().y;
                    frameCount = 0;
                }
            }
            // postInvalidate can be called off the UI thread, which lets detector callbacks
            // trigger draw.
            this.overlay.postInvalidate();
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }

    /**
     * Skips drawing until a face exists, and, with no callback, until an image and mask name
     * exist. A callback takes over all drawing; otherwise the box is sized, positioned and passed
     * to drawDrawable.
     */
    @Override
    public void draw(final Canvas canvas) {

        try {
            if (face == null || ((overlay.callBack == null) && (this.drawable == null || this.maskName == null))) {
                return;
            }
            // Runs before both paths, so the callback also gets current points. Landmarks are
            // only ever overwritten, never cleared, so a point missing from this frame keeps its
            // last position.
            updateLandmarks();
            BroadcastEffects.BroadcastEffectsCallback broadcastEffects = overlay.callBack;
            if (broadcastEffects == null) {
                // Width comes from face width run through scaleY, then optionally scaled, e.g. 300
                // × 0.95 = 285.
                scaledWidth = scaleY(face.getWidth());
                if (widthScales.get(this.maskName) != null)
                    scaledWidth = scaledWidth * widthScales.get(this.maskName);
                // Height keeps the image aspect ratio: 285 × 400 / 500 = 228 for a 500×400 image.
                // The division is in float, so a zero intrinsic width gives an infinite or NaN
                // height rather than an exception.
                scaledHeight = scaledWidth * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
                // A height scale of 1.1 then turns 228 into 250.8.
                if (heightScales.get(this.maskName) != null)
                    scaledHeight = scaledHeight * heightScales.get(this.maskName);

                // Unscaled face width, used as the unit for the horizontal shift below.
                float base = scaleY(face.getWidth());

                // With both eyes known the image is centred on the eye midpoint, which also
                // becomes the rotation pivot.
                if (leftEye != null && rightEye != null) {
                    anchorX = scaleY(translateCenterX(leftEye.x, rightEye.x));
                    anchorY = translateY((leftEye.y + rightEye.y) / 2);
                    left = anchorX - (scaledWidth / 2);
                } else {
                    // Without eyes the image is centred inside the face width starting at the
                    // face's translated x, e.g. (300 − 285) / 2 = 7.5 px in.
                    left = (scaleY(face.getWidth()) - scaledWidth) / 2;
                    left = left + scaleY(translateFaceX(face));
                }

                // Horizontal shift from the yOffsets table, measured in face widths.
                if (yOffsets.get(this.maskName) != null)
                    left = left + (base * yOffsets.get(this.maskName));
                // Starting top is the face's top edge; placeVertically may move it or replace it
                // entirely.
                top = translateY(face.getPosition().y);
                placeVertically();
                // Vertical shift from the xOffsets table, measured in image heights, applied after
                // anchoring, e.g. 0.2 × 228 = 45.6 px down.
                if (xOffsets.get(this.maskName) != null)
                    top = top + (scaledHeight * xOffsets.get(this.maskName));
                // Bounds are derived from the final left and top, so every adjustment above must
                // run before this.
                float right = left + scaledWidth;
                float bottom = top + scaledHeight;

                // Rotation is requested, pivoting on anchorX and anchorY as last set.
                drawDrawable(canvas, drawable, anchorX, anchorY, left, top, right, bottom, true);
            } else {
                // The callback receives this graphic, so it can read the landmark fields just
                // refreshed.
                broadcastEffects.draw(canvas, this);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }

    /**
     * Moves top according to the mask's anchor type; it returns without change when the type is
     * unknown or its landmarks are missing, leaving the face top from draw.
     */
    public final void placeVertically() {
        if (anchorTypes.get(this.maskName) != null) {
            String anchorType = anchorTypes.get(this.maskName);
            // Local anchor line in detector coordinates; it shadows the anchorY field, which stays
            // the rotation pivot.
            float anchorY = -1f;

            if ("eye".equals(anchorType) && leftEye != null && rightEye != null) {
                anchorY = (leftEye.y + rightEye.y) / 2f;
            } else if ("chin".equals(anchorType) && chin != null) {
                anchorY = chin.y;
            } else if ("mouth".equals(anchorType) && leftMouth != null && rightMouth != null) {
                anchorY = (leftMouth.y + rightMouth.y) / 2f;
            } else if ("nose".equals(anchorType) && noseBase != null) {
                anchorY = noseBase.y;
            } else if ("head".equals(anchorType)) {
                top = top - translateY(face.getHeight() * 0.3f);
                return;
            } else if ("cheek".equals(anchorType) && leftCheek != null && rightCheek != null) {
                anchorY = (leftCheek.y + rightCheek.y) / 2f;
            } else {
                // Reached for an unknown type or missing landmarks; top keeps its earlier value.
                return;
            }

            // Only reached with a found landmark, so the -1 default never reaches alignTop.
            alignTop(anchorY);
        }

    }

    /**
     * Places the image so a fixed fraction of its height sits on the given detector y; without a
     * ratio top is left untouched.
     */
    public final void alignTop(float y) {
        if (anchorRatios.get(this.maskName) != null) {
            // Maps the detector y to overlay space with the overlay's scale and offset.
            top = overlay.scaleX * y + overlay.offset;
            // Example: anchor at 500 px, ratio 0.85, height 200 gives top = 500 − 170 = 330.
            top = top - anchorRatios.get(this.maskName) * scaledHeight;
        }
    }

    /**
     * Copies the positions of the landmark types this class uses into fields; other types are
     * ignored and absent ones keep their old values.
     */
    public final void updateLandmarks() {
        // With no landmark list every field keeps its previous value.
        boolean usingVision = face.getLandmarks() != null;
        if (usingVision) {
            for (Landmark landmark : face.getLandmarks()) {
                if (landmark.getType() == Landmark.LEFT_EYE) {
                    leftEye = landmark.getPosition();
                } else if (landmark.getType() == Landmark.RIGHT_EYE) {
                    rightEye = landmark.getPosition();
                } else if (landmark.getType() == Landmark.NOSE_BASE) {
                    noseBase = landmark.getPosition();
                } else if (landmark.getType() == Landmark.BOTTOM_MOUTH) {
                    // The chin field is filled from the BOTTOM_MOUTH landmark, so the chin anchor
                    // follows that point.
                    chin = landmark.getPosition();
                } else if (landmark.getType() == Landmark.LEFT_MOUTH) {
                    leftMouth = landmark.getPosition();
                } else if (landmark.getType() == Landmark.RIGHT_MOUTH) {
                    rightMouth = landmark.getPosition();
                } else if (landmark.getType() == Landmark.LEFT_CHEEK) {
                    leftCheek = landmark.getPosition();
                } else if (landmark.getType() == Landmark.RIGHT_CHEEK) {
                    rightCheek = landmark.getPosition();
                }
            }
        }
    }

    /**
     * Draws one image in the given bounds, optionally rotated by the head roll about the pivot. It
     * holds overlay.drawLock for the whole save–draw–restore sequence so drawing under the same
     * lock cannot interleave with the canvas changes.
     */
    public void drawDrawable(Canvas canvas, Drawable drawable, float anchorX, float anchorY, float left, float top, float right, float bottom, boolean rotateImage) {
        try {
            // The inner catch lets canvas.restore run even when rotation or drawing throws, so the
            // canvas state is never left altered.
            synchronized (overlay.drawLock) {
                canvas.save();
                try {
                    if (face != null) {
                        // The roll is negated when overlay.frontFacing is set, so the image turns
                        // the same way as the face on screen.
                        if (overlay.frontFacing)
                            this.rotation = -face.getEulerZ();
                        else
                            this.rotation = face.getEulerZ();
                    }
                    if (rotateImage) {
                        // postRotate on a reset matrix gives a pure rotation about the pivot.
                        matrix.reset();
                        matrix.postRotate(this.rotation, anchorX, anchorY);
                        // setMatrix replaces the canvas transform rather than concatenating, and
                        // the restore below puts the previous one back.
                        canvas.setMatrix(matrix);
                    }
                    if (drawable != null) {
                        // Bounds are truncated to int, e.g. 7.9 becomes 7.
                        drawable.setBounds((int) left, (int) top, (int) right, (int) bottom);
                        drawable.draw(canvas);
                    }
                } catch (Exception e) {
                    CrashReporter.instance.report(e, false);
                }
                // Pairs with the save above and undoes the rotation before other graphics draw.
                canvas.restore();
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }
}
