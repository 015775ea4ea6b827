/*
 * Checks every way the app signs a user in, and the binding of an email or WeChat account to a
 * guest, against the test backend and its store. Each test starts a login screen, presses its
 * buttons or calls its handlers, and waits for one of three outcomes. These are MainActivity being
 * started, an alert dialog with a given message, or a toast. It then compares the stored
 * preferences (user id, secret key, login method, chat id) with the backend's users, logins and
 * chat accounts. A successful login is expected to end with the device signed in to the chat
 * server; blocked users, wrong codes, repeated binds and the daily guest cap must each stop with a
 * dialog and no MainActivity.
 */
package com.raldedex.nightcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;

import com.easemob.chat.EMChatManager;
import com.raldedex.nightcat.activities.EditPersonalInfoActivity;
import com.raldedex.nightcat.activities.Login;
import com.raldedex.nightcat.activities.LoginByEmail;
import com.raldedex.nightcat.activities.MainActivity;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.widget.PDialog;
import com.raldedex.nightcat.wxapi.WXEntryActivity;

import nightcat.server.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Log in by email, WeChat, QQ, Weibo, as a guest; bind an email or WeChat to a guest account. */
public class LoginTest extends AppTestBase {

	static String str(int id) { return ResourceUtil.get_str(id); }

	/**
	 * Null when no alert dialog was shown or the latest one is already closed; otherwise its
	 * message as text.
	 */
	static String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** Waits for a dialog with this message. */
	static void waitDialog(int message) {
		waitFor(() -> str(message).equals(dialog()));
	}

	/** A "please wait" dialog still up; the user can't cancel it. */
	static boolean progressShowing() {
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof PDialog && d.isShowing());
	}

	/**
	 * Presses the negative button of the latest alert dialog, which is how the error and
	 * blocked-account dialogs are dismissed here; the tests then expect the screen to be
	 * finishing.
	 */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
	}

	static void waitMain(Activity a) {
		// getNextStartedActivity below takes the started intent off the queue, so a second
		// waitMain on the same screen needs a new start.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	Store.User user(String id) { return server.store.users.get(Integer.parseInt(id)); }

	/** Waits until the device's user is signed in to the chat server with its own account. */
	void waitChat() {
		// The chat id is a fixed prefix followed by the user id, for example user 7 gives
		// "superblackboard7".
		String im = "superblackboard" + SharedPreferencesUtil.getUserID();
		waitFor(() -> im.equals(SharedPreferencesUtil.getImID()) && im.equals(EMChatManager.getInstance().getCurrentUser()));
		assertEquals(user(SharedPreferencesUtil.getUserID()).key, server.store.imAccounts.get(im));     // its password is no guess
	}

	static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

	/** A guest made on this device by the backend, stored as Login.guest stores it. */
	JSONObject guest() throws Exception {
		// The device id "other" keeps this guest apart from one the screens create for the running
		// device.
		JSONObject u = new JSONObject(call("POST", "/api/User/createUser?deviceType=android&deviceID=other"));
		SharedPreferencesUtil.setUserID(u.getString("id"));
		SharedPreferencesUtil.setUsername(u.getString("username"));
		SharedPreferencesUtil.setSecretKey(u.getString("encryptedSecretKey"));
		SharedPreferencesUtil.setIsFirstTutorial(false);
		return u;
	}

	@Test
	public void logInByEmail() {
		Login l = launch(Login.class, null);
		type(l, R.id.et_email, "not-an-email");
		l.findViewById(R.id.btn_send_verify_code).performClick();
		assertEquals(str(R.string.toast_fail_invalid_email), ShadowToast.getTextOfLatestToast());

		type(l, R.id.et_email, "amy@mail.example");
		l.findViewById(R.id.btn_send_verify_code).performClick();
		waitFor(() -> dialog() != null && dialog().contains("amy@mail.example"));
		String code = server.lastVerifyCode("amy@mail.example");
		// Always a wrong code: "1111" when the real code is "0000", otherwise "0000".
		type(l, R.id.et_verify_code, code.equals("0000") ? "1111" : "0000");
		l.findViewById(R.id.iv_login).performClick();
		waitDialog(R.string.alert_dialog_message_error_wrong_verify_code);
		// A refused code stores no user.
		assertNull(SharedPreferencesUtil.getUserID());

		type(l, R.id.et_verify_code, code);
		l.findViewById(R.id.iv_login).performClick();
		waitMain(l);
		Store.User u = server.store.logins.get("email:amy@mail.example");
		assertEquals(u.id + "", SharedPreferencesUtil.getUserID());
		assertEquals(u.key, SharedPreferencesUtil.getSecretKey());
		assertEquals("email", SharedPreferencesUtil.getLoginMethod());
		assertEquals(str(R.string.toast_success_login), ShadowToast.getTextOfLatestToast());
		waitChat();
	}

	@Test
	public void returningUserLogsInByEmailAndToTheirChat() throws Exception {
		JSONObject u = signUp("dan@mail.example");
		SocialTest.chat(u);
		LoginByEmail l = launch(LoginByEmail.class, null);
		type(l, R.id.et_email, "dan@mail.example");
		l.send(null);
		waitFor(() -> dialog() != null && dialog().contains("dan@mail.example"));
		type(l, R.id.et_verify_code, server.lastVerifyCode("dan@mail.example"));
		l.submit(null);
		waitMain(l);
		assertEquals(u.getString("id"), SharedPreferencesUtil.getUserID());
		waitChat();
	}

	@Test
	public void blockedAccountCannotLogInByEmail() throws Exception {
		// The account exists and is blocked before this device ever signs in.
		server.setUserBlocked(signUp("bob@mail.example").getString("id"), true);
		Login l = launch(Login.class, null);
		type(l, R.id.et_email, "bob@mail.example");
		l.findViewById(R.id.btn_send_verify_code).performClick();
		// Waits for the code to be issued rather than for its dialog, since only the code matters
		// here.
		waitFor(() -> server.lastVerifyCode("bob@mail.example") != null);
		type(l, R.id.et_verify_code, server.lastVerifyCode("bob@mail.example"));
		l.findViewById(R.id.iv_login).performClick();
		waitDialog(R.string.alert_dialog_message_blocked_account);
		confirm();
		assertTrue(l.isFinishing());
		// Confirming the blocked-account dialog closes Login without storing the user or starting
		// MainActivity.
		assertNull(SharedPreferencesUtil.getUserID());
		assertNull(shadowOf(l).getNextStartedActivity());
	}

	/** Taps a sign-in button on Login and, for WeChat, lets WeChat's answer reach WXEntryActivity; returns the screen that opens Main. */
	Activity signIn(int button) {
		Login l = launch(Login.class, null);
		l.findViewById(button).performClick();
		// WeChat answers through WXEntryActivity, which is the screen that goes on to open Main;
		// the other buttons open Main from Login itself.
		Activity a = button == R.id.ll_wechat ? next(l) : l;
		if (button == R.id.ll_wechat) assertEquals(WXEntryActivity.class, a.getClass());
		return a;
	}

	@Test
	public void logInWithWechat() {
		waitMain(signIn(R.id.ll_wechat));
		Store.User u = user(SharedPreferencesUtil.getUserID());
		assertEquals("wechat", u.loginMethod);
		// The login key is "wechat:" followed by the WeChat id, and it maps back to this very
		// user.
		assertEquals(u, server.store.logins.get("wechat:" + u.wechatID));
		assertEquals("wechat", SharedPreferencesUtil.getLoginMethod());
		assertEquals(u.key, SharedPreferencesUtil.getSecretKey());
		waitChat();
	}

	@Test
	public void theSameWechatUserIsFoundAgainAndABlockedOneIsStopped() {
		waitMain(signIn(R.id.ll_wechat));
		String id = SharedPreferencesUtil.getUserID();
		server.setUserBlocked(id, true);
		Activity w = signIn(R.id.ll_wechat);
		waitDialog(R.string.alert_dialog_message_blocked_account);
		// The second sign-in finds the same user rather than creating a new one.
		assertEquals(1, server.store.users.size());
		confirm();
		assertNull(SharedPreferencesUtil.getUserID());
		assertTrue(w.isFinishing());
	}

	@Test
	public void logInWithQQ() throws Exception {
		server.stop();                                                              // no answer: the user may try again
		Activity l = signIn(R.id.ll_qq);
		waitFor(() -> str(R.string.toast_fail_login).equals(ShadowToast.getTextOfLatestToast()));
		// After the failure no progress dialog is left up, so the buttons can be used again.
		assertFalse(progressShowing());
		startServer();

		WifiInfo wifi = ShadowWifiInfo.newInstance();                              // a café's network name
		// The name holds "#" and "&", which have their own meaning in a URL query; the sign-in
		// that follows must still reach Main.
		shadowOf(wifi).setSSID("Cafe #2 & Bar");
		shadowOf((WifiManager) l.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		waitMain(signIn(R.id.ll_qq));
		Store.User u = user(SharedPreferencesUtil.getUserID());
		assertEquals("qq", u.loginMethod);
		assertTrue(u.username.startsWith("QQ用户"));
		assertEquals(u.username, SharedPreferencesUtil.getUsername());
		// The QQ profile's gender is stored as "M".
		assertEquals("M", u.gender);
		waitChat();

		server.setUserBlocked(u.id + "", true);                                     // the same QQ user, now blocked
		l = signIn(R.id.ll_qq);
		waitDialog(R.string.alert_dialog_message_blocked_account);
		confirm();
		assertFalse(progressShowing());
		assertNull(shadowOf(l).getNextStartedActivity());
	}

	@Test
	public void logInWithWeibo() {
		waitMain(signIn(R.id.ll_weibo));
		Store.User u = user(SharedPreferencesUtil.getUserID());
		assertEquals("weibo", u.loginMethod);
		assertEquals("weibo", SharedPreferencesUtil.getLoginMethod());
		assertTrue(u.username.startsWith("微博用户"));
		waitChat();
	}

	@Test
	public void enterAsGuestUntilTheDailyCap() {
		// Only one new account per day, so the second guest below is refused.
		server.setMaxDailyRegister(1);
		waitMain(signIn(R.id.ll_guest));
		Store.User u = user(SharedPreferencesUtil.getUserID());
		// A guest has no login method.
		assertNull(u.loginMethod);
		assertEquals(u.key, SharedPreferencesUtil.getSecretKey());
		settle();
		// After settling there is still no chat id: a guest is not signed in to chat.
		assertNull(SharedPreferencesUtil.getImID());

		Activity l = signIn(R.id.ll_guest);
		waitDialog(R.string.alert_dialog_message_error_maxDailyRegister);
		// The refused guest adds no user to the store.
		assertEquals(1, server.store.users.size());
		assertNull(shadowOf(l).getNextStartedActivity());
	}

	/** EditPersonalInfoActivity's bind_email opens LoginByEmail with isBind. */
	LoginByEmail bindEmailScreen(EditPersonalInfoActivity e) {
		// The view passed is the bind row, as a tap on it would pass.
		e.bind_email(e.findViewById(R.id.ll_bind));
		return (LoginByEmail) next(e);
	}

	/** Asks for a code, then submits it (after a wrong one first, which is refused). */
	void bindEmail(LoginByEmail b, String email, boolean wrongFirst) {
		type(b, R.id.et_email, email);
		b.send(b.findViewById(R.id.btn_send_verify_code));
		waitFor(() -> server.lastVerifyCode(email) != null);
		String code = server.lastVerifyCode(email);
		if (wrongFirst) {
			type(b, R.id.et_verify_code, code.equals("0000") ? "1111" : "0000");
			b.submit(null);
			waitDialog(R.string.alert_dialog_message_error_wrong_verify_code);
			// A wrong code binds nothing.
			assertNull(server.store.logins.get("email:" + email));
		}
		type(b, R.id.et_verify_code, code);
		b.submit(null);
	}

	@Test
	public void bindAnEmail() throws Exception {
		String id = guest().getString("id");
		EditPersonalInfoActivity e = launch(EditPersonalInfoActivity.class, null);
		// A guest sees the bind row.
		assertEquals(View.VISIBLE, e.findViewById(R.id.ll_bind).getVisibility());
		LoginByEmail b = bindEmailScreen(e);
		bindEmail(b, "cat@mail.example", true);
		waitFor(b::isFinishing);
		assertEquals(str(R.string.toast_success_bind), ShadowToast.getTextOfLatestToast());
		assertEquals(user(id), server.store.logins.get("email:cat@mail.example"));
		assertEquals("email", user(id).loginMethod);
		waitChat();
		// Hands LoginByEmail's result back by hand; afterwards the bind row is hidden, since the
		// account now has a login method.
		shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivityForResult().intent, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
		assertEquals(View.GONE, e.findViewById(R.id.ll_bind).getVisibility());
	}

	@Test
	public void anEmailOfAnotherAccountIsNotBound() throws Exception {
		signUp("taken@mail.example");
		String id = guest().getString("id");
		LoginByEmail b = bindEmailScreen(launch(EditPersonalInfoActivity.class, null));
		// The email already belongs to another account, so no wrong code is tried first.
		bindEmail(b, "taken@mail.example", false);
		waitDialog(R.string.alert_dialog_message_error_repeated_bind_email);
		confirm();
		assertTrue(b.isFinishing());
		// Neither the backend nor the device records a login method for the guest.
		assertNull(user(id).loginMethod);
		assertNull(SharedPreferencesUtil.getLoginMethod());
	}

	/** EditPersonalInfoActivity's bind_wechat sends SendAuth with state bind; WeChat's answer reaches WXEntryActivity. */
	Activity bindWechat() {
		EditPersonalInfoActivity e = launch(EditPersonalInfoActivity.class, null);
		// The view passed is the bind row, as a tap on it would pass.
		e.bind_wechat(e.findViewById(R.id.ll_bind));
		return next(e);
	}

	@Test
	public void bindWechatOnceOnly() throws Exception {
		String id = guest().getString("id");
		Activity w = bindWechat();
		waitFor(w::isFinishing);
		assertEquals(str(R.string.toast_success_bind), ShadowToast.getTextOfLatestToast());
		assertEquals("wechat", user(id).loginMethod);
		assertEquals(user(id), server.store.logins.get("wechat:" + user(id).wechatID));
		assertEquals("wechat", SharedPreferencesUtil.getLoginMethod());
		waitChat();

		// Ends the first account's chat session before a second guest takes over the device.
		EMChatManager.getInstance().logout();
		String other = guest().getString("id");
		w = bindWechat();
		// The WeChat id is already bound to the first guest, so the second bind is refused.
		waitDialog(R.string.alert_dialog_message_error_repeated_bind_wechat);
		assertFalse(progressShowing());
		// The second guest gets no WeChat id.
		assertNull(user(other).wechatID);
		confirm();
		assertTrue(w.isFinishing());
	}

	@Test
	public void wechatEntryStoppedBeforeAnyAnswer() {
		// Takes the entry screen through its whole lifecycle with an empty intent; the test passes
		// when none of the steps throws.
		Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().pause().stop().destroy();
	}
}
