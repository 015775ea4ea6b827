// Stand-in for the Easemob chat SDK 2.x (com.easemob.chat.EMChatManager): a small chat client whose accounts and messages live
// on the backend replacement (/chat/register, /chat/login, /chat/send, /chat/messages). While a user is signed in a daemon thread
// polls for new messages about once a second, files them into conversations and tells the registered listeners on the main thread.
package com.easemob.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.exceptions.EaseMobException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EMChatManager {
	private static final EMChatManager instance = new EMChatManager();
	private final Map<String, EMConversation> conversations = new ConcurrentHashMap<String, EMConversation>();
	private final Map<EMEventListener, EMNotifierEvent.Event[]> listeners = new LinkedHashMap<EMEventListener, EMNotifierEvent.Event[]>();
	private final Object lock = new Object(), wake = new Object();
	private final Set<String> known = new HashSet<String>();
	private volatile String user;
	private volatile int session;
	private long lastId;

	public static EMChatManager getInstance() {
		return instance;
	}

	public String getCurrentUser() {
		return user;
	}

	/** Blocking: call it off the main thread. */
	public void createAccountOnServer(String username, String password) throws EaseMobException {
		String reply;
		try {
			reply = call("/chat/register?username=" + enc(username) + "&password=" + enc(password), "");
		} catch (IOException e) {
			throw new EaseMobException(-1001, e.toString());
		}
		if (reply.equals("exists")) throw new EaseMobException(-1015, "the account exists already");
		if (!reply.equals("true")) throw new EaseMobException(-1, reply);
	}

	public void login(final String username, final String password, final EMCallBack callback) {
		background(new Runnable() {
			public void run() {
				String reply;
				try {
					reply = call("/chat/login?username=" + enc(username) + "&password=" + enc(password), "");
				} catch (IOException e) {
					callback.onError(-1001, e.toString());
					return;
				}
				if (!reply.equals("true")) {
					callback.onError(-1, "wrong user name or password");
					return;
				}
				final int mySession;
				synchronized (lock) {
					mySession = ++session;
					user = username;
					conversations.clear();
					known.clear();
					lastId = 0;
				}
				background(new Runnable() {
					public void run() {
						poll(username, mySession);
					}
				});
				callback.onSuccess();
			}
		});
	}

	/** Signs out and stops the polling. */
	public void logout() {
		synchronized (lock) {
			session++;
			user = null;
			conversations.clear();
			known.clear();
		}
		pollNow();
	}

	/** The conversations are kept up to date by the polling; this fetches new messages at once. */
	public void loadAllConversations() {
		// This only wakes the polling thread, and conversations are kept in memory only, emptied
		// at each login and logout. The Easemob SDK, by contrast, loads conversations from its
		// local database here.
		pollNow();
	}

	/** The app came to the front: fetch new messages at once. */
	public void activityResumed() {
		pollNow();
	}

	public Map<String, EMConversation> getAllConversations() {
		return conversations;
	}

	/** The conversation with the chat user `username` (made empty if there is none yet). */
	public EMConversation getConversation(String username) {
		synchronized (conversations) {
			EMConversation c = conversations.get(username);
			if (c == null) {
				c = new EMConversation(username, prefs().getLong(user + "/" + username, 0));
				conversations.put(username, c);
			}
			return c;
		}
	}

	public int getUnreadMsgsCount() {
		int count = 0;
		for (EMConversation c : conversations.values()) count += c.getUnreadMsgCount();
		return count;
	}

	/** Sends a text message made by EMMessage.createSendMessage; on success it has its id and time and sits in its conversation. */
	public void sendMessage(final EMMessage message, final EMCallBack callback) {
		background(new Runnable() {
			public void run() {
				try {
					JSONObject o = new JSONObject(call("/chat/send", "from=" + enc(message.from) + "&to=" + enc(message.to)
							+ "&text=" + enc(message.body.getMessage())));
					message.msgId = o.getString("msgId");
					message.msgTime = o.getLong("time");
					synchronized (lock) {
						if (message.from.equals(user) && known.add(message.msgId)) getConversation(message.to).messages.add(message);
					}
				} catch (Exception e) {
					callback.onError(-1001, e.toString());
					return;
				}
				callback.onSuccess();
			}
		});
	}

	public void registerEventListener(EMEventListener listener) {
		registerEventListener(listener, null);
	}

	public void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
		synchronized (listeners) {
			listeners.put(listener, events);
		}
	}

	public void unregisterEventListener(EMEventListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	void saveReadMark(EMConversation c) {
		prefs().edit().putLong(user + "/" + c.getUserName(), c.readUpTo).apply();
	}

	private SharedPreferences prefs() {
		return EMChat.getInstance().appContext.getSharedPreferences("em_chat", Context.MODE_PRIVATE);
	}

	private void poll(String me, int mySession) {
		boolean first = true;
		while (true) {
			if (session != mySession) return;
			List<EMMessage> fresh = new ArrayList<EMMessage>();
			try {
				JSONArray a = new JSONArray(call("/chat/messages?username=" + enc(me) + "&after=" + lastId, null));
				synchronized (lock) {
					if (session != mySession) return;
					for (int i = 0; i < a.length(); i++) {
						JSONObject o = a.getJSONObject(i);
						EMMessage m = new EMMessage();
						m.msgId = o.getString("msgId");
						m.from = o.getString("from");
						m.to = o.getString("to");
						m.msgTime = o.getLong("time");
						m.body = new TextMessageBody(o.getString("text"));
						m.direct = me.equals(m.from) ? EMMessage.Direct.SEND : EMMessage.Direct.RECEIVE;
						long id = Long.parseLong(m.msgId);
						lastId = Math.max(lastId, id);
						if (!known.add(m.msgId)) continue;
						EMConversation c = getConversation(m.direct == EMMessage.Direct.SEND ? m.to : m.from);
						c.messages.add(m);
						if (m.direct == EMMessage.Direct.RECEIVE && id > c.readUpTo) fresh.add(m);
					}
				}
				if (first) {
					if (!fresh.isEmpty()) dispatch(new EMNotifierEvent(EMNotifierEvent.Event.EventOfflineMessage, fresh));
				} else {
					for (EMMessage m : fresh) dispatch(new EMNotifierEvent(EMNotifierEvent.Event.EventNewMessage, m));
				}
				first = false;
			} catch (Exception e) {
				// the server is away for now: try again on the next round
			}
			synchronized (wake) {
				try {
					wake.wait(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private void pollNow() {
		synchronized (wake) {
			wake.notifyAll();
		}
	}

	private void dispatch(final EMNotifierEvent event) {
		final List<EMEventListener> targets = new ArrayList<EMEventListener>();
		synchronized (listeners) {
			for (Map.Entry<EMEventListener, EMNotifierEvent.Event[]> e : listeners.entrySet()) {
				if (e.getValue() == null || Arrays.asList(e.getValue()).contains(event.getEvent())) targets.add(e.getKey());
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (EMEventListener l : targets) {
					boolean registered;
					synchronized (listeners) {
						registered = listeners.containsKey(l);
					}
					if (registered) l.onEvent(event);
				}
			}
		});
	}

	private static void background(Runnable r) {
		Thread t = new Thread(r, "EMChat");
		t.setDaemon(true);
		t.start();
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** POSTs `form` (a form body, "" for none) or GETs when it is null; returns the reply text. */
	private static String call(String path, String form) throws IOException {
		String server = EMChat.getInstance().server;
		if (server == null) throw new IOException("EMChat.init was not called");
		HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		try {
			if (form != null) {
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = c.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = c.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
			in.close();
			return body.toString("UTF-8").trim();
		} finally {
			c.disconnect();
		}
	}
}
