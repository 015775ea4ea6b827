/*
 * Animates a scroll to targetPosition for LoopView. The first tick turns the index gap into a
 * distance and fixes a speed of ±1000. Each tick then moves totalScrollY 10 units toward the
 * target and posts a redraw. Once less than one unit remains, it cancels the timer and posts 2000.
 */
package com.raldedex.nightcat.widget.wheelview;

import java.util.Timer;
import java.util.TimerTask;

final class MyTimerTask extends TimerTask {
	
	// distance still to scroll; the initial value marks "not yet started"
	float remainingOffset;
	float speed;
	final int targetPosition;
	final Timer timer;
	final LoopView loopView;

	MyTimerTask(LoopView loopview, int targetPosition, Timer timer) {
		this.loopView = loopview;
		this.targetPosition = targetPosition;
		this.timer = timer;
		remainingOffset = Integer.MAX_VALUE;
		speed = 0.0F;
	}

	public final void run()
	{
		if (remainingOffset ==  Integer.MAX_VALUE)
		{
      remainingOffset = (targetPosition - LoopView.getSelectedIndex(loopView)) * loopView.lineSpacingMultiplier * loopView.maxTextHeight;
            if (targetPosition > LoopView.getSelectedIndex(loopView))
            {
                speed = -1000F;
            }else
            {
              speed = 1000F;
            }
		}

		if ( Math.abs(remainingOffset) < 1.0F)
		{
			timer.cancel();
      loopView.handler.sendEmptyMessage(2000);	
    return;			
		}
		int j = (int)((10F * speed) / 1000F);
		if(Math.abs(remainingOffset) < Math.abs(j)){
			// The last step is shortened so it never overshoots: 7.6 remaining gives j = -7,
			// leaving 0.6, which ends the task on the next tick.
			j = -(int)remainingOffset;
		}
        loopView.totalScrollY -= j;

		remainingOffset += j;
		
		loopView.handler.sendEmptyMessage(1000);
	}
}
