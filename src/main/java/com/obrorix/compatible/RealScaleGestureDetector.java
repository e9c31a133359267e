/*
 * Wraps the platform android.view.ScaleGestureDetector so that its onScale events reach a listener
 * of this package's own ScaleGestureDetector type, with that package detector passed in place of
 * the platform one; the other callbacks keep their default behaviour.
 */
package com.obrorix.compatible;

import android.annotation.SuppressLint;
import android.content.Context;

@SuppressLint("NewApi")
public class RealScaleGestureDetector extends android.view.ScaleGestureDetector {
    
	@SuppressLint("NewApi")
	public RealScaleGestureDetector(Context context, final ScaleGestureDetector fakeScaleGestureDetector, final ScaleGestureDetector.SimpleOnScaleGestureListener fakeListener) {
        super(context, new android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @SuppressLint("NewApi")
			@Override
            public boolean onScale(android.view.ScaleGestureDetector detector) {
                return fakeListener.onScale(fakeScaleGestureDetector);
            }
        });
    }
}
