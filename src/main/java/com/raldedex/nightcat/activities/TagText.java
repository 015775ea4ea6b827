/*
 * Edits a free-text description with an emoji panel and returns it under "description" with
 * RESULT_OK, or returns RESULT_CANCELED from the cancel button or the back key. registerID makes
 * the emoji button toggle an EmojiconsPopup attached to the content view. Chosen emojis are
 * inserted at the cursor, and the panel's backspace becomes a delete key event on the field. The
 * button icon follows the panel: it shows the keyboard icon while the panel is open and the emoji
 * icon once the panel is dismissed.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.raldedex.nightcat.R;
import com.raldedex.nightcat.util.ViewUtil;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

/**
 *
 * Edit the user description
 * Intent information: description(String)
 *
 **/
public class TagText extends Activity {
	ImageView iv_emoji;
	EmojiconsPopup popup;
	EmojiconEditText et_description;
	TextView tv_confirm,tv_cancel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_text);
		registerID();
	}
	public void registerID(){
		//iv_emoji
		iv_emoji=(ImageView) findViewById(R.id.iv_emoji);
		iv_emoji.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the keyboard is already up, the panel shows at once; otherwise the field is
				// focused, showAtBottomPending is called and then the soft keyboard is requested.
				if (!popup.isShowing()) {
					iv_emoji.setImageResource(R.drawable.keyboard);
					if (popup.isKeyBoardOpen()){
						popup.showAtBottom();
					}else{
						et_description.setFocusableInTouchMode(true);
						et_description.requestFocus();
						popup.showAtBottomPending();
						final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(et_description, InputMethodManager.SHOW_IMPLICIT);
					}
				}else {
					iv_emoji.setImageResource(R.drawable.emoji);
					popup.dismiss();
				}				
			}
		});
		//popup
		popup=new EmojiconsPopup(findViewById(android.R.id.content), this);
		popup.setSizeForSoftKeyboard();		
		popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
			@Override
			public void onEmojiconBackspaceClicked(View v) {
				// A synthetic DEL key press lets the field delete as the keyboard would, removing
				// the selection or the character before the cursor.
				KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				et_description.dispatchKeyEvent(event);
			}
		});
		
		popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
			@Override
			public void onEmojiconClicked(Emojicon emojicon) {
				if (et_description == null || emojicon == null) {
					return;
				}
				int start = et_description.getSelectionStart();
				int end = et_description.getSelectionEnd();
				// A negative start means there is no cursor, so the emoji is appended. Otherwise
				// the selection is replaced, and min and max cover a backward selection: start 5
				// and end 2 replace characters 2 to 5.
				if (start < 0) {
					et_description.append(emojicon.getEmoji());
				} else {
					et_description.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji(), 0,emojicon.getEmoji().length());
				}
			}
		});
		// Set openCloseListener
		popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
			@Override
			public void onKeyboardOpen(int keyBoardHeight) {
			}
			@Override
			public void onKeyboardClose() {
				// Closing the keyboard also closes the panel, so the panel is never left open on
				// its own.
				if (popup.isShowing()) {
					popup.dismiss();
					iv_emoji.setImageResource(R.drawable.emoji);
				}
			}
		});
		// popup onDismissListener
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				iv_emoji.setImageResource(R.drawable.emoji);
			}
		});
		
		//et_description
		et_description=(EmojiconEditText) findViewById(R.id.et_tagDescription);
		//tv_confirm
		tv_confirm=(TextView)findViewById(R.id.tv_confirm);
		tv_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent=getIntent();
				Bundle b=new Bundle();
				b.putString("description", et_description.getText().toString());
				intent.putExtras(b);
				setResult(RESULT_OK, intent);
				
				ViewUtil.showKeyboard(TagText.this, null, false);
				finish();
			}
		});
		//tv_cancel
		tv_cancel=(TextView)findViewById(R.id.tv_cancel);
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				
				ViewUtil.showKeyboard(TagText.this, null, false);
				finish();
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled like cancel, so the caller receives RESULT_CANCELED rather than the
		// text.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			setResult(RESULT_CANCELED);
			
			ViewUtil.showKeyboard(TagText.this, null, false);
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing the popup keeps its window from staying attached to the destroyed activity.
		popup.dismiss();
	}
}
