/*
 * Robolectric tests that drive the app from SplashPage into CheckAllOnStart against the inherited
 * fake `server`, then assert which blocking dialog or next screen appears. Each test first sets
 * the server's state (maintenance, version, a blocked device or user, a stopped server, a fixed
 * clock) and then calls start() or gate(). Both helpers follow the first activity SplashPage
 * starts. Dialog buttons go through press(), which runs the main looper so the click's effects can
 * be asserted. at() must run before start(), because the opening-hours outcome in these tests
 * follows the server's clock.
 */
package com.raldedex.nightcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.raldedex.nightcat.activities.CheckAllOnStart;
import com.raldedex.nightcat.activities.CloseActivity;
import com.raldedex.nightcat.activities.Login;
import com.raldedex.nightcat.activities.MainActivity;
import com.raldedex.nightcat.activities.SplashPage;
import com.raldedex.nightcat.util.DeviceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

/** The start's check-in (CheckAllOnStart's gates, its retry) and the opening hours (CloseActivity). */
public class CheckInTest extends AppTestBase {

	/** From the launcher to CheckAllOnStart. */
	static Activity start() {
		// launch and next come from AppTestBase; the result is the activity SplashPage starts.
		return next(launch(SplashPage.class, null));
	}

	/** Starts the app and waits for the dialog CheckAllOnStart shows; no screen follows it. */
	static AlertDialog gate(String message) {
		Activity check = start();
		// The check answers asynchronously, so the test waits for a first dialog; settle then runs
		// pending main-thread work before the latest dialog is read.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		settle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog text doubles as the failure message, so a mismatch prints what was shown;
		// contains is used because the expected value, such as a duration or a version, sits
		// inside longer text.
		assertTrue(shadowOf(d).getMessage().toString(), shadowOf(d).getMessage().toString().contains(message));
		// A gate stops the start: CheckAllOnStart must not have started any further screen.
		assertNull(shadowOf(check).peekNextStartedActivity());
		return d;
	}

	/**
	 * The instant already carries the +08:00 offset; ZoneOffset.UTC only sets the Clock's zone.
	 * For example, at("04:59:00") fixes the server at 04:59 in UTC+8, which is 20:59 UTC on the
	 * previous day.
	 */
	void at(String cnTime) {
		server.setClock(Clock.fixed(Instant.parse("2026-12-17T" + cnTime + "+08:00"), ZoneOffset.UTC));
	}

	/** Presses a dialog button (its click arrives through the main looper). */
	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		settle();
	}

	static String str(int id) { return RuntimeEnvironment.getApplication().getString(id); }

	/**
	 * This id is what the server compares when a device is blocked or when a user is bound to a
	 * device.
	 */
	static String device() { return DeviceUtil.getDeviceID(RuntimeEnvironment.getApplication()); }

	/** A stored user whose account the server knows on this device. */
	String user() throws Exception {
		// loginAs signs in and stores the user; binding the server's record to this device's id
		// makes the account count as used here, unlike accountInUseElsewhereLogsOutToLogin.
		String id = loginAs("cat@mail.example").getString("id");
		server.store.users.get(Integer.parseInt(id)).deviceID = device();
		return id;
	}

	@Test
	public void maintenanceShowsItsDurationFirst() {
		// Maintenance is set together with a newer version, and the asserted title and message
		// show that maintenance is reported first.
		server.setMaintenance(true, "2小时");
		server.setVersionScheme("http://download.example/nightcat.apk", "2.0");
		AlertDialog d = gate("2小时");
		assertEquals(str(R.string.alert_dialog_title_maintenance), shadowOf(d).getTitle().toString());
		// A non-cancelable dialog cannot be dismissed with back, so the user cannot get past the
		// gate.
		assertFalse(shadowOf(d).isCancelable());
	}

	@Test
	public void updateButtonOpensTheUrl() {
		server.setVersionScheme("http://download.example/nightcat.apk", "2.0");
		// The device is also blocked, yet the dialog carries the version text, so the version
		// check comes before the device check.
		server.setDeviceBlocked(device(), true);
		AlertDialog d = gate("2.0");
		press(d, AlertDialog.BUTTON_POSITIVE);
		// The view intent is read from the application's shadow rather than from the check
		// activity's.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.parse("http://download.example/nightcat.apk"), i.getData());
	}

	@Test
	public void accountInUseElsewhereLogsOutToLogin() throws Exception {
		loginAs("cat@mail.example");     // signed up on the device "test", not this one
		// With a stored user bound to another device, blocking this device yields the
		// repeated-login message instead of the blocked-device one.
		server.setDeviceBlocked(device(), true);
		AlertDialog d = gate(str(R.string.alert_dialog_message_repeated_login));
		// The negative button clears the stored user id and starts Login.
		press(d, AlertDialog.BUTTON_NEGATIVE);
		assertNull(SharedPreferencesUtil.getUserID());
		assertEquals(Login.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deletedAccountLogsOutToLogin() throws Exception {
		// user() binds the account to this device, so the remaining gate is the blocked-account
		// one.
		server.setUserBlocked(user(), true);
		AlertDialog d = gate(str(R.string.alert_dialog_message_blocked_account));
		press(d, AlertDialog.BUTTON_NEGATIVE);
		assertNull(SharedPreferencesUtil.getUserID());
		assertEquals(Login.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void blockedDeviceStops() {
		// With no stored user, a blocked device gives the blocked-device message and no next
		// screen.
		server.setDeviceBlocked(device(), true);
		gate(str(R.string.alert_dialog_message_blocked_device));
	}

	@Test
	public void connectionFailureOffersRetry() throws Exception {
		// The tutorial is marked as seen, as in the other tests here that expect Login after the
		// check.
		SharedPreferencesUtil.setIsFirstTutorial(false);
		// The server is stopped before the start, so the first check request cannot connect.
		server.stop();
		Activity check = start();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.alert_dialog_message_error_connection_fail), shadowOf(d).getMessage().toString());
		// page makes an HTML reply answer instead of the API; the retry still ends in the
		// connection-fail message, so such a reply is handled like a failed connection.
		page("<html>Sign in to use this Wi-Fi</html>");
		press(d, AlertDialog.BUTTON_NEGATIVE);
		// The retry shows a new dialog object, so waiting for a different instance separates the
		// retry's result from the first dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != d);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.alert_dialog_message_error_connection_fail), shadowOf(again).getMessage().toString());
		// The HTML responder is stopped and the fake server is started again, so the second retry
		// reaches the API and the start proceeds to Login.
		page.stop(0);
		startServer();
		press(again, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Login.class, waitNext(check).getClass());
	}

	@Test
	public void storedUserGoesToMainAtNight() throws Exception {
		String id = user();
		// The stored key differs from the server's; after the check the app must hold the key the
		// server keeps for this user.
		SharedPreferencesUtil.setSecretKey("old");
		assertEquals(MainActivity.class, waitNext(start()).getClass());
		assertEquals(server.store.users.get(Integer.parseInt(id)).key, SharedPreferencesUtil.getSecretKey());
		// The IM id becomes "superblackboard" plus the user id, and the server's IM account under
		// that id maps to the same secret key.
		waitFor(() -> ("superblackboard" + id).equals(SharedPreferencesUtil.getImID()));
		assertEquals(SharedPreferencesUtil.getSecretKey(), server.store.imAccounts.get("superblackboard" + id));
	}

	@Test
	public void noUserGoesToLoginBeforeFive() {
		SharedPreferencesUtil.setIsFirstTutorial(false);
		// One minute before five, a start with no stored user leads to Login.
		at("04:59:00");
		assertEquals(Login.class, waitNext(start()).getClass());
	}

	@Test
	public void closedCountsDownToNineThenGoesIn() {
		SharedPreferencesUtil.setIsFirstTutorial(false);
		// At two seconds before nine, CloseActivity opens with a countdown and then starts Login
		// on its own once the countdown ends.
		at("20:59:58");
		Activity close = waitNext(start());
		assertEquals(CloseActivity.class, close.getClass());
		TextView timer = close.findViewById(R.id.tv_timer);
		// A timer beginning "00:00:0" has under ten seconds left; from 20:59:58 it starts at about
		// 00:00:02.
		waitFor(() -> timer.getText().toString().startsWith("00:00:0"));
		assertEquals(Login.class, waitNext(close).getClass());
	}

	@Test
	public void closedScreenLeftBeforeNineOpensNothing() throws Exception {
		SharedPreferencesUtil.setIsFirstTutorial(false);
		at("20:59:58");
		Activity check = start();
		waitFor(() -> shadowOf(check).peekNextStartedActivity() != null);
		// The screen is built from the intent CheckAllOnStart started, so the test controls its
		// lifecycle and can destroy it before nine.
		ActivityController<CloseActivity> close = Robolectric.buildActivity(CloseActivity.class, shadowOf(check).getNextStartedActivity()).setup();
		close.pause().stop().destroy();
		// The sleep is real time, long enough for the countdown from 20:59:58 to pass its end; the
		// assertion shows a destroyed screen starts nothing.
		Thread.sleep(3000);                                                         // past nine
		settle();
		assertNull(shadowOf(close.get()).peekNextStartedActivity());
	}

	@Test
	public void secretDoorTakesItsNumber() {
		SharedPreferencesUtil.setIsFirstTutorial(false);
		// At noon the app is closed and far from nine, so only the hidden entry leads on.
		at("12:00:00");
		Activity close = waitNext(start());
		// From 12:00:00 to 21:00:00 the timer reads 09:00:00, which begins with "0", so this waits
		// until the timer has been filled in.
		waitFor(() -> ((TextView) close.findViewById(R.id.tv_timer)).getText().toString().startsWith("0"));
		// The first child of the layout root is clicked as the hidden entry; each click opens a
		// dialog whose view is an EditText.
		ViewGroup root = (ViewGroup) ((ViewGroup) close.findViewById(android.R.id.content)).getChildAt(0);
		// A wrong code comes first, then one the screen accepts. The wrong one shows a toast and
		// starts nothing, and the second leads on to Login.
		for (String password : new String[]{"1234", "2763"}) {
			root.getChildAt(0).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(d).getView()).setText(password);
			press(d, AlertDialog.BUTTON_POSITIVE);
			if (password.equals("1234")) {
				assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
				assertNull(shadowOf(close).peekNextStartedActivity());
			}
		}
		assertEquals(Login.class, waitNext(close).getClass());
	}
}
