/*
 * Drives the on-screen effects of a live broadcast: floating emoticons, gift banners with their
 * sounds and animations, joiner and welcome banners, word game pieces and the stream-started text,
 * all added to the activity's animation layers. Gifts go through a queue: showGift builds one
 * thread per gift and stores it in pendingThreads under a time-based id, and releaseImages starts
 * queued threads one at a time, guarded by busy. Banners are built invisible and handed to small
 * Runnable and listener classes that animate them and later remove them through removeViewSafely.
 * Most entry points catch any exception and pass it to CrashReporter instead of throwing.
 */
package app.broadcast.ui;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.bumptech.glide.Glide;
import com.erra.dating.app.R;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;
import com.mobile.eris.activity.MainActivity;
import com.mobile.eris.custom.ImageViewObserver;
import com.mobile.eris.custom.PeriscopeLayout;

import app.api.mapper.LottieOverlayManager;
import app.api.mapper.ResultCallback;
import app.base.ui.BaseActivity;
import app.facemask.drawing.FaceMaskGraphic;
import app.image.ImageLoader;
import app.image.LayoutUtils;
import app.model.ChatItem;
import app.model.Session;
import app.support.AppUtils;
import app.support.CrashReporter;
import app.support.DateUtils;
import app.support.SessionManager;
import app.support.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pl.droidsonroids.gif.GifImageView;

public class BroadcastEffects {

    /**
     * Background colors chosen by the last decimal digit of a user id. This array, accentColors200
     * and pastelColors each hold ten entries, so every digit from 0 to 9 maps to a color. Example:
     * user id 4827 gives index 7, which is teal here and in the accent array and fadedGreenColor
     * in the pastel array.
     */
    public static int[] primaryColors700 = { R.color.material_pink_700, R.color.material_red_700, R.color.material_blue_700, R.color.material_brown_700, R.color.material_cyan_700, R.color.material_deep_orange_700, R.color.material_orange_700,
            R.color.material_teal_700, R.color.material_purple_700 , R.color.material_blue_grey_700 };

    public static int[] accentColors200 =  { R.color.material_pink_200, R.color.material_red_200, R.color.material_blue_200, R.color.material_brown_200, R.color.material_cyan_200, R.color.material_deep_orange_200, R.color.material_orange_200,
            R.color.material_teal_200, R.color.material_purple_200, R.color.material_blue_grey_200 };
    /**
     * Name text colors, indexed by the same last digit as the two gradient arrays above.
     */
    public static int[] pastelColors =  { R.color.sandColor, R.color.material_yellow_200, R.color.pastelGreenColor, R.color.material_blue_200,
            R.color.turquoiseColor, R.color.peachColor, R.color.material_blue_grey_200,
            R.color.coralColor, R.color.fadedGreenColor, R.color.palePurpleColor };

    public BaseActivity activity;
    /**
     * One ExoPlayer per gift item id. releasePlayers stops and empties all of them, so after
     * playGiftSound only the newest sound keeps playing.
     */
    public Map<Long, SimpleExoPlayer> giftPlayers = new HashMap<Long, SimpleExoPlayer>();
    /**
     * Set to true once a queued gift thread has been started. Only releaseImages with a null id
     * clears it, and only when it finds nothing left to start.
     */
    public boolean busy;
    /**
     * Gift threads waiting to run, keyed by gift item id. A thread is removed from the map before
     * it is started, so any thread still in here has not been started.
     */
    public Map<Long, Thread> pendingThreads = new ConcurrentHashMap<Long, Thread>();

    public BroadcastEffects(BaseActivity activity) {
        this.activity = activity;
    }

    public interface BroadcastEffectsCallback {
        // Draws the face mask graphic in place of the overlay's own drawing.
        void draw(Canvas canvas, FaceMaskGraphic graphic);
    }

    /**
     * Removes the view on the main looper, so callers on any thread, such as animation callbacks
     * or handlers, can use it. A null layout does nothing, and a failed removal is reported as
     * non-fatal.
     */
    public void removeViewSafely(RelativeLayout layout, View view) {
        if (layout != null) {
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    try {
                        layout.removeView(view);
                    } catch (Exception e) {
                        CrashReporter.instance.report(e, false);
                    }
                }
            });
        }
    }

    /**
     * Floats ten copies of the emoticon asset through the heart animation layer, after moving that
     * layer's bottom edge to the top of the show-love button.
     */
    public void showEmoticon(String emoticonId) {
        final String emoticon = emoticonId;
        final PeriscopeLayout periscope = (PeriscopeLayout) this.activity.findViewById(R.id.broadcast_heart_animation_layout);
        PeriscopeLayout animationLayer = (PeriscopeLayout) this.activity.findViewById(R.id.broadcast_heart_animation_layout);

        View showLove = this.activity.findViewById(R.id.broadcast_show_love);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) animationLayer.getLayoutParams();

        int[] location = new int[2];

        showLove.getLocationOnScreen(location);
        final int positionX = location[0];
        int positionY = location[1];

        // The bottom margin is the distance from the button's top edge to the bottom of the
        // screen. Example: a screen 1920 px tall with the button at y 1700 gives 220 px, so the
        // layer ends where the button starts.
        int bottom = Math.round(LayoutUtils.getScreenSize(this.activity).y - positionY);

        params.setMargins(0, 0, 0, bottom);
        animationLayer.setLayoutParams(params);

        // The work is deferred through the layer's post, after the margin change has been
        // requested, and is then run on the UI thread.
        periscope.post(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BitmapDrawable image = null;
                        try {
                            if (!StringUtils.isBlank(emoticon)) {
                                // Assets live under emoticon/<id>.png. A blank id, a missing asset
                                // or a load error leaves image null.
                                String assetPath = "emoticon/" + emoticon + ".png";
                                Bitmap bmp = ImageLoader.instance.loadAssetBitmap(activity, assetPath);
                                if (bmp != null) {
                                    image = new BitmapDrawable(activity.getResources(), bmp);
                                }
                            }
                        } catch (Exception e) {
                            CrashReporter.instance.report(e, false);
                        }

                        // Each float call has its own try block, so one failing call does not stop
                        // the remaining copies.
                        for (int i = 0; i < 10; i++) {
                            try {
                                periscope.floatDrawable(image);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Turns a gift reference into a queued playback thread and a sender banner. The thread is only
     * stored in pendingThreads here; it starts later through releaseImages.
     */
    public void showGift(ChatItem chatItem, String giftObject, Integer diamonds) {
        String giftObj = giftObject;
        try {
            int requestId = AppUtils.requestCounter;
            // The id serves both as the queue key and as chatItem.itemId. Queuing a second gift
            // under an id that is already present replaces the first thread in the map.
            Long giftItemId = DateUtils.currentTimeMillis();
            chatItem.itemId = giftItemId;

            // This is checked on the raw reference before any rewriting. A face gift always gets a
            // download thread, whatever the branches below decide.
            boolean isFaceImage = giftObject.contains("_face");
            String giftFileId = null;
            boolean needsLoading = false;
            String animation = null;
            String[] animations = { "gifcc", "giftc", "gifrc", "giflc" };

            // For absolute URLs, everything from the last ^ onward is dropped. The hash of the
            // rest both names the file and picks the animation. Without a ^ the whole reference is
            // kept.
            if (giftObject.startsWith("http")) {
                if (giftObject.indexOf("^") != -1) {
                    giftObj = giftObject.substring(0, giftObject.lastIndexOf("^"));
                }

                int hashCode = StringUtils.hashOf(giftObj);
                // The remainder of the hash by 4 indexes the four animation names. Example: a hash
                // of 1001 gives 1, which is giftc.
                int position = hashCode % 4;
                if (position < 4) {
                    animation = animations[position];
                }
                giftFileId = String.valueOf(hashCode);

                needsLoading = true;
            } else {
                // Relative references get the server base URL in front, with /img added unless the
                // path already starts with it.
                if (giftObject.startsWith("/img")) {
                    giftObj = AppUtils.getServerBaseUrl() + giftObject;
                } else {
                    giftObj = AppUtils.getServerBaseUrl() + "/img" + giftObject;
                }

                // The file name is split on underscores. A third part that starts with gif or
                // face, or contains zip, gives the animation with any extension cut off. Example:
                // /img/123_ab_gifcc.gif gives file id 123, animation gifcc and needsLoading true,
                // while 55_ab_hearts.zip gives animation hearts and needsLoading false. Names with
                // fewer than three parts leave the file id and animation null.
                String fileName = giftObject.substring(giftObject.lastIndexOf("/") + 1);
                String[] parts = fileName.split("_");

                if (parts.length > 2 && (parts[2].startsWith("gif") || parts[2].startsWith("face") || parts[2].contains("zip"))) {
                    String anim = parts[2];
                    needsLoading = !anim.contains("zip");

                    giftFileId = parts[0];
                    if (anim.contains(".")) {
                        anim = anim.substring(0, anim.indexOf("."));
                        animation = anim;
                    } else {
                        animation = anim;
                    }
                }
            }

            // The order of these checks matters. Face gifts and loadable files are downloaded
            // first, then local files play directly, the thumbs-up and game gifts queue nothing,
            // confetti gets its own task, and anything else is downloaded with the default
            // animation gifcc.
            if (isFaceImage) {
                this.pendingThreads.put(giftItemId, createDownloadThread(giftItemId, giftObj, giftFileId, animation));
            } else if (needsLoading) {
                this.pendingThreads.put(giftItemId, createDownloadThread(giftItemId, giftObj, giftFileId, animation));
            } else if (StringUtils.isLocalFile(giftObj)) {
                this.pendingThreads.put(giftItemId, new Thread(new GifAnimationTask(this, giftFileId, giftItemId, animation, giftObj)));
            } else if (giftObj.contains("thumbsup") || giftObj.contains("nextmatch_gift") || giftObj.contains("wordgame_gift")) {
                // ignore - no sound no animation
            } else if (giftObj.contains("_confetto")) {
                this.pendingThreads.put(giftItemId, new Thread(new ConfettiEffectTask(this, giftObj)));
            } else {
                this.pendingThreads.put(giftItemId, createDownloadThread(giftItemId, giftObj, giftFileId, animations[0]));
            }

            // The banner is shown for every gift, including the ones that queue no thread.
            showGiftSender(chatItem, giftObj, diamonds);
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Builds the sender banner, colored from the last digit of the user id. The banner is attached
     * to the animation layer only once the gift image is ready, when showGiftAnimation runs.
     */
    public final void showGiftSender(ChatItem chatItem, String giftUrl, Integer diamonds) {
        try {

            MainActivity mainActivity = SessionManager.getInstance().activity;

            final RelativeLayout animationLayer = (RelativeLayout)this.activity.findViewById(R.id.broadcast_gif_animation_view);

            RelativeLayout giftSender = (RelativeLayout) this.activity.getLayoutInflater().inflate(R.layout.broadcast_gift_sender, null);
            giftSender.setVisibility(View.INVISIBLE);
            View linear = giftSender.findViewById(R.id.broadcast_giftsender_linear);
            String userId = String.valueOf(chatItem.userId);
            // lastChar indexes all three color arrays, so it must be a digit. Each array has ten
            // entries, so every digit from 0 to 9 is valid.
            String lastChar = userId.substring(userId.length() - 1);
            int colorId700 = primaryColors700[Integer.parseInt(lastChar)];
            int colorId200 = accentColors200[Integer.parseInt(lastChar)];
            int color700 = mainActivity.getResources().getColor(colorId700);
            int color200 = mainActivity.getResources().getColor(colorId200);

            final GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
            // Both ends of the gradient are translucent: alpha 80 over the darker shade and alpha
            // 120 over the lighter one, out of 255.
            gradientDrawable.setColors(
                    new int[]{ColorUtils.setAlphaComponent(color700, 80),
                            ColorUtils.setAlphaComponent(color200, 120)});
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setCornerRadius(35);
            linear.setBackground(gradientDrawable);
            // showGiftAnimation finds the other sender banners by this plain tag so it can stack
            // them.
            giftSender.setTag("giftSender");

            final ImageView profileImage = (ImageView) giftSender.findViewById(R.id.broadcast_profile_image);
            final TextView profileNameText = (TextView) giftSender.findViewById(R.id.broadcast_profile_name);
            final GifImageView giftImage = (GifImageView) giftSender.findViewById(R.id.broadcast_gift_image);
            final TextView diamondCountText = (TextView) giftSender.findViewById(R.id.broadcast_diamont_count);

            final String url = giftUrl;

            profileNameText.setText(StringUtils.truncate(chatItem.name, 12, false));
            profileNameText
                    .setTextColor(mainActivity.getResources().getColor(pastelColors[Integer.parseInt(lastChar)]));

            // A null diamond count shows empty text rather than "+ null".
            if (diamonds != null) {
                diamondCountText.setText("+ " + diamonds.toString());
            } else {
                diamondCountText.setText("");
            }
            // The shader runs top to bottom over one line height, from emerald to yellow-green,
            // and clamps beyond that height.
            Shader textShader = new LinearGradient(0, 0, 0, diamondCountText.getLineHeight(),
                    new int[]{this.activity.getResources().getColor(R.color.emeraldColor),
                            this.activity.getResources().getColor(R.color.yellowGreenColor)},
                    new float[]{0, 1}, Shader.TileMode.CLAMP);
            diamondCountText.getPaint().setShader(textShader);

            String url2 =  AppUtils.getServerBaseUrl() + "/image?fileId=" + chatItem.replyId + "&avatarId=" + chatItem.threadId +
                    "&personId=" + chatItem.userId + "&sex=" + chatItem.avatar + "&smallImage=true&circle=true";
            profileImage.setTag(null);
            MainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(url2, profileImage, new String[]{"circle"});

            // Local files get a preview bitmap from LottieOverlayManager, and remote ones go
            // through the GIF loader. In both cases the banner is placed only in the success
            // callback, so a failed preview never shows it.
            if (StringUtils.isLocalFile(giftUrl)) {
                LottieOverlayManager.instance.loadPreview(this.activity, giftUrl, new ResultCallback() {
                    @Override
                    public void onSuccesfull(Object... parameters) {
                        Bitmap image = (Bitmap) parameters[0];
                        giftImage.setImageBitmap(image);
                        showGiftAnimation(BroadcastEffects.this, animationLayer, giftSender, diamondCountText, giftImage, profileImage, chatItem, url, diamonds);
                    }

                    @Override
                    public void onFailed(Object... parameters) {

                    }
                });
            } else {
                MainActivity.appManager.requestHelper.gifLoader.loadGif(giftUrl, giftImage,
                        new ImageLoader.DrawableCallback() {
                            @Override
                            public void onDrawableReady(Drawable drawable) {
                                showGiftAnimation(BroadcastEffects.this, animationLayer, giftSender, diamondCountText, giftImage, profileImage, chatItem, url,
                                        diamonds);
                            }
                        }, new String[]{"loadAsBitmap"});
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Starts the next gift thread and clears the given image views from Glide. The method is
     * synchronized on this, the same lock the stacking block in showGiftAnimation uses.
     */
    public final synchronized void releaseImages(Long giftItemId, ImageView... imageViews) {
        try {
            // With a null id, the thread with the smallest key is started even while busy is set.
            // With a real id, that thread starts only when nothing is busy; otherwise the call
            // only releases the images. Example: with keys 1000 and 1200 queued, a null call
            // starts 1000 and leaves 1200, and a later null call on an empty map clears busy.
            if (giftItemId == null || this.busy) {
                if (giftItemId == null) {
                    // no id given: start the pending thread with the smallest id
                    if (pendingThreads.size() > 0) {
                        Long small = null;
                        Iterator<Long> it = pendingThreads.keySet().iterator();
                        while (it.hasNext()) {
                            Long current = it.next();
                            if (small == null || current < small) {
                                small = current;
                            }
                        }
                        if (small != null) {
                            Thread askedthread = pendingThreads.get(small);
                            if (askedthread != null) {
                                this.busy = true;
                                // Removing the thread before starting it keeps started threads out
                                // of the map, so stopAll and later calls only see unstarted ones.
                                pendingThreads.remove(small);
                                askedthread.start();
                            } else {
                                this.busy = false;
                            }
                        } else {
                            this.busy = false;
                        }
                    } else {
                        this.busy = false;
                    }
                }
            } else {
                Thread askedthread = pendingThreads.get(giftItemId);
                if (askedthread != null) {
                    this.busy = true;
                    pendingThreads.remove(giftItemId);
                    askedthread.start();
                }
            }
            // Glide is not touched once the activity is finishing or destroyed.
            if (this.activity != null && imageViews != null && imageViews.length > 0) {
                if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
                    for (int i = 0; i < imageViews.length; i++) {
                        Glide.with(this.activity).clear(imageViews[i]);
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, false);
        }
    }

    /**
     * Plays the gift sound as the only active sound. Existing players are released first, even
     * when animated is false and nothing new is played.
     */
    public void playGiftSound(Long giftItemId, String giftId, boolean animated, boolean loadAsBitmap) {
        try {
            // The gift permission check is skipped for looping bitmap gifts.
            if (!loadAsBitmap) {
                if (!isGiftAllowed()) {
                    return;
                }
            }
            releasePlayers();
            if (animated) {
                // giftId must be numeric; its remainder by 10 picks one of ten asset files.
                // Example: 37 plays mp3/gift7.mp3. A non-numeric id throws, and the exception is
                // reported.
                String assetPath = "asset:///mp3/gift" + (Integer.parseInt(giftId) % 10) + ".mp3";
                SimpleExoPlayer player = new SimpleExoPlayer.Builder(this.activity).build();
                // The player is stored before it is prepared, so releasePlayers can stop it at any
                // point.
                giftPlayers.put(giftItemId, player);
                MediaItem mediaItem = MediaItem.fromUri(Uri.parse(assetPath));
                player.setMediaItem(mediaItem);
                // Bitmap gifts loop their sound until the player is released.
                if (loadAsBitmap) {
                    player.setRepeatMode(Player.REPEAT_MODE_ALL);
                }
                player.setVolume(0.1f);
                player.setPlayWhenReady(true);
                player.prepare();
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Only a broadcast activity that has a screen can refuse gifts; every other case allows them.
     */
    public final boolean isGiftAllowed() {
        if (this.activity instanceof LiveVideoBroadcastActivity) {
            BroadcastScreen broadcastScreen = ((LiveVideoBroadcastActivity)this.activity).screen;
            if (broadcastScreen != null) {
                return broadcastScreen.canReceiveGift();
            }
        }

        return true;
    }

    /**
     * Returns an unstarted thread; callers queue it in pendingThreads.
     */
    public final Thread createDownloadThread(Long giftItemId, String giftUrl, String giftId, String animation) {
        return new Thread(new GiftSendTask(this, giftId, giftItemId, giftUrl, animation));
    }

    /**
     * Shows a centered stream-started text that ZoomOutStarter zooms out, holds for three seconds,
     * zooms back in and then removes. The call does nothing outside the broadcast activity.
     */
    public void showStreamStarted(boolean alone) {
        try {
            if (this.activity instanceof LiveVideoBroadcastActivity) {
                final RelativeLayout animationLayer = (RelativeLayout)this.activity.findViewById(R.id.broadcast_gif_animation_view);
                final View liveStartedText =
                        this.activity.getViewFromLayout(R.layout.broadcast_stream_started_text, null, null);

                // alone switches the text color to amber.
                if (alone) {
                    TextView started = (TextView) liveStartedText
                            .findViewById(R.id.broadcast_stream_started_text);
                    started.setTextColor(this.activity.getResources().getColor(R.color.material_amber_300));
                }

                RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                liveStartedText.setLayoutParams(imageLayoutParams);

                animationLayer.addView(liveStartedText);

                // The text stays hidden until the first animation starts. The post waits until the
                // view has been added, so the animation runs on an attached view.
                liveStartedText.setVisibility(View.INVISIBLE);
                liveStartedText.post(new ZoomOutStarter(this, liveStartedText, animationLayer));
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Plays the holiday Lottie animation across the full screen width and 70% of the screen height
     * at 2.5x speed. Example: a 1080x1920 screen gives a 1080x1344 area.
     */
    public void playHolidayAnimation() {
        if (this.activity instanceof LiveVideoBroadcastActivity) {
            final RelativeLayout animationLayer = (RelativeLayout)this.activity.findViewById(R.id.broadcast_gif_animation_view);
            Point screenPoint = LayoutUtils.getScreenSize(this.activity);
            LottieOverlayManager.AnimationConfig config = new LottieOverlayManager.AnimationConfig();
            config.activity = this.activity;
            config.container = animationLayer;
            config.animationName = "happy_holidays.zip";
            config.width = screenPoint.x;
            config.height = (int) Math.round(screenPoint.y * 0.7);
            config.speed = 2.5f;

            LottieOverlayManager.instance.showAnimation(config);
        }
    }

    /**
     * Moves a +amount diamond from the diamond counter to the given target with a spring, then
     * removes it and calls callback.
     */
    public void showWordGameDiamond(int targetAmount, int targetX, int targetY, ResultCallback callback) {
        try {
            if (this.activity instanceof LiveVideoBroadcastActivity) {
                final RelativeLayout animationLayer = (RelativeLayout)this.activity.findViewById(R.id.broadcast_gif_animation_view);
                View diamondView = this.activity.getLayoutInflater().inflate(R.layout.broadcast_wordgame_diamond, null);
                // The tag is set under a layout key rather than as the plain tag, so the plain-tag
                // bookkeeping in SpringEndListener still starts from null.
                diamondView.setTag(R.layout.broadcast_wordgame_view, "wordgame");

                TextView count = (TextView)diamondView.findViewById(R.id.broadcast_wordgame_diamondcount);
                count.setText("+" + String.valueOf(targetAmount));
                // Index 0 places the diamond below the layer's other children.
                animationLayer.addView(diamondView, 0);

                View diamond = this.activity.findViewById(R.id.broadcast_diamond_layout);
                int[] target = new int[2];

                diamond.getLocationOnScreen(target);
                // The start point is the counter's on-screen corner, shifted 10 dp right and 10 dp
                // down.
                int offset = LayoutUtils.dpToPx(this.activity, 10);

                Point startPoint = new Point();
                startPoint.x = target[0] + offset;
                startPoint.y = target[1] + offset;

                Point endPoint = new Point();
                endPoint.x = targetX;
                endPoint.y = targetY;

                animateMove(diamondView, startPoint, endPoint, 0, callback, null, true);
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Shows a popup built by the tag helper and holds it between its zoom animations for 1 second
     * plus one second per comma-separated entry in propertyName. Example: "a,b" gives 3 s, and
     * null gives 1 s.
     */
    public void showMessage(Session session, boolean creator, String propertyName) {
        try {
            if (this.activity instanceof LiveVideoBroadcastActivity) {
                LiveVideoBroadcastActivity mainActivity = (LiveVideoBroadcastActivity)this.activity;

                final RelativeLayout animationLayer = (RelativeLayout) this.activity.findViewById(R.id.broadcast_gif_animation_view);
                View joinerInfoText = mainActivity.screen.viewerTracker.tagHelper.buildPopupView(session, creator, true, propertyName, animationLayer);
                joinerInfoText.setVisibility(View.INVISIBLE);

                int seconds = 1;
                if (propertyName != null) {
                    String[] entries = propertyName.split(",");
                    seconds += entries.length;
                }

                joinerInfoText.post(new DelayedZoomOutStarter(this, joinerInfoText, animationLayer, seconds));
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Wraps the image and an optional extra view in a centered layout, then runs
     * ZoomOutThenInTask. Passing an extra view makes that task play the congratulation animation
     * and hold for 5 s instead of 3 s.
     */
    public void showWordGameImage(int image, View view, ResultCallback callback) {
        try {
            if (this.activity instanceof LiveVideoBroadcastActivity) {
                final RelativeLayout animationLayer = (RelativeLayout)this.activity.findViewById(R.id.broadcast_gif_animation_view);

                RelativeLayout layout = new RelativeLayout(this.activity);
                layout.setTag(R.layout.broadcast_wordgame_view, "wordgame");

                ImageView imageView = new ImageView(activity);
                layout.addView(imageView);

                if (view != null) {
                    layout.addView(view);
                }

                RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                layout.setLayoutParams(imageLayoutParams);
                imageView.setImageDrawable(this.activity.getResources().getDrawable(image));

                // Images other than the trophy are sized to a third of the screen width, so 1080
                // px gives 360 px. The trophy keeps its own size.
                if (image != R.drawable.icon_trophy) {
                    int width = Math.round(LayoutUtils.getScreenSize(this.activity).x / 3);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    imageView.setLayoutParams(params);
                }

                animationLayer.addView(layout);

                layout.setVisibility(View.INVISIBLE);
                layout.post(new ZoomOutThenInTask(this, layout, animationLayer, callback, view));
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Slides a similarity percentage in from the left to the target, holds it, then slides it off
     * to the right and removes it. callback runs at the end.
     */
    public void showSimilarity(int similarityRate, int targetX, int targetY, ResultCallback callback) {
        try {
            if (this.activity instanceof LiveVideoBroadcastActivity) {
                final RelativeLayout animationLayer = (RelativeLayout) this.activity.findViewById(R.id.broadcast_gif_animation_view);

                // Earlier similarity texts, found by their keyed tag, are removed before the new
                // one is added.
                try {
                    for (int i = 0; i < animationLayer.getChildCount(); i++) {
                        View view = animationLayer.getChildAt(i);
                        if ("similarity".equals(view.getTag(R.layout.broadcast_wordgame_answer))) {
                            animationLayer.removeView(view);
                        }
                    }
                } catch (Exception e) {
                    CrashReporter.instance.report(e, false);
                }

                final TextView similarityText = new TextView(this.activity);
                similarityText.setTag(R.layout.broadcast_wordgame_view, "wordgame");
                similarityText.setTag(R.layout.broadcast_wordgame_answer, "similarity");

                // The rate is passed in the form %<rate>, for example %85.
                similarityText.setText(StringUtils.getString(R.string.broadcast_wordgame_similarity, "%" + similarityRate));
                similarityText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                similarityText.setTypeface(null, Typeface.BOLD);
                similarityText.setTextColor(this.activity.getResources().getColor(R.color.material_deep_orange_400));

                RelativeLayout.LayoutParams animationLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                similarityText.setLayoutParams(animationLayoutParams);
                similarityText.setVisibility(View.INVISIBLE);
                animationLayer.addView(similarityText);

                // targetY sets the row of the slide and targetX its horizontal center.
                similarityText.post(new TextSlideTask(this, similarityText, targetY, targetX, callback));

            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Stops every sound, then interrupts and drops every queued gift thread. busy is left as it
     * is.
     */
    public void stopAll() {
        this.releasePlayers();
        if (this.pendingThreads != null) {
            Iterator<Thread> it = pendingThreads.values().iterator();
            while (it.hasNext()) {
                Thread thread = it.next();
                thread.interrupt();
            }
            this.pendingThreads.clear();
        }
    }

    /**
     * Each player is stopped and released before the map is cleared, so no player outlives its
     * entry.
     */
    public void releasePlayers() {
        try {
            if (giftPlayers != null) {
                Iterator<SimpleExoPlayer> it = giftPlayers.values().iterator();
                while (it.hasNext()) {
                    SimpleExoPlayer player = it.next();
                    if (player != null) {
                        player.stop();
                        player.release();
                    }
                }
                giftPlayers.clear();
            }
        } catch (Exception e) {
            CrashReporter.instance.reportError(e);
        }
    }

    /**
     * Converts the gift's dp size to px and shrinks it, keeping its aspect ratio, to fit 70% of
     * the screen width and then 70% of the screen height. Example on a 1080x1920 screen at density
     * 3: 400x300 dp becomes 1200x900 px, which is capped to 756 px wide and 567 px high. A zero
     * width or height leaves the view's layout params unchanged.
     */
    public static void sizeGiftView(BroadcastEffects broadcastEffects, GifImageView gifImageView, int tempWidth, int tempHeight, String animation) {
        int width = Math.round(LayoutUtils.dpToPx(gifImageView.getContext(), tempWidth));
        int height = Math.round(LayoutUtils.dpToPx(gifImageView.getContext(), tempHeight));

        if (width != 0 && height != 0) {
            Point screenPoint = LayoutUtils.getScreenSize(gifImageView.getContext());
            float maxWidth = screenPoint.x * 0.7f;
            int widthSized = width;
            int heightSized = height;

            if (width > maxWidth) {
                widthSized = Math.round(maxWidth);
                heightSized = widthSized * height / width;
            }

            float maxHeight = screenPoint.y * 0.7f;

            if (heightSized > maxHeight) {
                heightSized = Math.round(maxHeight);
                widthSized = width * heightSized / height;
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthSized, heightSized);
            // giftc is centered horizontally only, gifcc is centered both ways, and any other
            // animation is centered vertically only. -1 is the value of RelativeLayout.TRUE.
            if ("giftc".equals(animation)) {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            } else {
                if ("gifcc".equals(animation)) {
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
                }
                params.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            }
            gifImageView.setLayoutParams(params);
        }
    }

    /**
     * Attaches the sender banner, stacks it above any banner at the same height and posts
     * GiftAnimationTask for it. When diamonds is set, it also floats a +N text toward the diamond
     * counter.
     */
    public static void showGiftAnimation(BroadcastEffects effects, RelativeLayout animationLayer, RelativeLayout giftSender, TextView countText, GifImageView giftView,
                           ImageView profileView, ChatItem chatItem, String url, Integer diamonds) {
        // Index 0 makes the new banner child 0, which the stacking loop below skips after each
        // restart because i becomes 1.
        animationLayer.addView(giftSender, 0);

        // Synchronized on effects, the same lock releaseImages holds, so stacking and queue
        // changes do not interleave.
        synchronized (effects) {
            try {
                Point screenPoint = LayoutUtils.getScreenSize(effects.activity);
                int height = screenPoint.y;
                int width = screenPoint.x;
                // The larger screen side is used, so the banner lands at the same height in
                // landscape and portrait.
                if (width > height) {
                    height = width;
                }

                // Example: a screen 1920 px tall at density 3 puts the banner at 960 − 195 = 765
                // px.
                int screenCenter = height / 2;
                int heightPx = screenCenter - LayoutUtils.dpToPx(effects.activity, 65);
                giftSender.setY(heightPx);

                // move the new sender above any other sender at the same height
                int giftLayoutCount = 0;
                for (int i = 0; i < animationLayer.getChildCount(); i++) {
                    View view = animationLayer.getChildAt(i);

                    if ("giftSender".equals(view.getTag())) {
                        final RelativeLayout lastView = (RelativeLayout) view;
                        if (!lastView.equals(giftSender)) {
                            // Banners only collide when their y values are exactly equal. On a
                            // collision the new banner moves up 65 dp and the scan starts over.
                            // The counter caps the scan at 100 sender-banner visits, so the
                            // restarts are bounded.
                            if (giftSender.getY() == lastView.getY()) {
                                giftSender.setY(lastView.getY() - LayoutUtils.dpToPx(effects.activity, 65));
                                i = 0;
                            }
                        }
                        giftLayoutCount++;
                        if (giftLayoutCount > 100) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                CrashReporter.instance.report(e, false);
            }
        }

        // GiftAnimationTask is posted after the banner has been positioned, so it sees the final
        // y.
        giftSender.post(new GiftAnimationTask(effects, giftSender,
                diamonds, countText, chatItem, giftView, profileView));

        if (diamonds != null) {
            try {
                RelativeLayout animationLayer2 = (RelativeLayout)effects.activity.findViewById(R.id.broadcast_gif_animation_view);

                View diamond = effects.activity.findViewById(R.id.broadcast_diamond_layout);
                if (diamond != null) {
                    int[] target = new int[2];

                    diamond.getLocationOnScreen(target);
                    int positionX = target[0];
                    int positionY = target[1];

                    Point screenPoint = LayoutUtils.getScreenSize(effects.activity);

                    final TextView showInfo = new TextView(effects.activity);
                    showInfo.setTypeface(null, Typeface.BOLD);
                    showInfo.setShadowLayer(-2, 1, 1, effects.activity.getResources().getColor(R.color.darkPink));
                    showInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    showInfo.setText("+ " + String.valueOf(diamonds));
                    showInfo.setTextColor(effects.activity.getResources().getColor(R.color.yellowlight));

                    Shader textShader = new LinearGradient(0, 0, 0, showInfo.getLineHeight(),
                            new int[]{effects.activity.getResources().getColor(R.color.yellowlight),
                                    effects.activity.getResources().getColor(R.color.yellowGreenColor)},
                            new float[]{0, 1}, Shader.TileMode.CLAMP);
                    showInfo.getPaint().setShader(textShader);
                    showInfo.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams animationLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    showInfo.setLayoutParams(animationLayoutParams);
                    animationLayer2.addView(showInfo);

                    showInfo.setY(screenPoint.y/3);
                    showInfo.setX(positionX);
                    // The +N text starts at one third of the screen height, at the counter's x,
                    // and moves over 1.5 s to 30 dp above the counter. The layer and the text view
                    // are handed to AnimationEndListener.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(showInfo, "y", positionY - LayoutUtils.dpToPx(effects.activity, (int)30));
                    animator.setDuration(1500);
                    animator.addListener(new AnimationEndListener(effects, animationLayer2, showInfo));
                    animator.start();
                }
            } catch (Exception e) {
                CrashReporter.instance.report(e, true);
            }
        }
    }

    /**
     * Places the view at startPoint through its translation and makes it visible before posting,
     * so its first frame is already at the start. SpringMoveTask then springs it to endPoint.
     * waitMillis delays the finish, removeAtEnd detaches the view, and callback runs last.
     */
    public void animateMove(View view, Point startPoint, Point endPoint, float velocity,
                                      ResultCallback callback, Long waitMillis, boolean removeAtEnd) {
        try {
            view.setVisibility(View.VISIBLE);

            view.setTranslationX(startPoint.x);
            view.setTranslationY(startPoint.y);

            view.post(new SpringMoveTask(this, velocity, view, waitMillis, removeAtEnd, callback, endPoint, startPoint));
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Builds the group welcome banner, with host or player text and the session title. Its photo
     * view gets VerticalBannerCallback as its change listener before the photo load starts. The
     * banner stays invisible here.
     */
    public static void showGroupWelcome(BroadcastEffects effects, Session session) {
        try {
            if (effects.activity instanceof LiveVideoBroadcastActivity) {
                LiveVideoBroadcastActivity broadcastActivity = (LiveVideoBroadcastActivity)effects.activity;

                MainActivity mainActivity = SessionManager.getInstance().activity;
                final RelativeLayout animationLayer = (RelativeLayout) effects.activity.findViewById(R.id.broadcast_gif_animation_view);

                final RelativeLayout welcome = (RelativeLayout) effects.activity.getLayoutInflater().inflate(R.layout.broadcast_group_welcome, null);
                welcome.setVisibility(View.INVISIBLE);
                TextView textView = (TextView) welcome.findViewById(R.id.broadcast_groupwelcome_msg);
                TextView nameView = (TextView) welcome.findViewById(R.id.broadcast_groupwelcome_name);

                final ImageViewObserver profileImage = (ImageViewObserver) welcome
                        .findViewById(R.id.broadcast_groupwelcome_photo);

                if (broadcastActivity.screen.isHostMode()) {
                    textView.setText(StringUtils.getString(R.string.broadcast_groupwelcome_broadcaster));
                } else {
                    textView.setText(StringUtils.getString(R.string.broadcast_groupwelcome_player));
                }
                nameView.setText(session.settings.title);

                String profileImageUrl = AppUtils.getServerBaseUrl() + "/image?fileId=" + session.settings.limitId + "&mobileApp=true";

                profileImage.setImageChangeListener(new VerticalBannerCallback(effects, animationLayer, welcome, profileImage));
                MainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(profileImageUrl, profileImage,
                        new String[]{"circle"});
            }
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }

    /**
     * Colors the joiner banner the same way as the gift banner, but lighter (alpha 60 and 100).
     * The banner stays invisible here, and GiftBannerCallback is registered on the photo view
     * before the photo load starts.
     */
    public static void showNewJoiner(BroadcastEffects effects, ChatItem chatItem) {
        try {
            MainActivity mainActivity = SessionManager.getInstance().activity;
            final RelativeLayout animationLayer = (RelativeLayout) effects.activity.findViewById(R.id.broadcast_gif_animation_view);

            final RelativeLayout newJoained = (RelativeLayout) effects.activity.getLayoutInflater().inflate(R.layout.broadcast_new_joined, null);
            newJoained.setVisibility(View.INVISIBLE);
            View linear = newJoained.findViewById(R.id.broadcast_newjoiner_linear);
            String userId = String.valueOf(chatItem.userId);
            String lastDigit = userId.substring(userId.length()-1);
            int colorId700 = primaryColors700[Integer.parseInt(lastDigit)];
            int colorId200 = accentColors200[Integer.parseInt(lastDigit)];
            int color700 = mainActivity.getResources().getColor(colorId700);
            int color200 = mainActivity.getResources().getColor(colorId200);

            final GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
            gradientDrawable.setColors(
                    new int[] { ColorUtils.setAlphaComponent(color700, 60),
                            ColorUtils.setAlphaComponent(color200, 100) });

            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setCornerRadius(35);
            linear.setBackground(gradientDrawable);

            final ImageViewObserver profileImage = (ImageViewObserver) newJoained
                    .findViewById(R.id.broadcast_profile_image);

            TextView textView = (TextView) newJoained.findViewById(R.id.broadcast_newjoin_msg);
            textView.setText(StringUtils.getString(R.string.broadcast_member_joined, StringUtils.truncate(chatItem.name, 15, true)));
            textView
                    .setTextColor(mainActivity.getResources().getColor(pastelColors[Integer.parseInt(lastDigit)]));

            String profileImageUrl = AppUtils.getServerBaseUrl() + "/image?fileId=" + chatItem.replyId + "&avatarId=" + chatItem.threadId +
                    "&personId=" + chatItem.userId + "&sex=" + chatItem.avatar + "&smallImage=true&circle=true";

            profileImage.setImageChangeListener(new GiftBannerCallback(effects, animationLayer, newJoained, profileImage));
            MainActivity.appManager.requestHelper.gifLoader.loadImageWithStyle(profileImageUrl, profileImage, new String[]{"circle"});
        } catch (Exception e) {
            CrashReporter.instance.report(e, true);
        }
    }
}
