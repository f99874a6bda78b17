/*
 * Runnable that sets a layout's height to the service's barOffset and shifts the layout up by that
 * height with a negative top margin. It first raises barOffset to the layout's measured height
 * when that height is larger.
 */
package app.broadcast.ui;

import android.widget.RelativeLayout;

import com.mobile.eris.broadcast.BroadcastRecorderService;

public class PreviewLayoutSizer implements Runnable {
    public final BroadcastRecorderService service;
    public final RelativeLayout layout;
    public final RelativeLayout.LayoutParams params;

    public PreviewLayoutSizer(BroadcastRecorderService service, RelativeLayout layout, RelativeLayout.LayoutParams params) {
        this.service = service;
        this.layout = layout;
        this.params = params;
    }

    @Override
    public void run() {
        // barOffset only grows: a measured 120 over an offset of 100 gives 120, while a measured
        // 80 keeps 100. A layout not yet measured reports 0, which keeps the existing offset.
        int measured = layout.getMeasuredHeight();
        if (measured > service.barOffset) {
            service.barOffset = layout.getMeasuredHeight();
        }
        //shift the layout up by its own height
        params.topMargin = -service.barOffset;
        params.height = service.barOffset;
        layout.setLayoutParams(params);
    }
}
