package com.obrorix.compatible;

import android.content.Context;
import android.view.MotionEvent;

/**
 * The package's own pinch detector. It runs on the platform detector through
 * RealScaleGestureDetector, which hands this object to the listener.
 */
public class ScaleGestureDetector {

    public static class SimpleOnScaleGestureListener {
        public boolean onScale(ScaleGestureDetector detector) {
            return false;
        }
    }

    private final RealScaleGestureDetector realScaleGestureDetector;

    public ScaleGestureDetector(Context context, SimpleOnScaleGestureListener listener) {
        realScaleGestureDetector = new RealScaleGestureDetector(context, this, listener);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return realScaleGestureDetector.onTouchEvent(event);
    }

    public float getScaleFactor() {
        return realScaleGestureDetector.getScaleFactor();
    }
}
