/*
 * Floats small images up through the layout. floatDrawable adds a 32dp ImageView, jumps it to full
 * size and opacity, and moves it for 4000 ms along a cubic Bezier curve from near the bottom-right
 * corner to a random point on the top edge, then removes it. The two curve control points are
 * random points within the size that onMeasure caches in width and height. BezierEvaluator
 * computes each position, and PositionUpdateListener applies that position and an alpha to the
 * view.
 */
package com.mobile.eris.custom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.image.LayoutUtils;

import java.util.Random;

public class PeriscopeLayout
    extends RelativeLayout
{
    /**
     * Applied to the whole animator set; starts as the decelerate interpolator and can be replaced
     * before calling floatDrawable.
     */
    public Interpolator interpolator;
    private Interpolator linearInterpolator = new LinearInterpolator();
    private Interpolator accelerateInterpolator = new AccelerateInterpolator();
    private Interpolator decelerateInterpolator = new DecelerateInterpolator();
    private Interpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    public Random random;

    public int bubbleWidth;
    public int bubbleHeight;
    public int width;
    public int height;
    
    public class BezierEvaluator
        implements TypeEvaluator<PointF>
    {
        @Override
        public PointF evaluate(float time, PointF startValue, PointF endValue)
        {
            PointF point1 = this.control1;
            PointF point2 = this.control2;
            
            float u = 1.0f - time;
            
            PointF q = new PointF();
            
            // Cubic Bezier B(t) = u^3 P0 + 3u^2 t P1 + 3u t^2 P2 + t^3 P3 with u = 1 - t. At t =
            // 0.5 the weights are 0.125, 0.375, 0.375 and 0.125; t = 0 returns the start point and
            // t = 1 the end point.
            q.x = u * u * u * startValue.x + 3 * u * u * time * point1.x + 3 * u * time * time * point2.x + time * time * time * endValue.x;
    
            q.y = u * u * u * startValue.y + 3 * u * u * time * point1.y + 3 * u * time * time * point2.y + time * time * time * endValue.y;
            
            return q;
        }
        
        public PointF control1;
        public PointF control2;
        
        public BezierEvaluator(PointF control1, PointF control2)
        {
            this.control1 = control1;
            this.control2 = control2;
        }
    }
    
    public PeriscopeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        interpolator = decelerateInterpolator;
        random = new Random();

        bubbleWidth = bubbleHeight = LayoutUtils.dpToPx(getContext(), 32);
    }
    
    public void floatDrawable(Drawable drawable)
    {
        final ImageView view = new ImageView(getContext());
        view.setImageDrawable(drawable);
        view.setLayoutParams(new LayoutParams(bubbleWidth, bubbleHeight));

        view.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(view);

        ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(view, "alpha", 0.2f, 1f);
        ObjectAnimator scaleSmalleranimatorX = ObjectAnimator.ofFloat(view, "scaleX", 0.5f, 1f);
        ObjectAnimator scaleSmalleranimatorY = ObjectAnimator.ofFloat(view, "scaleY", 0.5f, 1f);

        AnimatorSet animatorSetToBigger = new AnimatorSet();
        // A zero duration, which the set passes to its children, makes the fade and scale jump
        // straight to alpha 1 and scale 1 before the movement starts.
        animatorSetToBigger.setDuration(0);
        animatorSetToBigger.setInterpolator(new LinearInterpolator());
        animatorSetToBigger.playTogether(fadeInAnimator, scaleSmalleranimatorX, scaleSmalleranimatorY);
        animatorSetToBigger.setTarget(view);
        
        // The path starts one and a half bubble sizes in from the bottom-right corner (48dp for a
        // 32dp bubble) and ends at a random x on y = 0. getWidth() must be positive here, because
        // Random.nextInt rejects a bound of 0.
        ValueAnimator objectAnimator = ValueAnimator.ofObject(new BezierEvaluator(getPointF(), getPointF())
                                      , new PointF(width - bubbleWidth * 1.5f, height - bubbleHeight * 1.5f)
                                      , new PointF(random.nextInt(getWidth()), 0));

        objectAnimator.addUpdateListener(new PositionUpdateListener(view));

        objectAnimator.setTarget(view);
        objectAnimator.setDuration(4000);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(animatorSetToBigger);
        // The second call chains the movement animator after the zero-length grow set.
        animatorSet.playSequentially(animatorSetToBigger, objectAnimator);
        animatorSet.setInterpolator(interpolator);
        animatorSet.setTarget(view);
        animatorSet.addListener(new RemoveViewOnEndListener(view));

        animatorSet.start();
    }

    private PointF getPointF()
    {
        PointF pointF = new PointF();
        
        if (width > 0)
        {
            // Control points fall in the left 80% of the width and anywhere in the height; a
            // cached size of 0 leaves that coordinate at 0.
            pointF.x = random.nextInt((int) Math.round(width * 0.8));
        }

        if (height > 0)
        {
            pointF.y = random.nextInt(height);
        }

        return pointF;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // Cached so floatDrawable and getPointF use the latest measured size; both stay 0 until
        // the first measure pass.
        width = getMeasuredWidth();
        height = getMeasuredHeight() ;
    }
    
    public class RemoveViewOnEndListener
        extends AnimatorListenerAdapter
    {
        public View target;
    
        public RemoveViewOnEndListener(View target)
        {
            this.target = target;
        }
    
        @Override
        public void onAnimationEnd(Animator animation)
        {
            super.onAnimationEnd(animation);
            // Each bubble removes its own view when its set ends, so finished bubbles do not pile
            // up as children.
            removeView(target);
        }
    }
    
    public class PositionUpdateListener
        implements ValueAnimator.AnimatorUpdateListener
    {
        public View target;
        
        public PositionUpdateListener(View target)
        {
            this.target = target;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation)
        {
            PointF pointF = (PointF) animation.getAnimatedValue();
            target.setX(pointF.x);
            target.setY(pointF.y);
            // fraction * 0.7 rounds to 0 until the fraction reaches about 0.714 (0.5 / 0.7). The
            // bubble therefore stays fully opaque for roughly the first 2857 ms of 4000, then
            // drops to alpha 0.
            target.setAlpha(1L - Math.round(animation.getAnimatedFraction() * 0.7));
        }
    }
}
