// Stand-in for com.github.chrisbanes.photoview.PhotoView (com.github.chrisbanes:PhotoView 2.x),
// which no registry reachable for this build serves. It hands the work on to the served 1.x
// library (com.github.chrisbanes.photoview:library, package uk.co.senab.photoview).
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An ImageView that zooms and pans its picture with pinch, double tap and drag; the 1.x view's
 * attacher does the zooming. Layouts inflate it by this name.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
