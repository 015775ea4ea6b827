/*
 * Vertical wheel picker that draws list items around a centre line and settles on one row after a
 * drag or fling. totalScrollY and positon together give the fractional row at the centre; drawing,
 * getSelectedItem and onScrollFinished all work from that value. Flings and snaps run on a
 * java.util.Timer whose task receives this view and the timer. Each new gesture or snap cancels
 * the previous timer, so only the latest one is kept in the field. In loop mode indices wrap
 * modulo the list size, and after setNotLoop scrolling is clamped to the list's ends instead.
 */
package com.raldedex.nightcat.widget.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * 滚轮选择器（如生日）：竖排文字，拖动、甩动后停在某一行
 * totalScrollY 是相对初始行 positon 滚过的像素，一行高 lineSpacingMultiplier * maxTextHeight
 */
public class LoopView extends View {
	private static final int ITEMS_VISIBLE = 5;

	Handler handler;
	/**
	 * Pixels scrolled away from row positon; positive values move toward later items.
	 */
	int totalScrollY;
	boolean isLoop = true;
	int positon;
	/**
	 * A row is this many text heights tall: 36px text gives 72px rows.
	 */
	float lineSpacingMultiplier = 2.0F;
	/**
	 * Set from the text size in pixels and used as the glyph height when placing baselines.
	 */
	int maxTextHeight;
	List arrayList = new ArrayList();

	private LoopListener loopListener;
	private GestureDetector gestureDetector;
	private Timer timer;
	private Paint paintOuterText;
	private Paint paintCenterText;

	public LoopView(Context context) {
		super(context);
		initLoopView(context);
	}

	public LoopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLoopView(context);
	}

	private void initLoopView(Context context) {
		handler = new MessageHandler(this);
		// 18sp converted to pixels for this display.
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, context.getResources().getDisplayMetrics());
		paintOuterText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintOuterText.setColor(Color.GRAY);
		paintOuterText.setTextSize(textSize);
		paintOuterText.setTextAlign(Paint.Align.CENTER);
		paintCenterText = new Paint(paintOuterText);
		paintCenterText.setColor(Color.WHITE);
		maxTextHeight = (int) textSize;
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops any fling or snap still running, so the wheel halts under the
				// finger; returning true lets the detector go on to report scrolls and flings.
				cancelTimer();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				totalScrollY += (int) distanceY;
				if (!isLoop) {
					// Without looping, the offset is clamped so the centre row stays between item
					// 0 and the last item: with positon 2 and 72px rows the range is -144 to (size
					// - 3) * 72.
					totalScrollY = Math.max((int) (-positon * itemHeight()), Math.min(totalScrollY, (int) ((arrayList.size() - 1 - positon) * itemHeight())));
				}
				invalidate();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				cancelTimer();
				timer = new Timer();
				// The task starts at once, runs every 10 ms, and is given the fling velocity and
				// its own timer.
				timer.schedule(new LoopTimerTask(LoopView.this, velocityY, timer), 0, 10);
				return true;
			}
		});
	}

	private float itemHeight() {
		return lineSpacingMultiplier * maxTextHeight;
	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/** 中线所在的行（含小数，未按循环取余） **/
	static float getSelectedIndex(LoopView loopView) {
		// The result is fractional: positon 3 and totalScrollY 36 with 72px rows give 3.5.
		return loopView.positon + loopView.totalScrollY / loopView.itemHeight();
	}

	/** 滚动停下：没对准一行就滑过去对准，对准了就通知选中 **/
	static void onScrollFinished(LoopView loopView) {
		float index = getSelectedIndex(loopView);
		// An offset under one pixel counts as aligned, so the listener is told: index 3.01 with
		// 72px rows is 0.72px off. Anything larger starts a snap instead.
		if (Math.abs(index - Math.round(index)) * loopView.itemHeight() >= 1.0F) {
			loopView.smoothScroll();
		} else if (loopView.loopListener != null) {
			loopView.loopListener.onItemSelect(loopView.getSelectedItem());
		}
	}

	/** 滑到最近的一行 **/
	void smoothScroll() {
		cancelTimer();
		timer = new Timer();
		// The snap targets the nearest whole row.
		timer.schedule(new MyTimerTask(this, Math.round(getSelectedIndex(this)), timer), 0, 10);
	}

	public void setArrayList(List list) {
		arrayList = list;
		requestLayout();
		invalidate();
	}

	public void setListener(LoopListener loopListener) {
		this.loopListener = loopListener;
	}

	public void setPosition(int position) {
		positon = position;
		// Clearing the offset makes the given position the centre row.
		totalScrollY = 0;
		invalidate();
	}

	public void setNotLoop() {
		isLoop = false;
	}

	/** 选中行在 arrayList 里的下标 **/
	public int getSelectedItem() {
		int size = arrayList.size();
		// The double modulo maps negative indices into range as well: with 5 items, -1 becomes
		// ((-1 % 5) + 5) % 5 = 4. An empty list gives 0.
		return size == 0 ? 0 : ((Math.round(getSelectedIndex(this)) % size) + size) % size;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height asks for five rows, subject to the parent's spec; the width takes the spec's
		// size as given.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize((int) (ITEMS_VISIBLE * itemHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int size = arrayList.size();
		if (size == 0) {
			return;
		}
		float center = getSelectedIndex(this);
		int selected = Math.round(center);
		float h = itemHeight();
		// One extra row is drawn beyond each side of the five visible ones, so rows scrolled
		// partly into view at the edges still appear.
		for (int i = selected - ITEMS_VISIBLE / 2 - 1; i <= selected + ITEMS_VISIBLE / 2 + 1; i++) {
			if (!isLoop && (i < 0 || i >= size)) {
				continue;
			}
			String text = String.valueOf(arrayList.get((i % size + size) % size));
			// Row i's centre is (i - center) rows from the view's middle. Adding half the text
			// height and subtracting the descent places the baseline so the glyphs sit roughly
			// centred on that point.
			float baseline = getHeight() / 2F + (i - center) * h + maxTextHeight / 2F - paintOuterText.descent();
			canvas.drawText(text, getWidth() / 2F, baseline, i == selected ? paintCenterText : paintOuterText);
		}
		// 选中行上下的分隔线
		canvas.drawLine(0, (getHeight() - h) / 2F, getWidth(), (getHeight() - h) / 2F, paintOuterText);
		// Together with the line above, this marks the selected row's band, half a row above and
		// below the middle.
		canvas.drawLine(0, (getHeight() + h) / 2F, getWidth(), (getHeight() + h) / 2F, paintOuterText);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// An up event that the detector does not consume (a drag or tap, not a fling) snaps to the
		// nearest row; a fling leaves the settling to its timer task.
		if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
			smoothScroll();
		}
		return true;
	}
}
