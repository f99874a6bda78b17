/*
 * Once an image has loaded, shows the given view at a point next to a text view. It then starts a
 * translate animation that moves the view to the diamond layout's screen position over 1500 ms.
 * Any exception is reported, and in that case no animation is posted.
 */
package app.broadcast.ui;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.widget.TextView;

import com.erra.dating.app.R;
import com.mobile.eris.custom.ImageViewObserver;

import app.api.mapper.ResultCallback;
import app.image.LayoutUtils;
import app.support.CrashReporter;

public class PositionAnimationObserver implements ImageViewObserver.ImageCallback
{
	public final BroadcastEffects owner;
	public final View view;
	public final TextView textView;
	public final ResultCallback filter;

	public PositionAnimationObserver(BroadcastEffects owner, View view, TextView textView, ResultCallback filter)
	{
		this.owner = owner;
		this.view = view;
		this.textView = textView;
		this.filter = filter;
	}

	@Override
	public void onImageLoaded(Bitmap resource)
	{
		try
		{
			view.setVisibility(View.VISIBLE);

			int[] location = new int[2];
			textView.getLocationOnScreen(location);
			// A 10 dp offset is added to both start coordinates and to the target x; with 10 dp
			// equal to 30 px, a text view at (100, 400) starts the animated view at (130, 430).
			int padx = LayoutUtils.dpToPx(owner.activity, 10);

			// Start position next to the text view
			Point center = new Point();
			center.x = location[0] + padx;
			center.y = location[1] + (padx);

			// Target position at the diamond layout
			Point right  = new Point();
			// The location array is reused, so after this call it holds the diamond layout's
			// position, not the text view's.
			owner.activity.findViewById(R.id.broadcast_diamond_layout).getLocationOnScreen(location);
			right.x = location[0] + (padx);
			right.y = location[1];

			long interval = 1500;

			try
			{
				view.setVisibility(View.VISIBLE);
				view.setTranslationX(center.x);
				view.setTranslationY(center.y);
				// Posted so the animation starts only after the start translation has been set.
				view.post(new TranslateAnimationRunnable(owner, view, null, true, filter, right, interval));
			}
			catch (Exception e)
			{
				CrashReporter.instance.report(e, true);
			}
		}
		catch (Exception e)
		{
			CrashReporter.instance.report(e, true);
		}
	}
}
