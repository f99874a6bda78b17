/*
 * Wraps a ResultCallback so that, on success, the first child of the given layout becomes visible
 * and then the wrapped callback, if any, is told of success; failures are ignored.
 */
package app.broadcast.ui;

import android.view.View;
import android.widget.LinearLayout;

import app.api.mapper.ResultCallback;
import app.support.CrashReporter;

public class ChildVisibilityCallback implements ResultCallback {
	
	public final LinearLayout layout;
	public final ResultCallback callback;

	
	public ChildVisibilityCallback(WordGameBase activity, LinearLayout layout, ResultCallback callback) {
		
		this.layout = layout;
		this.callback = callback;
	}

	@Override
	public void onSuccesfull(Object... parameters) {
		
		try {
			
			// A layout with no children makes getChildAt return null; the resulting exception is
			// reported.
			this.layout.getChildAt(0).setVisibility(View.VISIBLE);
			
			// The wrapped callback is called with no parameters, whatever this one received.
			if(this.callback != null)
				this.callback.onSuccesfull();
			
		}catch (Exception e) {
			CrashReporter.report(e, true);
		}
		
	}

	@Override
	public void onFailed(Object... parameters) {
		
	}
}
