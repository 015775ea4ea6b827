/*
 * A ViewPager that stops intercepting a touch gesture once its horizontal movement exceeds its
 * vertical movement, leaving that gesture to child views. Every other case falls through to
 * ViewPager's own interception logic.
 */
package com.raldedex.nightcat.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomHappinessListView extends ViewPager {

	private float mLastAct;
	private float mLX, mLY, mDX, mDY;
	Boolean mIntercept = false;

	public CustomHappinessListView(Context context) {
		super(context);
	}

	public CustomHappinessListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDX = mDY = 0f;
			mLX = ev.getX();
			mLY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float curX = ev.getX();
			final float curY = ev.getY();
			// Distances add up over the whole gesture since ACTION_DOWN. For example, moves of
			// (+3,+1) then (-2,+1) give mDX 5 and mDY 2, so a sideways wiggle still counts as
			// horizontal.
			mDX += Math.abs(curX - mLX);
			mDY += Math.abs(curY - mLY);
			mLX = curX;
			mLY = curY;
			// After a horizontal gesture is seen, later moves skip the comparison and keep
			// returning false. This lasts until a non-move event reaches the reset below.
			if (mIntercept && mLastAct == MotionEvent.ACTION_MOVE)
				return false;
			if (mDX > mDY) {
				mIntercept = true;
				mLastAct = MotionEvent.ACTION_MOVE;
				return false;
			}
			break;
		}
		mLastAct = ev.getAction();
		mIntercept = false;
		return super.onInterceptTouchEvent(ev);
	}
}
