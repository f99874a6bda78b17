/*
 * Runnable that removeViewLater posts to remove one view from its container on the main thread; it
 * reports any exception without rethrowing it, and it does not keep the manager argument.
 */
package app.api.mapper;

import android.view.View;
import android.view.ViewGroup;

import app.support.CrashReporter;

public class ViewRemover implements Runnable {
    public final ViewGroup container;
    public final View view;

    public ViewRemover(LottieOverlayManager manager, ViewGroup container, View view) {
        this.container = container;

        this.view = view;
    }

    @Override
    public void run() {
        try {
            container.removeView(view);

        } catch (Exception e) {
            CrashReporter.report(e, false);
        }
    }
}
