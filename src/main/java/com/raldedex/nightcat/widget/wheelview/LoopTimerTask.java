/*
 * Runs one fling step per timer tick for LoopView. The first tick clamps the start velocity to
 * ±2000. Each tick then moves totalScrollY by velocity/100, cuts the speed by 20 and posts message
 * 1000 so the view redraws. Once the speed is 20 or less, the task cancels the timer and posts
 * 2000 to finish the scroll.
 */
package com.raldedex.nightcat.widget.wheelview;

import java.util.Timer;
import java.util.TimerTask;

final class LoopTimerTask extends TimerTask {
	
	// current fling speed; the initial value marks "not yet started"
	float velocity;
	final Timer timer;
	final LoopView loopView;
	final  float initialVelocity;

	LoopTimerTask(LoopView loopview, float initialvelocity, Timer timer) {
		velocity =  Integer.MAX_VALUE;
		this.loopView = loopview;
		this.initialVelocity = initialvelocity;
		this.timer = timer;

	}

	public final void run()
	{
		if (velocity ==  Integer.MAX_VALUE)
		{
			if(Math.abs(initialVelocity) > 2000F)
			{
				if(initialVelocity > 0.0F)
				{
					velocity =  2000F;
				}else{
					velocity = -2000F;
				}
			}else{
				velocity = initialVelocity;
			}
		}
		if( Math.abs(velocity) >= 0.0F && Math.abs(velocity) <= 20F)
		{			
			timer.cancel();
			loopView.handler.sendEmptyMessage(2000);
			return;
		}
		// E.g. a velocity of 1500 moves 15 units this tick, and 1499 moves 14, since the cast
		// truncates.
		int i = (int)((velocity * 10F) / 1000F);
		loopView.totalScrollY -= i;
		if(!loopView.isLoop){
			// bounce back when scrolling past the first or last item
			if(loopView.totalScrollY <= (int)(-loopView.positon * (loopView.lineSpacingMultiplier * loopView.maxTextHeight)) )
			{
				// The boundary speed of ±40 drops to ±20 in the step below, so the next tick's
				// check stops the fling at the first or last item.
				velocity = 40F;
				loopView.totalScrollY = (int)(-loopView.positon * (loopView.lineSpacingMultiplier * loopView.maxTextHeight));
			}else if(loopView.totalScrollY >= (int)(( loopView.arrayList.size()-1 -loopView.positon) * (loopView.lineSpacingMultiplier * loopView.maxTextHeight)))
			{
				loopView.totalScrollY = (int)(( loopView.arrayList.size()-1 - loopView.positon) * (loopView.lineSpacingMultiplier * loopView.maxTextHeight));
				velocity =  -40F;
			}
		}
		if(velocity < 0.0F)
		{
			velocity = velocity + 20F;
		}else{
			velocity = velocity - 20F;
		}
		
		loopView.handler.sendEmptyMessage(1000);
	}
}
