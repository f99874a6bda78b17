/*
 * Draws face-mask graphics over a camera preview by mapping preview-image coordinates onto this
 * view's canvas. setPreviewSize stores the image size with the longer side in imageWidth and
 * clears scaleComputed, so the next onDraw derives scaleX and scaleY from the canvas size before
 * asking each Graphic to draw. Every Graphic reads the overlay's shared scale, offset and
 * frontFacing fields through its helper methods. clearGraphics and setMaskName hold lock while
 * they walk the set, and both cast every entry to FaceMaskGraphic.
 */
package com.mobile.eris.broadcast.facefilter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.vision.face.Face;

import app.broadcast.ui.BroadcastEffects;
import app.facemask.drawing.FaceMaskGraphic;
import app.support.CrashReporter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class GraphicOverlay extends View {
    public final Object lock = new Object();
    public final Object drawLock = new Object();
    public int imageWidth;
    public int imageHeight;

    public int offset = 0;
    public float scaleX = 1, scaleY = 1;

    public boolean scaleComputed = false, frontFacing;

    /**
     * Single add or remove calls are synchronized by the wrapper, while the loops in clearGraphics
     * and setMaskName hold lock while they iterate.
     */
    public Set<Graphic> graphics = Collections.synchronizedSet(new HashSet<Graphic>());
    public String maskName;
    public BroadcastEffects.BroadcastEffectsCallback callBack;

    /**
     * Only the drawable of each graphic is dropped, and the graphics stay in the set. An entry
     * that is not a FaceMaskGraphic throws ClassCastException here.
     */
    public void clearGraphics() {
        synchronized (lock) {
            for (Graphic graphic : graphics)
                ((FaceMaskGraphic) graphic).drawable = null;
        }
    }

    /**
     * Base for anything drawn on one overlay. Subclasses draw in canvas space, using the helpers
     * to turn image coordinates into canvas coordinates from the overlay's current scale, offset
     * and facing.
     */
    public abstract static class Graphic {

        public GraphicOverlay overlay;


        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);


        public float scaleY(float vertical) {
            return vertical * overlay.scaleY;
        }

        /**
         * Scales by scaleX, not scaleY, then shifts by offset: with scaleX 2 and offset 10, y 50
         * becomes 110.
         */
        public float translateY(float y) {
            return y * overlay.scaleX + overlay.offset;
        }

        /**
         * Front-facing input passes through unscaled. Otherwise x is mirrored against imageHeight:
         * with imageHeight 480, x 100 becomes 380.
         */
        public float translateX(float x) {
            if (overlay.frontFacing) return x;
            else return overlay.imageHeight - x;
        }

        public float translateCenterX(float left, float right) {
            if (overlay.frontFacing) return (left + right) / 2.0f;
            else return overlay.imageHeight - (left + right) / 2.0f;
        }

        /**
         * When mirrored, the right edge becomes the new left edge: with imageHeight 480, x 100 and
         * width 80, the result is 300.
         */
        public float translateFaceX(Face face) {
            if (overlay.frontFacing) return face.getPosition().x;
            else
                return overlay.imageHeight - face.getPosition().x - face.getWidth();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BroadcastEffects.BroadcastEffectsCallback getCallBack() {
        return callBack;
    }

    public Set<Graphic> getGraphics() {
        return graphics;
    }

    public String getMaskName() {
        return maskName;
    }

    public void setCallBack(BroadcastEffects.BroadcastEffectsCallback callBack) {
        this.callBack = callBack;
    }

    /**
     * Sets frontFacing, which turns off the mirroring in the Graphic helpers.
     */
    public void setLivePlayer(boolean frontFacing) {
        this.frontFacing = frontFacing;
    }


    /**
     * The longer side always ends up in imageWidth: a 480x640 preview stores imageWidth 640 and
     * imageHeight 480. Clearing scaleComputed makes the next draw recompute the scales.
     */
    public void setPreviewSize(int previewWidth, int previewHeight, int offset) {
        synchronized (lock) {
            imageWidth = previewWidth;
            if (imageWidth < previewHeight) {
                imageWidth = previewHeight;
                imageHeight = previewWidth;
            } else {
                imageHeight = previewHeight;
            }
            this.offset = offset;
            scaleComputed = false;
        }

    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            // Scaling waits until a preview size is known. It is done once and kept until
            // setPreviewSize resets the flag.
            if(imageWidth != 0 && imageHeight !=0 && !scaleComputed) {
                int width = canvas.getHeight();
                int height = canvas.getWidth();

                // Use the longer canvas side against the longer image side.
                if (width < canvas.getWidth()) {
                    width = canvas.getWidth();
                    height = canvas.getHeight();
                }

                // For a 1080x1920 canvas and a 640x480 image, width stays 1920, so scaleX is
                // 1920/640 = 3 and scaleY is 1080/480 = 2.25.
                scaleX = (float) width / (float) imageWidth;
                scaleY = (float) height / (float) imageHeight;
                scaleComputed = true;
            }
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        } catch (Exception e) {
            // An exception from any graphic ends this draw pass early, so the graphics after it
            // are not drawn, and it is reported.
            CrashReporter.instance.report(e, false);
        }

    }

    public void setMaskName(String nameAssetFaceMask) {
        // The name is stored on the overlay outside the lock, and then pushed into each existing
        // graphic under it.
        maskName = nameAssetFaceMask;
        synchronized (lock) {
            for (Graphic graphic : graphics) {
                FaceMaskGraphic item = (FaceMaskGraphic) graphic;
                item.maskName = nameAssetFaceMask;
            }
        }
    }
}
