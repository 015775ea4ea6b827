/*
 * Runs a text chat with one user over the chat SDK. onCreate binds the views and looks up the
 * conversation for the intent's userId, and refresh copies that conversation's messages into
 * message_list, which ChatAdapter draws. send posts the typed text; on success it refreshes, and
 * on failure it puts the text back, with both handled on the UI thread. From onResume to onStop
 * the activity listens for new and offline messages. It refreshes for this peer and hands messages
 * from anyone else to the notifier.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.controller.HXSDKHelper;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 与一位用户的文字聊天
 * Intent information: userId(String, "superblackboard" + userID), username(String)
 **/
public class ChatActivity extends Activity implements EMEventListener {

	ListView listview;
	EditText et_message;
	String userId;
	EMConversation conversation;
	/**
	 * Snapshot of the conversation that the adapter reads; only refresh changes its contents.
	 */
	ArrayList<EMMessage> message_list = new ArrayList<EMMessage>();
	ChatAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		registerID();
	}

	public void registerID() {
		userId = getIntent().getStringExtra("userId");
		((TextView) findViewById(R.id.tv_username)).setText(getIntent().getStringExtra("username"));
		// The conversation is looked up by the peer id from the intent; refresh and send both rely
		// on this lookup having run first.
		conversation = EMChatManager.getInstance().getConversation(userId);
		et_message = (EditText) findViewById(R.id.et_message);
		listview = (ListView) findViewById(R.id.chat_listview);
		adapter = new ChatAdapter();
		listview.setAdapter(adapter);
	}

	/** Shows the conversation's messages and marks them read. **/
	public void refresh() {
		// Clearing before adding makes the list mirror the conversation exactly, so no message
		// shows twice after repeated refreshes.
		message_list.clear();
		message_list.addAll(conversation.getAllMessages());
		adapter.notifyDataSetChanged();
		// Jumps to the newest message, which is the last in the list.
		listview.setSelection(message_list.size() - 1);
		// Messages are marked read only after they have been put on screen.
		conversation.markAllMessagesAsRead();
	}

	public void send(View v) {
		// Blank input sends nothing and leaves the field untouched.
		if (StringUtil.is_et_empty(et_message)) {
			return;
		}
		// Kept in a final local so onError can restore it after the field is cleared below.
		final String text = et_message.getText().toString();
		// The field is cleared before the send completes, so the user can type the next message at
		// once.
		et_message.setText("");
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(text));
		message.setReceipt(userId);
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				// refresh touches views, so it is posted to the UI thread rather than run inside
				// the callback.
				runOnUiThread(new Runnable() {
					public void run() {
						refresh();
					}
				});
			}

			@Override
			public void onError(int code, String error) {
				runOnUiThread(new Runnable() {
					public void run() {
						et_message.setText(text);
						Toast.makeText(ChatActivity.this, ResourceUtil.get_str(R.string.chat_send_fail), Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
	}

	@Override
	public void onEvent(final EMNotifierEvent event) {
		// All handling is posted to the UI thread because both branches touch views.
		runOnUiThread(new Runnable() {
			public void run() {
				// Only a new message from another user is diverted to the notifier;
				// offline-message events and this peer's messages fall through to refresh.
				if (event.getEvent() == EMNotifierEvent.Event.EventNewMessage) {
					EMMessage message = (EMMessage) event.getData();
					if (!message.getFrom().equals(userId)) {
						// 提示其他人的新消息
						HXSDKHelper.getInstance().getNotifier().onNewMsg(message);
						return;
					}
				}
				refresh();
			}
		});
	}

	public void back(View v) {
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		EMChatManager.getInstance().activityResumed();
		// Registered only for new and offline messages, and paired with the unregister in onStop
		// so a hidden screen gets no events.
		EMChatManager.getInstance().registerEventListener(this,
				new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventNewMessage, EMNotifierEvent.Event.EventOfflineMessage});
		// Picks up messages that arrived while the screen was not in front.
		refresh();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		// Ends the registration made in onResume.
		EMChatManager.getInstance().unregisterEventListener(this);
		super.onStop();
	}

	private class ChatAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return message_list.size();
		}

		@Override
		public Object getItem(int position) {
			return message_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are inflated once and then reused through convertView; the row root must be
				// a LinearLayout for the gravity cast below.
				convertView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.item_chat_message, parent, false);
			}
			EMMessage message = message_list.get(position);
			// Direction also picks the bubble colour: sent messages get the yellow background and
			// received ones white.
			boolean isSend = message.direct == EMMessage.Direct.SEND;
			// my messages on the right, the other user's on the left
			((LinearLayout) convertView).setGravity(isSend ? Gravity.RIGHT : Gravity.LEFT);
			TextView tv_message = (TextView) convertView.findViewById(R.id.tv_message);
			tv_message.setText(((TextMessageBody) message.getBody()).getMessage());
			tv_message.setBackgroundColor(isSend ? ResourceUtil.get_color(R.color.yellow) : Color.WHITE);
			return convertView;
		}
	}
}
