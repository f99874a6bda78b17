/*
 * Animates one face sticker over a camera preview. The constructor maps an effect name to a type
 * number and starts the sticker at a screen corner. Each draw call with a FaceMaskGraphic
 * re-anchors the sticker to the current face landmarks, then lets animate step it towards that
 * point through drawFrame. After arriving, the sticker rests for timeoutMillis, then state goes
 * from 0 to 1 and it flies back to the bottom-right corner. On reaching that corner, or 15 seconds
 * after creation, state reaches 2 and draw returns false; the kiss-cheeks type makes one extra
 * stop at the second cheek. canvas and target are set by draw and read by every placement and
 * frame method.
 */
package app.broadcast.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import app.facemask.drawing.FaceMaskGraphic;
import app.image.LayoutUtils;
import app.support.CrashReporter;
import app.support.DateUtils;

import java.io.Serializable;

public class StickerEffect implements Serializable {

    /**
     * Vertical step per frame, set to screen height over width. One px across and scale px down
     * are then the same fraction (1/width) of each screen side; on a 1080 x 2340 screen scale is
     * about 2.17.
     */
    public float scale = 1.0f;
    /**
     * Time of the first arrival in the current phase, null while still moving. animate measures
     * the rest period from it and clears it when a phase changes.
     */
    public Long startTime = null;
    /**
     * Rest time after arriving, in milliseconds, before the sticker leaves.
     */
    public int timeoutMillis = 8000;
    /**
     * 1 at the first cheek and 2 at the second; only the kiss-cheeks placement and animate read
     * it.
     */
    public int phase = 1;

    /**
     * Anchor point from the last placement, after the target's translate and scale calls; it is
     * passed to drawDrawable with every frame.
     */
    public float startX;
    public float startY;
    /**
     * Type number from 1 to 16. An unknown name leaves it 0, so draw places nothing and the
     * sticker heads for the screen centre set in the constructor.
     */
    public int effectType;

    /**
     * Top-left corner the sticker moves towards. Placements set it on each draw, and draw points
     * it at the bottom-right corner for the exit.
     */
    public float x;
    public float y;
    /**
     * Top-left corner used for the frame drawn now; drawFrame moves it one step towards x and y.
     */
    public float currentX;
    public float currentY;
    /**
     * animate ends the current state once 15 seconds have passed since this time, whatever the
     * state.
     */
    public Long createdTime;
    public Point screenSize;

    /**
     * 0 while entering and resting, 1 while leaving towards the corner, 2 once finished. draw
     * increments it each time animate returns false.
     */
    public int state = 0;
    public Drawable drawable;
    /**
     * Intrinsic size sets the start corner and the overlay's aspect ratio. Android returns -1 when
     * a drawable has none, and placements then keep the 60 dp size.
     */
    public int drawableWidth;
    public int drawableHeight;

    /**
     * Size the sticker is drawn at: 60 dp square until a placement sizes it from the face.
     */
    public float overlayWidth;
    public float overlayHeight;

    /**
     * Set on every draw call. drawFrame draws on canvas, and the placement methods read landmarks
     * from target.
     */
    public Canvas canvas;
    public boolean active;
    public FaceMaskGraphic target;

    public StickerEffect(Context context, Drawable drawable, String effect) {
        this.drawable = drawable;
        this.createdTime = DateUtils.currentTimeMillis();
        screenSize = LayoutUtils.getScreenSize(context);
        this.scale = (1f * this.screenSize.y) / screenSize.x;
        this.overlayWidth = LayoutUtils.dpToPx(context, 60);
        this.overlayHeight = LayoutUtils.dpToPx(context, 60);

        this.drawableWidth = drawable.getIntrinsicWidth();
        this.drawableHeight = drawable.getIntrinsicHeight();

        // Until a placement finds landmarks, the sticker heads for the screen centre. These are
        // integer halves, so a 1081 px width gives 540.
        x = screenSize.x / 2;
        y = screenSize.y / 2;

        // Each known name maps to one type number that draw uses to pick the placement. Names
        // match exactly, case included.
        switch (effect) {
            case "facekisslips":
                effectType = 1;
                break;
            case "facekisscheeks":
                effectType = 2;
                break;
            case "facehammerhead":
                effectType = 3;
                break;
            case "faceslapcheeks":
                effectType = 4;
                break;
            case "facepuncheyes":
                effectType = 5;
                break;
            case "facepinchnose":
                effectType = 6;
                break;
            case "facehearteyes":
                effectType = 7;
                break;
            case "faceflowershead":
                effectType = 8;
                break;
            case "faceheartsrain":
                effectType = 9;
                break;
            case "faceheartsshape":
                effectType = 10;
                break;
            case "faceheartsorbit":
                effectType = 11;
                break;
            case "facelongtongue":
                effectType = 12;
                break;
            case "facemoneyhead":
                effectType = 13;
                break;
            case "facefunnyeyes":
                effectType = 14;
                break;
            case "facenecklace":
                effectType = 15;
                break;
            case "facemakeup":
                effectType = 16;
                break;
        }

        // Start at the bottom-right corner, inset by the drawable's own size. For example, a 120 x
        // 120 drawable on 1080 x 2340 starts at (960, 2220).
        this.currentX = screenSize.x - this.drawableWidth;
        this.currentY = screenSize.y - this.drawableHeight;

        // Pinch-nose enters from the bottom-left instead.
        if (effectType == 6) { //pinch nose
            this.currentX = 0;
            this.currentY = screenSize.y - drawableHeight;
        }

        // Kiss-cheeks rests once per cheek, 4000 ms each, instead of a single 8000 ms rest.
        if (effectType == 2) {
            timeoutMillis = 4000;
        }
    }

    //Funny Eyes
    public final void placeFunnyEyes() {
        // Like every placement, this keeps the previous target and size when the landmarks it
        // needs are missing. Any exception, such as from a null target, is reported and not
        // rethrown.
        try {
            if (target.leftEye != null && target.rightEye != null) {
                // Width is twice the distance between the eyes; eyes at x 100 and 160 give 120
                // before scaling.
                float eyeWidth = Math.abs(target.leftEye.x - target.rightEye.x) + Math.abs(target.leftEye.x - target.rightEye.x);

                // Anchor is the midpoint between the eyes, converted through the target's
                // translate and scale calls as in every placement.
                this.x = target.translateCenterX(target.leftEye.x, target.rightEye.x);
                this.y = (target.leftEye.y + target.rightEye.y) / 2;

                this.x = target.scaleY(this.x);
                this.y = target.translateY(this.y);

                // Height keeps the drawable's aspect ratio: a 200 x 100 drawable at width 240 gets
                // height 120. The guard leaves the 60 dp size when the drawable has no positive
                // size, avoiding division by zero.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    this.overlayWidth = target.scaleY(eyeWidth);
                    this.overlayHeight = (drawableHeight * this.overlayWidth) / drawableWidth;
                }

                // startX and startY keep the anchor for drawDrawable. x and y become the resting
                // top-left: centred across, and a quarter of the width above the eye line.
                this.startX = x;
                this.startY = y;

                x = startX - (this.overlayWidth / 2);
                y = startY - (this.overlayWidth / 4);
            }
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, false);
        }
    }

    //Heart Eyes
    public final void placeHeartEyes() {
        try {
            if (target.leftEye != null && target.rightEye != null) {
                // Twice the eye distance, the same width as funny eyes.
                float eyeWidth = Math.abs(target.leftEye.x - target.rightEye.x) + Math.abs(target.leftEye.x - target.rightEye.x);

                this.x = target.translateCenterX(target.leftEye.x, target.rightEye.x);
                this.y = (target.leftEye.y + target.rightEye.y) / 2;

                this.x = target.scaleY(this.x);
                this.y = target.translateY(this.y);

                if (drawableWidth > 0 && drawableHeight > 0) {
                    this.overlayWidth = target.scaleY(eyeWidth);
                    this.overlayHeight = (drawableHeight * this.overlayWidth) / drawableWidth;
                }

                this.startX = x;
                this.startY = y;

                // Centred on the point between the eyes in both directions.
                x = startX - (this.overlayWidth / 2);
                y = startY - (this.overlayHeight / 2);
            }
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, false);
        }
    }

    //Punch Eyes
    public final void placePunchEyes() {
        try {
            if (target.leftEye != null && target.rightEye != null) {
                // Three times the eye distance: wider than the other two eye placements.
                float eyeWidth = Math.abs(target.leftEye.x - target.rightEye.x) + Math.abs(target.leftEye.x - target.rightEye.x) + Math.abs(target.leftEye.x - target.rightEye.x);

                this.x = target.translateCenterX(target.leftEye.x, target.rightEye.x);
                this.y = (target.leftEye.y + target.rightEye.y) / 2;

                this.x = target.scaleY(this.x);
                this.y = target.translateY(this.y);

                if (drawableWidth > 0 && drawableHeight > 0) {
                    this.overlayWidth = target.scaleY(eyeWidth);
                    this.overlayHeight = (drawableHeight * this.overlayWidth) / drawableWidth;
                }

                this.startX = x;
                this.startY = y;

                x = startX - (this.overlayWidth / 2);
                y = startY - (this.overlayHeight / 2);
            }
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, false);
        }
    }

    //Makeup
    public final void placeMakeup() {
        try {
            if (target.leftMouth != null && target.rightMouth != null) {
                // Width follows the mouth corners and is widened by 20% after scaling.
                float mouthWidth = Math.abs(target.leftMouth.x - target.rightMouth.x);

                this.x = target.translateCenterX(target.leftMouth.x, target.rightMouth.x);
                this.y = (target.leftMouth.y + target.rightMouth.y) / 2;

                this.x = target.scaleY(this.x);
                this.y = target.translateY(this.y);

                if (drawableWidth > 0 && drawableHeight > 0) {
                    this.overlayWidth = target.scaleY(mouthWidth) * 1.2f;
                    this.overlayHeight = (drawableHeight * this.overlayWidth) / drawableWidth;
                }

                this.startX = x;
                this.startY = y;

                x = startX - (this.overlayWidth / 2);
                // Centred across, with a quarter of the height above the mouth centre and the
                // other three quarters below it.
                y = startY - (this.overlayHeight / 4);
            }

        } catch (Exception ex) {
            CrashReporter.instance.report(ex, false);
        }
    }

    //Long Tongue
    public final void placeLongTongue() {
        try {
            if (target.leftMouth != null && target.rightMouth != null) {
                // Here the 20% widening is applied before the target's scaling, not after it.
                float mouthWidth = Math.abs(target.leftMouth.x - target.rightMouth.x) * 1.2f;

                this.x = target.translateCenterX(target.leftMouth.x, target.rightMouth.x);
                this.y = (target.leftMouth.y + target.rightMouth.y) / 2;

                this.x = target.scaleY(this.x);
                this.y = target.translateY(this.y);

                if (drawableWidth > 0 && drawableHeight > 0) {
                    this.overlayWidth = target.scaleY(mouthWidth);
                    this.overlayHeight = (drawableHeight * this.overlayWidth) / drawableWidth;
                }

                this.startX = x;
                this.startY = y;

                // Both offsets use half the width, so a sticker taller than it is wide hangs
                // further below the mouth than above it.
                x = startX - (this.overlayWidth * 0.5f);
                y = startY - (this.overlayWidth * 0.5f);
            }

        } catch (Exception ex) {
            CrashReporter.instance.report(ex, false);
        }
    }

    //Kiss Lips
    public final void placeKissLips() {
        try {
            if (target.leftMouth != null && target.rightMouth != null) {
                float mouthWidth = Math.abs(target.leftMouth.x - target.rightMouth.x);

                this.x = target.translateCenterX(target.leftMouth.x, target.rightMouth.x);
                this.y = (target.leftMouth.y + target.rightMouth.y) / 2;

                this.x = target.scaleY(this.x);
                this.y = target.translateY(this.y);

                if (drawableWidth > 0 && drawableHeight > 0) {
                    // Widened by 20% after scaling, as for makeup.
                    this.overlayWidth = target.scaleY(mouthWidth) * 1.2f;
                    this.overlayHeight = (drawableHeight * this.overlayWidth) / drawableWidth;
                }

                this.startX = x;
                this.startY = y;

                // Centred on the mouth in both directions, unlike makeup, which sits lower.
                x = startX - (this.overlayWidth / 2);
                y = startY - (this.overlayHeight / 2);
            }

        } catch (Exception ex) {
            CrashReporter.instance.report(ex, false);
        }
    }

    //Kiss Cheeks
    public final void placeKissCheeks() {
        try {
            if (target.leftCheek != null && target.rightCheek != null) {
                // Sticker width equals the distance between the two cheeks.
                float mouthWidth = Math.abs(target.leftCheek.x - target.rightCheek.x);

                // phase picks the cheek: left in phase 1, right in phase 2. The height is the mean
                // of both cheeks either way.
                this.x = (phase == 1) ? target.translateX(target.leftCheek.x) : target.translateX(target.rightCheek.x);
                this.y = (target.leftCheek.y + target.rightCheek.y) / 2;

                this.x = target.scaleY(this.x);
                this.y = target.translateY(this.y);

                if (drawableWidth > 0 && drawableHeight > 0) {
                    this.overlayWidth = target.scaleY(mouthWidth);
                    this.overlayHeight = (drawableHeight * this.overlayWidth) / drawableWidth;
                }

                this.startX = x;
                this.startY = y;

                x = startX - (this.overlayWidth / 2);
                // Seventy percent of the height sits above the cheek point.
                y = startY - (this.overlayHeight * 0.7f);
            }

        } catch (Exception ex) {
            CrashReporter.instance.report(ex, false);
        }
    }

    //Pinch Nose
    public final void placePinchNose() {
        try {
            // Needs the nose base for the anchor and the face bounds for the size.
            if (target.noseBase != null && target.face != null) {
                // 110% of the face width, so a 200 px face gives 220 before scaling.
                float faceWidth = target.face.getWidth() * 1.1f;
                float noseWidth = faceWidth;

                this.x = target.translateX(target.noseBase.x);
                this.y = target.noseBase.y;

                this.x = target.scaleY(this.x);
                this.y = target.translateY(this.y);

                if (drawableWidth > 0 && drawableHeight > 0) {
                    this.overlayWidth = target.scaleY(noseWidth);
                    this.overlayHeight = (drawableHeight * this.overlayWidth) / drawableWidth;
                }

                this.startX = x;
                this.startY = y;

                // 80% of the width lies left of the nose base and 40% of the height above it. That
                // is the side this type enters from.
                x = (startX - (this.overlayWidth * 0.8f));
                y = (startY - (this.overlayHeight * 0.4f));
            }

        } catch (Exception ex) {
            CrashReporter.instance.report(ex, false);
        }
    }

    //Slap Cheeks
    public final void placeSlapCheeks() {
        try {
            // Needs both cheeks and the face, though across only the left cheek's x is used.
            if (target.leftCheek != null && target.rightCheek != null && target.face != null) {
                // Double the face width, so a 200 px face gives 400 before scaling, centred on the
                // left cheek.
                float faceWidth = target.face.getWidth() * 2.0f;
                float noseWidth = faceWidth;

                this.x = target.translateX(target.leftCheek.x);
                this.y = (target.leftCheek.y + target.rightCheek.y) / 2;

                this.x = target.scaleY(this.x);
                this.y = target.translateY(this.y);

                if (drawableWidth > 0 && drawableHeight > 0) {
                    this.overlayWidth = target.scaleY(noseWidth);
                    this.overlayHeight = (drawableHeight * this.overlayWidth) / drawableWidth;
                }

                this.startX = x;
                this.startY = y;

                x = (startX - (this.overlayWidth / 2));
                y = (startY - (this.overlayHeight / 2));
            }

        } catch (Exception ex) {
            CrashReporter.instance.report(ex, false);
        }
    }

    //Hammer Head
    public final void placeHammerHead() {
        try {
            if (target.face != null) {
                float faceWidth = target.face.getWidth() * 1.1f;
                float noseWidth = faceWidth;

                // Anchor starts at the face's translated x and its top edge, then moves right by
                // the full sticker width before scaling.
                this.x = target.translateFaceX(target.face);
                this.y = target.face.getPosition().y;

                this.x += noseWidth;

                this.x = target.scaleY(this.x);
                this.y = target.translateY(this.y);

                if (drawableWidth > 0 && drawableHeight > 0) {
                    this.overlayWidth = target.scaleY(noseWidth);
                    this.overlayHeight = (drawableHeight * this.overlayWidth) / drawableWidth;
                }

                this.startX = x;
                this.startY = y;

                // 70% of the width and height lie left of and above the anchor.
                x = (startX - (this.overlayWidth * 0.7f));
                y = (startY - (this.overlayHeight * 0.7f));
            }

        } catch (Exception ex) {
            CrashReporter.instance.report(ex, false);
        }
    }

    //Money Head
    public final void placeMoneyHead() {
        try {
            if (target.rightMouth != null && target.face != null) {
                float faceWidth = target.face.getWidth() * 1.1f;
                float noseWidth = faceWidth;

                // Anchored at the right mouth corner. Only 15% of the width and 10% of the height
                // extend left of and above it, so the sticker lies mostly right of and below that
                // corner.
                this.x = target.translateX(target.rightMouth.x);
                this.y = target.rightMouth.y;

                this.x = target.scaleY(this.x);
                this.y = target.translateY(this.y);

                if (drawableWidth > 0 && drawableHeight > 0) {
                    this.overlayWidth = target.scaleY(noseWidth);
                    this.overlayHeight = (drawableHeight * this.overlayWidth) / drawableWidth;
                }

                this.startX = x;
                this.startY = y;

                x = (startX - (this.overlayWidth * 0.15f));
                y = (startY - (this.overlayHeight * 0.1f));
            }

        } catch (Exception ex) {
            CrashReporter.instance.report(ex, false);
        }
    }

    //Necklace
    public final void placeNecklace() {
        try {
            // chin must be present even though only the face bounds are read.
            if (target.chin != null && target.face != null) {
                float faceWidth = target.face.getWidth() * 0.9f;
                float noseWidth = faceWidth;

                this.x = target.translateFaceX(target.face);
                // Bottom edge of the face: top plus height.
                this.y = target.face.getPosition().y + target.face.getHeight();

                this.x = target.scaleY(this.x);
                this.y = target.translateY(this.y);

                if (drawableWidth > 0 && drawableHeight > 0) {
                    this.overlayWidth = target.scaleY(noseWidth);
                    this.overlayHeight = (drawableHeight * this.overlayWidth) / drawableWidth;
                }

                // No offset follows, so the frame's top-left comes to rest on the anchor itself.
                // The 90% width makes the sticker a little narrower than the face.
                this.startX = x;
                this.startY = y;
            }

        } catch (Exception ex) {
            CrashReporter.instance.report(ex, false);
        }
    }

    //Hearts Orbit
    public final void placeHeartsOrbit() {
        try {
            if (target.noseBase != null && target.face != null) {
                // Exactly one face width.
                float faceWidth = target.face.getWidth() * 1.0f;
                float noseWidth = faceWidth;

                this.x = target.translateFaceX(target.face);
                this.y = target.face.getPosition().y;

                this.x = target.scaleY(this.x);
                this.y = target.translateY(this.y);

                if (drawableWidth > 0 && drawableHeight > 0) {
                    this.overlayWidth = target.scaleY(noseWidth);
                    this.overlayHeight = (drawableHeight * this.overlayWidth) / drawableWidth;
                }

                this.startX = x;
                this.startY = y;

                // x stays on the anchor while y moves down by half the height. This is the only
                // placement whose resting point lies below its anchor.
                y = (startY + (this.overlayHeight * 0.5f));
            }

        } catch (Exception ex) {
            CrashReporter.instance.report(ex, false);
        }
    }

    //Hearts Shape
    public final void placeHeartsShape() {
        try {
            if (target.noseBase != null && target.face != null) {
                // One and a half face widths. With small offsets of 15% and 10%, most of the
                // sticker lies right of and below the anchor.
                float faceWidth = target.face.getWidth() * 1.5f;
                float noseWidth = faceWidth;

                this.x = target.translateFaceX(target.face);
                this.y = target.face.getPosition().y;

                this.x = target.scaleY(this.x);
                this.y = target.translateY(this.y);

                if (drawableWidth > 0 && drawableHeight > 0) {
                    this.overlayWidth = target.scaleY(noseWidth);
                    this.overlayHeight = (drawableHeight * this.overlayWidth) / drawableWidth;
                }

                this.startX = x;
                this.startY = y;

                x = (startX - (this.overlayWidth * 0.15f));
                y = (startY - (this.overlayHeight * 0.1f));
            }

        } catch (Exception ex) {
            CrashReporter.instance.report(ex, false);
        }
    }

    //Hearts Rain
    public final void placeHeartsRain() {
        try {
            if (target.noseBase != null && target.face != null) {
                float faceWidth = target.face.getWidth() * 1.1f;
                float noseWidth = faceWidth;

                this.x = target.translateFaceX(target.face);
                this.y = target.face.getPosition().y;

                this.x = target.scaleY(this.x);
                this.y = target.translateY(this.y);

                if (drawableWidth > 0 && drawableHeight > 0) {
                    this.overlayWidth = target.scaleY(noseWidth);
                    this.overlayHeight = (drawableHeight * this.overlayWidth) / drawableWidth;
                }

                this.startX = x;
                this.startY = y;

                // Almost no shift across (1% of the width), with 30% of the height above the face
                // top.
                x = (startX - (this.overlayWidth * 0.01f));
                y = (startY - (this.overlayHeight * 0.3f));
            }

        } catch (Exception ex) {
            CrashReporter.instance.report(ex, false);
        }
    }

    //Flowers Head
    public final void placeFlowersHead() {
        try {
            if (target.noseBase != null && target.face != null) {
                float faceWidth = target.face.getWidth() * 1.1f;
                float noseWidth = faceWidth;

                this.x = target.translateFaceX(target.face);
                this.y = target.face.getPosition().y;

                this.x = target.scaleY(this.x);
                this.y = target.translateY(this.y);

                if (drawableWidth > 0 && drawableHeight > 0) {
                    this.overlayWidth = target.scaleY(noseWidth);
                    this.overlayHeight = (drawableHeight * this.overlayWidth) / drawableWidth;
                }

                this.startX = x;
                this.startY = y;

                // 8% of the width to the left and half the height above the face top.
                x = (startX - (this.overlayWidth * 0.08f));
                y = (startY - (this.overlayHeight * 0.5f));
            }

        } catch (Exception ex) {
            CrashReporter.instance.report(ex, false);
        }
    }

    /**
     * Runs up to 20 steps per call, so the sticker covers up to 20 px across per drawn frame. It
     * returns false when the current state should end: on arriving while leaving, after resting
     * timeoutMillis, or 15 s after creation. Otherwise it asks the overlay to redraw and returns
     * true, as it also does after a caught exception.
     */
    public final boolean animate() {
        try {
            for (int i = 0; i < 20; i++) {
                if (!drawFrame()) {
                    // Only the first arrival starts the rest timer. Later steps that land near the
                    // target leave it running.
                    if (startTime == null) {
                        startTime = DateUtils.currentTimeMillis();
                    }
                    // Reaching the corner while leaving ends the state at once, with no rest.
                    if (state == 1) {
                        return false;
                    }
                }

                if (startTime != null && DateUtils.currentTimeMillis() - startTime > timeoutMillis) {
                    // kiss cheeks moves on to the other cheek once, every other effect ends here
                    if (phase == 1 && effectType == 2) {
                        // The timer restarts for the second cheek. phase is still 1 during this
                        // placement call, so it re-anchors on the left cheek; the next draw's
                        // placement, with phase 2, moves the target to the right cheek.
                        startTime = null;
                        placeKissCheeks();
                        phase = 2;
                        // break skips the remaining steps and goes to the redraw, returning true.
                        break;
                    } else return false;
                }

                // Hard limit. Once 15 s have passed, a leaving sticker stops after a single step,
                // because its cleared startTime skips the check above.
                if (DateUtils.currentTimeMillis() - createdTime > 15000) {
                    return false;
                }
            }

            // Asks the target's overlay for a redraw once the steps are done.
            target.overlay.postInvalidate();
            return true;
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, false);
        }

        return true;
    }

    // moves the sticker one step towards (x, y); false once it has arrived
    public final boolean drawFrame() {
        // With no canvas, target or drawable, nothing moves and true is returned, so the sticker
        // never counts as arrived.
        try {
            if (canvas != null && target != null && drawable != null) {
                // x moves exactly 1 px per step and still moves +1 when equal, so the sticker
                // jitters around the target. That is why arrival below uses a tolerance.
                if (currentX > x) {
                    currentX -= 1;
                } else {
                    currentX += 1;
                }

                // y moves scale px per step, keeping pace with x relative to the screen's shape.
                if (currentY > y) {
                    currentY -= this.scale;
                } else {
                    currentY += this.scale;
                }

                // The drawn rectangle is the overlay size placed at the current top-left.
                float frameX1 = this.currentX;
                float frameY1 = this.currentY;
                float frameX2 = frameX1 + overlayWidth;
                float frameY2 = frameY1 + overlayHeight;

                // The last argument is true for every type except the necklace (15).
                target.drawDrawable(canvas, drawable, startX, startY, frameX1, frameY1, frameX2, frameY2, (effectType != 15 ? true : false));

                // Arrival means within 5 px across and 5 x scale down, about 10.8 px on a 1080 x
                // 2340 screen. By then this frame has already been drawn.
                if (((Math.abs(currentY - y) <= (this.scale * 5))
                        && (Math.abs(currentX - x) <= 5))) {
                    return false;
                }
            }

            // An exception is reported and treated as not yet arrived.
            return true;
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, false);
        }

        return true;
    }

    /**
     * Called for each overlay frame with the canvas and face graphic. While state is 0, it re-runs
     * the type's placement on every call so the target follows the face; then animate moves the
     * sticker. Returns true while the effect should keep drawing, and false once it has finished
     * or after an exception.
     */
    public boolean draw(Canvas canvas, FaceMaskGraphic target) {
        try {
            this.canvas = canvas;
            this.target = target;

            if (state == 0) {
                if (effectType == 1) {
                    placeKissLips();
                } else if (effectType == 2) {
                    placeKissCheeks();
                } else if (effectType == 3) {
                    placeHammerHead();
                } else if (effectType == 4) {
                    placeSlapCheeks();
                } else if (effectType == 5) {
                    placePunchEyes();
                } else if (effectType == 6) {
                    placePinchNose();
                } else if (effectType == 7) {
                    placeHeartEyes();
                } else if (effectType == 8) {
                    placeFlowersHead();
                } else if (effectType == 9) {
                    placeHeartsRain();
                } else if (effectType == 10) {
                    placeHeartsShape();
                } else if (effectType == 11) {
                    placeHeartsOrbit();
                } else if (effectType == 12) {
                    placeLongTongue();
                } else if (effectType == 13) {
                    placeMoneyHead();
                } else if (effectType == 14) {
                    placeFunnyEyes();
                } else if (effectType == 15) {
                    placeNecklace();
                } else if (effectType == 16) {
                    placeMakeup();
                }
            }

            // Each false from animate advances the state. The first starts the exit towards the
            // bottom-right corner with a cleared timer; the second ends the effect.
            if (!animate()) {
                state++;

                if (state == 1) {
                    // The exit target is the far corner itself, so the frame finishes with its
                    // top-left on the corner and its body off screen.
                    x = screenSize.x;
                    y = screenSize.y;
                    startTime = null;
                } else if (state == 2)
                    return false;
            }

            return true;
        } catch (Exception ex) {
            CrashReporter.instance.report(ex, false);
        }

        // An exception here ends the effect, unlike in animate and drawFrame, which keep going.
        return false;
    }


}
