package com.raldedex.nightcat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.easemob.chat.EMChatManager;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.util.StringUtil;

import nightcat.server.Server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/**
 * Starts the backend replacement (stubs/server) for each test, at 22:00 server time (opening hours),
 * and does the Android system's part for the app: start the activities it asks for and wait for replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Server server;
	HttpServer page;

	/** Binds the port, waiting while a server closed just before is still letting go of it. */
	static <T> T onPort(Callable<T> bind) throws Exception {
		for (int i = 0; ; i++) {
			try {
				return bind.call();
			} catch (java.net.BindException e) {
				if (i == 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	@Before
	public void startServer() throws Exception {
		server = onPort(() -> Server.start(Uri.parse(StringUtil.server()).getPort()));
		server.setClock(Clock.fixed(Instant.parse("2026-12-17T14:00:00Z"), ZoneOffset.UTC));
	}

	@After
	public void stopServer() {
		server.stop();
		if (page != null) page.stop(0);
		EMChatManager.getInstance().logout();
	}

	/** Stops the backend; a page answers every call with this body instead, as a network's sign-in page does. */
	public void page(String body) throws Exception {
		server.stop();
		page = onPort(() -> HttpServer.create(new InetSocketAddress(Uri.parse(StringUtil.server()).getPort()), 0));
		page.createContext("/", x -> {
			byte[] b = body.getBytes("UTF-8");
			x.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		page.start();
	}

	/** Runs the main looper until the condition holds (replies come on background threads). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** Lets replies that are on their way arrive. */
	public static void settle() {
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static <T extends Activity> T launch(Class<T> c, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(c, intent);
		return controller.setup().get();
	}

	/** Volley's network threads still running; each request queue runs four. */
	private static long queueThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
	}

	/** Closes the screen and waits until the network threads of its own request queues, four each, have ended. */
	static void closeAndWaitForItsQueues(ActivityController<?> screen, int queues) {
		long open = queueThreads();
		screen.pause().stop().destroy();
		waitFor(() -> queueThreads() == open - 4 * queues);
	}

	/** The pull list's footer text: 下拉刷新 when done, 刷新中... while a page loads. */
	static TextView footer(ListView list) {
		return (TextView) ((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(1);
	}

	/** The list's row at this position; null while it isn't laid out. */
	static View row(ListView list, int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Starts the activity that `from` asked for, as the system would; null when it asked for none. */
	@SuppressWarnings("unchecked")
	public static Activity next(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		if (i == null || i.getComponent() == null) return null;
		try {
			return launch((Class<Activity>) Class.forName(i.getComponent().getClassName()), i);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until `from` asks for an activity, and starts it. */
	public static Activity waitNext(Activity from) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from);
	}

	/** The texts a user sees on the screen. */
	public static String texts(Activity a) {
		StringBuilder sb = new StringBuilder();
		collect(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** A direct call to the backend, as the tests' other user. */
	public static String call(String method, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(StringUtil.server() + path).openConnection();
		c.setRequestMethod(method);
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}

	/** Signs a user up by email through the backend and returns its JSON {id, username, photo, encryptedSecretKey}. */
	public JSONObject signUp(String email) throws Exception {
		call("POST", "/api/VerifyEmail/send_verify_code?email=" + email + "&deviceID=test");
		return new JSONObject(call("POST", "/api/VerifyEmail/check_verify_code?email=" + email
				+ "&verifyCode=" + server.lastVerifyCode(email) + "&deviceType=android&deviceID=test&imID=superblackboard"));
	}

	/** Stores a signed-up user on the device as the login screens do, so the app starts logged in. */
	public JSONObject loginAs(String email) throws Exception {
		JSONObject u = signUp(email);
		SharedPreferencesUtil.setUserID(u.getString("id"));
		SharedPreferencesUtil.setUsername(u.getString("username"));
		SharedPreferencesUtil.setUserPhoto(u.getString("photo"));
		SharedPreferencesUtil.setSecretKey(u.getString("encryptedSecretKey"));
		SharedPreferencesUtil.setLoginMethod("email");
		SharedPreferencesUtil.setIsFirstTutorial(false);
		return u;
	}
}
