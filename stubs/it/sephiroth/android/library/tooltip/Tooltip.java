// Stand-in for it.sephiroth.android.library.tooltip.Tooltip (the target tooltip library), which no
// registry reachable for this build serves. Written from the app's one way of building a tooltip.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A tooltip is a text bubble in a popup window beside its anchor view. It appears after its show
 * delay, ignores touches until its activate delay has passed, and closes after its timeout or on a
 * touch inside or outside the bubble, as its close policy says.
 */
public final class Tooltip {

    private Tooltip() {
    }

    /**
     * The side of the anchor the bubble is shown on.
     */
    public enum Gravity {
        TOP, LEFT
    }

    /**
     * Which touches close the tooltip, and whether such a touch is kept from the views below.
     */
    public static final class ClosePolicy {
        boolean closeInside;
        boolean consumeInside;
        boolean closeOutside;
        boolean consumeOutside;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            this.closeInside = close;
            this.consumeInside = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            this.closeOutside = close;
            this.consumeOutside = consume;
            return this;
        }
    }

    /**
     * Collects a tooltip's settings; the id becomes the id of the bubble's text view. Delays and the
     * timeout are in milliseconds; a timeout of 0 keeps the tooltip until a touch closes it.
     */
    public static final class Builder {
        final int id;
        View anchor;
        Gravity gravity = Gravity.TOP;
        ClosePolicy closePolicy = new ClosePolicy();
        long closeTimeout;
        long activateDelay;
        long showDelay;
        CharSequence text;
        int maxWidth;
        int styleId;
        boolean overlay;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            this.gravity = gravity;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long timeout) {
            this.closePolicy = policy;
            this.closeTimeout = timeout;
            return this;
        }

        public Builder activateDelay(long delay) {
            this.activateDelay = delay;
            return this;
        }

        public Builder showDelay(long delay) {
            this.showDelay = delay;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        /**
         * The widest the bubble may grow, in pixels; longer text wraps.
         */
        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        /**
         * A style resource applied to the bubble's text view (background, text colour, padding).
         */
        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        /**
         * With an overlay, the screen behind the bubble is dimmed while the tooltip shows.
         */
        public Builder withOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    /**
     * One tooltip, built and waiting for show().
     */
    public static final class TooltipView {
        final Builder builder;
        final TextView textView;
        final PopupWindow popup;
        long activeFrom;

        TooltipView(Context context, Builder builder) {
            this.builder = builder;
            textView = new TextView(context, null, 0, builder.styleId);
            textView.setId(builder.id);
            textView.setText(builder.text);
            if (builder.maxWidth > 0) {
                textView.setMaxWidth(builder.maxWidth);
            }
            popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(builder.closePolicy.closeOutside);
            // A focusable popup takes the outside touch that closes it, so the views below miss it.
            popup.setFocusable(builder.closePolicy.closeOutside && builder.closePolicy.consumeOutside);
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (System.currentTimeMillis() < activeFrom) {
                        return true;
                    }
                    boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE;
                    ClosePolicy policy = TooltipView.this.builder.closePolicy;
                    if (outside ? policy.closeOutside : policy.closeInside && event.getAction() == MotionEvent.ACTION_UP) {
                        popup.dismiss();
                    }
                    return outside ? policy.consumeOutside : policy.consumeInside;
                }
            });
        }

        /**
         * Shows the bubble after the show delay, provided the anchor is still on screen then.
         */
        public void show() {
            builder.anchor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNow();
                }
            }, builder.showDelay);
        }

        void showNow() {
            View anchor = builder.anchor;
            if (!anchor.isAttachedToWindow()) {
                return;
            }
            textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int width = textView.getMeasuredWidth();
            int height = textView.getMeasuredHeight();
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            int x;
            int y;
            if (builder.gravity == Gravity.LEFT) {
                x = location[0] - width;
                y = location[1] + (anchor.getHeight() - height) / 2;
            } else {
                x = location[0] + (anchor.getWidth() - width) / 2;
                y = location[1] - height;
            }
            activeFrom = System.currentTimeMillis() + builder.activateDelay;
            popup.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, Math.max(0, x), Math.max(0, y));
            if (builder.overlay) {
                View window = popup.getContentView().getRootView();
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                params.dimAmount = 0.3f;
                ((WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(window, params);
            }
            if (builder.closeTimeout > 0) {
                anchor.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        popup.dismiss();
                    }
                }, builder.closeTimeout);
            }
        }
    }
}
