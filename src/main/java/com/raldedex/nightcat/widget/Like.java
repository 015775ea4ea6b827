/*
 * An image that appears centred on a touch point, drifts upward while swaying left and right, and
 * removes itself once it is fully above its parent's top. The constructor picks a random drawable,
 * a screen-relative size and random motion values. animation() starts a scale animation and a
 * worker thread that posts one step message every timer ms. The Handler, created on the
 * constructing thread, applies each step and finally removes the view, so the view must sit in a
 * RelativeLayout before animation() is called.
 */
package com.raldedex.nightcat.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raldedex.nightcat.R;
import com.raldedex.nightcat.util.ResourceUtil;

import java.util.ArrayList;

public class Like extends ImageView {
	RelativeLayout.LayoutParams lp;
	ArrayList<Integer> like_img_list = new ArrayList<Integer>();
	float currentX;
	Animation scale_animation;
	long timer;
	float maxX, minX, ySpeed;
	int direction, width = 70, height = 70;
	Handler handler;
	Thread t;
	Message msg = new Message();
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// The loop ends once y + height ≤ 0. With height 108, that happens when y reaches
			// -108.
			while (Like.this.getY() + height > 0) {
				try {
					msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
					// sleep is static, so it pauses the current worker thread for one step of
					// 20–30 ms.
					t.sleep(timer);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	};

	@SuppressLint("NewApi")
	public Like(Context context, float x, float y) {
		super(context);
		for (int i = 1; i <= 12; i++) {
			like_img_list.add(ResourceUtil.getResId("like_" + i,
					R.drawable.class));
		}
		int w = this.getResources().getDisplayMetrics().widthPixels;
		// The size is a tenth of the screen width, so a 1080 px screen gives 108 × 108 and
		// replaces the defaults of 70.
		width = (w / 10);
		height = (w / 10);

		// This centres the view on the touch point. For example, x = 500 and width 108 give a left
		// margin of 500 - 54 = 446.
		float mX = x - width / 2;
		float mY = y - height / 2;

		setImageResource(like_img_list.get(((int) (Math.random() * like_img_list
				.size()))));
		lp = new RelativeLayout.LayoutParams(width, height);
		lp.leftMargin = (int) mX;
		lp.topMargin = (int) mY;
		this.setLayoutParams(lp);

		scale_animation = AnimationUtils.loadAnimation(context,
				R.anim.like_scale_animation);
		// Each sway bound lies 50–89 px from the start, and the two are chosen independently.
		this.minX = mX - ((int) (Math.random() * 40) + 50);
		this.maxX = ((int) (Math.random() * 40) + 50) + mX;

		this.direction = ((int) (Math.random() * 2));
		// The upward speed is (0..30 + 20) / 10, which gives 2.0–5.0 px per step.
		this.ySpeed = ((int) (Math.random() * 31) + 20) / 10f;
		this.timer = (long) (Math.random() * 11) + 20;

		t = new Thread(runnable);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					currentX = Like.this.getX();
					// Direction 0 moves left 1 px per step and direction 1 moves right. At a
					// bound, the direction flips and x stays put for that step, while y still
					// rises.
					switch (direction) {
					case 0:
						if (currentX - 1 >= minX)
							Like.this.setX(currentX - 1);
						else
							direction = 1;
						break;
					case 1:
						if (currentX + 1 <= maxX)
							Like.this.setX(currentX + 1);
						else
							direction = 0;
						break;
					}
					Like.this.setY(Like.this.getY() - ySpeed);
				} else if (msg.what == 1) {
					// The parent must be a RelativeLayout for the cast to work; removal runs on
					// the handler's thread.
					Like.this.setImageDrawable(null);
					((RelativeLayout) Like.this.getParent())
							.removeView(Like.this);
					t.interrupt();
				}
			}
		};
	}

	public void animation() {
		startAnimation(scale_animation);
		t.start();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The measured size is forced to width × height, whatever spec the parent passes.
		setMeasuredDimension(width, height);
	}
}
