/*
 * Runs LoopView's timer messages on the handler's thread. 1000 redraws the view, 2000 calls
 * onScrollFinished and 3000 starts smoothScroll.
 */
package com.raldedex.nightcat.widget.wheelview;

import android.os.Handler;
import android.os.Message;

final class MessageHandler extends Handler {
	final LoopView loopView;

	MessageHandler(LoopView loopview) {
		this.loopView = loopview;
	}

	@Override
	public final void handleMessage(Message msg) {

		if (msg.what == 1000) {
			loopView.invalidate();
		}
		if (msg.what == 2000) {
			LoopView.onScrollFinished(loopView);
		} else if (msg.what == 3000) {
			loopView.smoothScroll();
		}
		super.handleMessage(msg);
	}
}
