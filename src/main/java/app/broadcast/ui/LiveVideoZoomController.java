/*
 * Lets the user drag, pinch-zoom and tap slot views inside the live video container. setupViewer
 * attaches a TouchListener to a slot's view, and every touch event is fed to the
 * ScaleGestureDetector, whose ScaleListener calls scaleView. Moves call moveView, and a release
 * that leaves the view close to its touch-down bounds calls selectViewer. The gesture state is
 * shared through fields: targetView is the view being handled, its tag holds the baseline Rect for
 * scaling, and originalRect keeps the first size seen. zoomView drives the same scaleView path in
 * fixed steps.
 */
package app.broadcast.ui;

import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.erra.dating.app.R;
import com.mobile.eris.activity.LiveVideoBroadcastActivity;

import app.support.CrashReporter;

public class LiveVideoZoomController
{
	public LiveVideoBroadcastActivity activity;
	public BroadcastController controller;
	public ScaleGestureDetector scaleDetector;
	/**
	 * Pinch scale relative to the view's size at touch-down; reset to 1 on each ACTION_DOWN and
	 * multiplied by every detector step.
	 */
	public float currentScale = 1.0f;
	public int touchOffsetX;
	public int touchOffsetY;
	public View targetView = null;
	/**
	 * Captured once from the first view passed to storeRectTag and never replaced, so it acts as
	 * the minimum size for every later scale.
	 */
	public Rect originalRect = null;
	/**
	 * Measured container size, used by moveView to keep the dragged view fully inside the
	 * container.
	 */
	public int containerWidth, containerHeight;
	
	public void zoomView(View view, boolean zoomIn)
	{
		storeRectTag(view, true);
		
		// Current width over the original width gives the present zoom. For example, a width of
		// 390 with an original width of 300 gives 1.3, and zooming in then asks for 1.6.
		float currentScale = view.getLayoutParams().width / (float)originalRect.right;
		float desiredScale;
		
		if(zoomIn) {
			desiredScale = currentScale + 0.3f;
		}
		else {
			desiredScale = currentScale - 0.3f;
		}
		
		// Float steps such as 1.3 minus 0.3 can land just under 1; snapping to exactly 1 lets the
		// view return to its original size instead of failing the minimum-size check.
		if(desiredScale < 1 && desiredScale > 0.99) {
			desiredScale = 1;
		}
		
		this.targetView = view;
		
		scaleView(desiredScale);
	}
	
	public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			try {
				
				// Scale factors compound: two steps of 1.1 give 1.21 relative to the size at
				// touch-down, because the tag Rect was stored then.
				currentScale *= detector.getScaleFactor();

				scaleView(currentScale);
			}
			catch(Exception ex) {
				CrashReporter.report(ex, true);
			}
			
			return true;
		}
	}
	
	public final class TouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			
			try {
				// The detector must see every event, including moves, or pinch gestures would
				// never be recognised.
				scaleDetector.onTouchEvent(event);
				final int X = (int) event.getRawX();
				final int Y = (int) event.getRawY();
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					currentScale = 1;
					targetView = view;
					RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
					touchOffsetX = X - lParams.leftMargin;
					touchOffsetY = Y - lParams.topMargin;
					// Tags the view with its current bounds, so pinch scaling and the later tap
					// test both measure from where the touch began.
					storeRectTag(view, false);
					break;
				case MotionEvent.ACTION_UP:
					
					// If the view barely moved or resized, the touch counts as a tap and selects
					// this slot.
					if(isAtOriginalBounds()) {
						int id = view.getId();
						selectViewer(id, false);
					}
					
					// Clearing the tag disables scaleView for this view until the next touch-down
					// stores a fresh Rect.
					if(targetView != null) {
						targetView.setTag(null);
						targetView = null;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					moveView(X, Y);
					break;
				}
			}catch (Exception ex) {
				CrashReporter.report(ex, false);
				return false;
			}
			
			return true;
		}
	}
	
	public void setupViewer(PlayerState ps)
	{
		targetView = null;
		currentScale = 1;
		
        RelativeLayout container = (RelativeLayout)activity.findViewById(R.id.live_video_view);
        // Measured sizes are zero until the container has been laid out, so this must run after
        // measurement.
        containerWidth = container.getMeasuredWidth();
        containerHeight = container.getMeasuredHeight();
        
		// A slot's index doubles as the id of its view.
		View view = activity.findViewById(ps.index);
	    view.setTag(null);
		view.setOnTouchListener(new TouchListener());
	}
	
	private boolean isAtOriginalBounds()
	{
		if(this.targetView != null)
		{
			if(this.targetView.getTag() != null && this.targetView.getTag() instanceof Rect)
			{
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) this.targetView.getLayoutParams();
				Rect rect = (Rect)this.targetView.getTag();
				
				int left = Math.abs(lParams.leftMargin - rect.left);
				int top = Math.abs(lParams.topMargin - rect.top);
				int right = Math.abs(lParams.width - rect.right);
				int bottom = Math.abs(lParams.height - rect.bottom);
				
				// Every edge must differ by under 15 px. A drag of 20 px, or a resize by that
				// much, makes the touch a move rather than a tap.
				if( left < 15 && top < 15 && right < 15 && bottom < 15) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public void selectViewer(int id, boolean maintainPosition)
	{
		if(controller.slots == null) {
			return;
		}
		
		PlayerState selected = null;
		for(PlayerState ps : controller.slots)
		{
			if(ps.index == id) {
				selected = ps;
				break;
			}
		}
		
		if(selected != null && !selected.enabled)
		{
			// A tap on an inactive, unmuted slot when exactly two slots exist only re-lays them
			// out; maintainPosition skips this and always selects.
			if(!maintainPosition && !selected.muted && controller.slots.size() == 2)
			{
				// Exactly two slots: lay them out again instead of selecting.
				controller.layoutSlots();
				return;
			}
			
			selected.enabled = true;
			
			// Only the chosen slot stays enabled, and every other slot is switched off.
			for(PlayerState ps : controller.slots)
			{
				if(ps.index != id) {
					ps.enabled = false;
				}
			}
			
			// The relayout waits 100 ms on a Handler bound to the calling thread's looper, so it
			// runs after the current touch handling completes.
			final Handler h = new Handler();
			h.postDelayed(new Runnable() {
				
				@Override
				public void run()
				{
					controller.relayoutJoiners(true);
				}
			}, 100);
		}
	}
	
	private void moveView(int newPositionX, int newPositionY)
	{
		if(targetView != null)
		{
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) targetView.getLayoutParams();
			// Subtracting the touch-down offset keeps the finger over the same point of the view
			// while dragging.
			lParams.leftMargin = newPositionX - touchOffsetX;
			lParams.topMargin = newPositionY - touchOffsetY;

			if(lParams.leftMargin < 0) {
				lParams.leftMargin = 0;
			}
			
			// Clamps the view inside the container. With a container width of 1080 and a view
			// width of 300, leftMargin stays within 0 to 780.
			if(lParams.leftMargin > containerWidth - lParams.width) {
				lParams.leftMargin = containerWidth - lParams.width;
			}

			if(lParams.topMargin < 0) {
				lParams.topMargin = 0;
			}
			
			if(lParams.topMargin > containerHeight - lParams.height) {
				lParams.topMargin = containerHeight - lParams.height;
			}

			targetView.setLayoutParams(lParams);
			
			refreshSelection();
		}
	}
	
	public final boolean scaleView(float sf)
	{
		if(targetView != null)
		{
			if(targetView.getTag() != null && targetView.getTag() instanceof Rect)
			{
				RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) targetView.getLayoutParams();
				
				Rect defaultRect = (Rect)targetView.getTag();
				
				// Clamp the requested factor to the range 0.1 to 5.
				sf = Math.max(0.1f, Math.min(sf, 5.0f));
				
				int newWidth = (int)(defaultRect.right * sf);
				int newHeight = (int)(defaultRect.bottom * sf);
				
				// Never shrink below the original rect
				if(newWidth < originalRect.right || newHeight < originalRect.bottom) {
					return false;
				}
		
				int dw = newWidth - lParams.width;
				int dh = newHeight - lParams.height;
				
				lParams.width = newWidth;
				lParams.height = newHeight;
				
				// Shifting the margins by the full growth keeps the right and bottom edges fixed,
				// so the view grows toward the top-left.
				lParams.leftMargin -= dw;
				lParams.topMargin -= dh;
				
				targetView.setLayoutParams(lParams);
				
				refreshSelection();
				
				return true;
			}
		}
		
		return false;
	}
	
	public final void refreshSelection()
	{
		try {

			if(controller.slots == null || controller.slots.size() <= 0) {
				return;
			}
			
			for(PlayerState ps : controller.slots)
			{
				// Only an inactive slot's info overlay is re-laid out to follow its view.
				if(ps.index == targetView.getId() && !ps.enabled) {
					controller.layoutJoinerInfo(ps);
				}
			}
		}catch(Exception ex) {
			CrashReporter.report(ex, true);
		}
	}
	
	public final void storeRectTag(View view, boolean originalSize)
	{
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
		// The Rect stores margins in left and top, and width and height in right and bottom, not
		// edge coordinates.
		if(originalRect == null) {
			originalRect = new Rect();
			originalRect.left = lParams.leftMargin;
			originalRect.top = lParams.topMargin;
			originalRect.right = lParams.width;
			originalRect.bottom = lParams.height;
		}

		Rect rect;
		// zoomView passes true, so its steps are always measured from the original size rather
		// than the size at touch-down.
		if(originalSize) {
			rect = originalRect;
		}else {
			rect = new Rect();
			rect.left = lParams.leftMargin;
			rect.top = lParams.topMargin;
			rect.right = lParams.width;
			rect.bottom = lParams.height;
		}
		
		view.setTag(rect);
	}
	
	public LiveVideoZoomController(LiveVideoBroadcastActivity activity, BroadcastController controller)
	{
		this.activity = activity;
		this.controller = controller;
		// The detector routes pinch steps to ScaleListener.
		this.scaleDetector = new ScaleGestureDetector(activity, new ScaleListener());
	}
}
