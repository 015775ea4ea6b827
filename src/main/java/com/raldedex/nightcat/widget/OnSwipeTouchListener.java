/*
 * Turns a stream of touch events into left and right swipe callbacks that subclasses override.
 * onTouch passes each event to a GestureDetector, and the detector's fling handler checks
 * direction, distance and speed before calling onSwipeLeft or onSwipeRight. The View argument is
 * never read, so callers may pass null.
 */
package com.raldedex.nightcat.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * 左右滑动的监听：覆盖 onSwipeLeft / onSwipeRight
 * MainActivity.dispatchTouchEvent 把每个触摸事件交给 onTouch(null, ev)，认出横向滑动时返回true
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
	/**
	 * Both thresholds are raw values with no density scaling: the distance is in pixels and the
	 * velocity in pixels per second.
	 */
	private static final int SWIPE_DISTANCE = 100;
	private static final int SWIPE_VELOCITY = 100;
	private final GestureDetector gestureDetector;

	public OnSwipeTouchListener(Context ctx) {
		gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The detector can report a fling without its down event, and with no start point
				// there is no distance to measure.
				if (e1 == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				// The horizontal part must dominate: a fling 150px left and 80px down is a left
				// swipe, while one 150px left and 160px down is not.
				if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY) {
					if (dx > 0) {
						onSwipeRight();
					} else {
						onSwipeLeft();
					}
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}
}
