/*
 * Adds a play/pause toggle and a caption to a side layout. When the toggle is pressed, it steps a
 * ViewPager forward one page every two seconds, wrapping from the last page to the first. All
 * setup happens in the constructor, and only for two or more pages; otherwise the fields stay null
 * and stop() has nothing to reset. The click listener, the touch listener and slideRunnable share
 * running, startPosition and currentPosition, and all of them post through one Handler so stop()
 * can cancel a queued step. A run ends after one lap back to its start page, after a drag, or
 * after a second press.
 */
package app.account.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.erra.dating.app.R;

import app.image.LayoutUtils;
import app.support.CrashReporter;

/**
 * Controls automatic slideshow functionality for profile photos.
 * Features:
 * - Auto-play/pause control
 * - Visual feedback with play/pause button
 * - Touch interaction handling
 */
public class AutoSlideController {
    /**
     * Auto-unboxed when passed to postDelayed; it is the wait between one page change and the
     * next, not before the first one.
     */
    public static final Long slideDelayMillis = 2000l; // 2 seconds between slides
    public ImageView toggleButton; // Play/pause button
    public ViewPager viewPager; // Photo viewer
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that creates this
     * controller, and every slide step runs on that thread.
     */
    public Handler handler = new Handler(); // Animation handler
    public boolean running=false; // Auto-play state
    /**
     * startPosition is the page shown when play was pressed and marks where a lap ends;
     * currentPosition is the page last requested by slideRunnable; pageCount bounds the wrap.
     */
    public int startPosition, currentPosition, pageCount; // Position tracking


    public AutoSlideController(final Activity activity, ViewPager viewPager, Integer pageCount, FrameLayout rightControlsLayout) {
        try {
            // pageCount is unboxed here, so a null count throws into the catch below and nothing
            // is set up.
            if(pageCount>1) {
                this.viewPager = viewPager;
                // Setup play/pause button
                this.toggleButton = new ImageView(activity);
                this.toggleButton.setImageResource(R.drawable.icon_play);
                int buttonSize = LayoutUtils.dpToPx(activity, 35);
                int padding = LayoutUtils.dpToPx(activity, 5);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(buttonSize, buttonSize);
                this.toggleButton.setPadding(padding, padding, padding, padding);
                this.toggleButton.setLayoutParams(lp);
                rightControlsLayout.addView(this.toggleButton);
                // The toggle's word lies over its lower edge, inside the toggle, so a finger on it plays or pauses.
                TextView word = new TextView(activity);
                word.setText(R.string.photos_slides_word);
                word.setTextSize(9);
                word.setTextColor(activity.getResources().getColor(R.color.profilePageValue));
                word.setShadowLayer(3, 0, 0, Color.WHITE);
                word.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                rightControlsLayout.addView(word, new FrameLayout.LayoutParams(buttonSize, buttonSize));
                rightControlsLayout.setVisibility(View.VISIBLE);
                this.pageCount = pageCount;

                // Handle play/pause button clicks
                this.toggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!running) {
                            try {
                                running=true;
                                // Both positions restart from the page the user is on, so each
                                // press begins a new full lap from there.
                                currentPosition = startPosition = AutoSlideController.this.viewPager.getCurrentItem();
                                toggleButton.setImageResource(R.drawable.icon_pause);
                                if(handler!=null) {
                                    // A zero delay makes the first advance happen on the next
                                    // handler turn instead of after slideDelayMillis.
                                    handler.postDelayed(slideRunnable, 0);
                                }
                            } catch (Exception e) {
                                CrashReporter.getInstance().report(e, true);
                            }
                        } else{
                           stop();
                        }
                    }
                });

                // Stop auto-play on manual swipe
                this.viewPager.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()) {
                            // Only ACTION_MOVE counts as a manual swipe, so a plain tap on the
                            // pager leaves the slideshow running.
                            case MotionEvent.ACTION_MOVE:
                                if(running){
                                    stop();
                                }
                                break;
                        }
                        // Returning false leaves the event unconsumed, so the ViewPager still
                        // performs the swipe that stopped the slideshow.
                        return false;
                    }
                });
            }
        } catch (Exception e) {
            CrashReporter.getInstance().report(e, true);
        }
    }

    /**
     * Stops the auto-slide functionality.
     * Resets button state and cleans up handlers.
     */
    public void stop(){
        try {
            running=false;
            if(toggleButton!=null) {
                this.toggleButton.setImageResource(R.drawable.icon_play);
                if(handler!=null) {
                    // Removing the queued step keeps a pending slide from firing after a stop.
                    handler.removeCallbacks(slideRunnable);
                }
            }

        } catch (Exception e) {
            CrashReporter.getInstance().report(e, true);
        }
    }

    /**
     * Runnable that handles sliding to next photo.
     * Features:
     * - Automatic page advancement
     * - Loop back to start
     * - Stops once the starting photo is reached again
     */
    public Runnable slideRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if(viewPager!=null && running) {
                    // Increment, then wrap: with pageCount 4 and a start on page 2, successive
                    // runs show 3, 0, 1 and then 2.
                    if (++currentPosition > pageCount - 1) {
                        currentPosition = 0;
                    }
                    viewPager.setCurrentItem(currentPosition);
                    // Reaching startPosition again ends the lap; in the example above, the run
                    // that shows page 2 calls stop() instead of posting again.
                    if(currentPosition != startPosition){
                        handler.postDelayed(slideRunnable, slideDelayMillis);
                    } else {
                        stop();

                    }
                }
            } catch (Exception e) {
                CrashReporter.getInstance().report(e, true);
            }
        }
    };

} // End of AutoSlideController class
