// Stand-in for the emojicon library (github.ankushsachdeva.emojicon.EmojiconsPopup): the emoji keyboard, a PopupWindow at the
// bottom of the screen over the soft keyboard's place, holding an EmojiconGridView and a backspace key. setSizeForSoftKeyboard()
// watches the root view to learn when the soft keyboard opens or closes and how high it is. showAtBottomPending() shows the panel
// when the keyboard opens, or after half a second if none does (a hardware keyboard, or none at all).
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconsPopup extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {
	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	public interface OnSoftKeyboardOpenCloseListener {
		void onKeyboardOpen(int keyBoardHeight);

		void onKeyboardClose();
	}

	private final View rootView;
	private final float density;
	private EmojiconGridView.OnEmojiconClickedListener onEmojiconClickedListener;
	private OnEmojiconBackspaceClickedListener onEmojiconBackspaceClickedListener;
	private OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;
	private boolean keyBoardOpen, pendingOpen;

	public EmojiconsPopup(View rootView, Context context) {
		super(context);
		this.rootView = rootView;
		density = context.getResources().getDisplayMetrics().density;
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.addView(new EmojiconGridView(context, new EmojiconGridView.OnEmojiconClickedListener() {
			public void onEmojiconClicked(Emojicon emojicon) {
				if (onEmojiconClickedListener != null) onEmojiconClickedListener.onEmojiconClicked(emojicon);
			}
		}), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		TextView backspace = new TextView(context);
		backspace.setText("删除");
		backspace.setTextSize(18);
		backspace.setTextColor(0xFFFFFFFF);
		backspace.setBackgroundColor(0xFF757575);
		backspace.setGravity(Gravity.CENTER);
		backspace.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onEmojiconBackspaceClickedListener != null) onEmojiconBackspaceClickedListener.onEmojiconBackspaceClicked(v);
			}
		});
		panel.addView(backspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (44 * density)));
		setContentView(panel);
		setBackgroundDrawable(new ColorDrawable(0xFFEEEEEE));
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight((int) (250 * density));
	}

	/** Sizes the panel like the soft keyboard and reports the keyboard opening and closing. */
	public void setSizeForSoftKeyboard() {
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	public void onGlobalLayout() {
		Rect visible = new Rect();
		rootView.getWindowVisibleDisplayFrame(visible);
		int keyBoardHeight = rootView.getRootView().getHeight() - visible.bottom;
		if (keyBoardHeight > 100 * density) {
			setHeight(keyBoardHeight);
			if (!keyBoardOpen) {
				keyBoardOpen = true;
				if (onSoftKeyboardOpenCloseListener != null) onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyBoardHeight);
			}
			if (pendingOpen) showAtBottom();
		} else if (keyBoardOpen) {
			keyBoardOpen = false;
			if (onSoftKeyboardOpenCloseListener != null) onSoftKeyboardOpenCloseListener.onKeyboardClose();
		}
	}

	public boolean isKeyBoardOpen() {
		return keyBoardOpen;
	}

	public void showAtBottom() {
		pendingOpen = false;
		if (!isShowing()) showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
	}

	public void showAtBottomPending() {
		if (isKeyBoardOpen()) {
			showAtBottom();
		} else {
			pendingOpen = true;
			rootView.postDelayed(new Runnable() {
				public void run() {
					if (pendingOpen) showAtBottom();
				}
			}, 500);
		}
	}

	public void dismiss() {
		pendingOpen = false;
		super.dismiss();
	}

	public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
		onEmojiconClickedListener = listener;
	}

	public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
		onEmojiconBackspaceClickedListener = listener;
	}

	public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
		onSoftKeyboardOpenCloseListener = listener;
	}
}
