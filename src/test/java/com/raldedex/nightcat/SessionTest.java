/*
 * Tests the tutorial pager, logging out, the backend refusing a stale secret key, and leaving the
 * app with the back key. `click` and `find` reach views by their visible text, `swipe` drives the
 * pager with synthetic touches, and `assertDots` checks the page indicator against the drawable
 * each dot was made from. The tests then check which screen each flow starts, with which flags,
 * and what is cleared from preferences and from the backend.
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
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldedex.nightcat.activities.ForExit;
import com.raldedex.nightcat.activities.Login;
import com.raldedex.nightcat.activities.MainActivity;
import com.raldedex.nightcat.activities.SettingActivity;
import com.raldedex.nightcat.activities.Tutorial;
import com.raldedex.nightcat.util.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The tutorial, logging out (and the backend refusing the secret key), and exiting. */
public class SessionTest extends AppTestBase {

	/** Clicks the view that shows the string (the layout wires its android:onClick). */
	static void click(Activity a, int text) {
		// If no view shows the string, `find` returns null and this throws NullPointerException.
		// `settle` lets the click's effects run before the caller asserts.
		find(a.getWindow().getDecorView(), a.getString(text)).performClick();
		settle();
	}

	static View find(View v, String text) {
		// `contentEquals` compares against the CharSequence directly, so styled text matches on
		// its characters alone.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		// Depth-first in child order, so the first matching view wins. It returns null when
		// nothing matches.
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	/** A finger dragged across the pager from right to left (to the next page). */
	static void swipe(ViewPager p) {
		long t = SystemClock.uptimeMillis();
		// The drag runs along the vertical middle of the pager.
		float w = p.getWidth(), y = p.getHeight() / 2f;
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * .9f, y, 0));
		// Eight moves 20 ms apart step x by a tenth of the width: with w = 480 it goes 432, then
		// 384 down to 48, where the finger lifts at 180 ms. That covers 80% of the width, enough
		// to turn one page.
		for (int i = 1; i <= 8; i++) p.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, w * (.9f - .1f * i), y, 0));
		p.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_UP, w * .1f, y, 0));
		// Running the main looper a second forward lets the settle scroll's posted work finish.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		p.computeScroll();     // the frames drawn while the page settles
		p.computeScroll();
	}

	/** The dot of each page: selected only for the page shown. */
	static void assertDots(Activity tutorial, int page) {
		ViewGroup dots = tutorial.findViewById(R.id.viewGroup);
		for (int i = 0; i < dots.getChildCount(); i++) {
			// Dots are compared by the resource each drawable was created from, not by pixels.
			int res = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
			assertEquals("dot " + i, i == page ? R.drawable.dots_selected : R.drawable.dots, res);
		}
	}

	static Intent started(Activity a) {
		// `settle` first, so a start that is still pending on the looper has happened before the
		// intent is read.
		settle();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void firstRunTutorialClosesPastTheLastPage() {
		// On the first run, the check-in screen starts the tutorial rather than login.
		Activity check = CheckInTest.start(), tutorial = waitNext(check);
		assertEquals(Tutorial.class, tutorial.getClass());
		// The back arrow is hidden when the tutorial comes up on first run.
		assertEquals(View.GONE, tutorial.findViewById(R.id.iv_back).getVisibility());
		ViewPager pager = tutorial.findViewById(R.id.guidePages);
		// Four swipes go from page 0 to page 4, so this walks all five pages without closing the
		// tutorial.
		for (int page = 1; page < 5; page++) {
			swipe(pager);
			assertEquals(page, pager.getCurrentItem());
			assertDots(tutorial, page);
			assertFalse(tutorial.isFinishing());
		}
		// A swipe past the last page closes the tutorial and clears the first-run flag.
		swipe(pager);
		assertTrue(tutorial.isFinishing());
		assertFalse(SharedPreferencesUtil.getIsFirstTutorial());
		// The cancelled result is handed back as the system would; the check-in screen then moves
		// on to login.
		shadowOf(check).receiveResult(tutorial.getIntent(), Activity.RESULT_CANCELED, null);
		assertEquals(Login.class, next(check).getClass());
	}

	@Test
	public void settingsTutorialHasBack() throws Exception {
		loginAs("cat@mail.example");
		Activity settings = launch(SettingActivity.class, null);
		click(settings, R.string.layout_tutorial);
		Activity tutorial = next(settings);
		ViewPager pager = tutorial.findViewById(R.id.guidePages);
		swipe(pager);
		assertDots(tutorial, 1);
		View back = tutorial.findViewById(R.id.iv_back);
		// Opened from Settings, the tutorial shows the back arrow that the first-run one hides.
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void logoutFromSettingsLeadsToLogin() throws Exception {
		String id = loginAs("cat@mail.example").getString("id");
		Activity settings = launch(SettingActivity.class, null);
		click(settings, R.string.layout_logout);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Logging out needs the confirm dialog's positive button; the click on the entry alone
		// starts nothing.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
		Intent i = started(settings);
		assertEquals(Login.class.getName(), i.getComponent().getClassName());
		// The flags must be exactly these two, so login replaces the whole task and back cannot
		// return to Settings.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
		assertNull(SharedPreferencesUtil.getUserID());
		assertNull(SharedPreferencesUtil.getLoginMethod());
		// Logging out also clears the device ID the backend keeps for this user.
		assertNull(server.store.users.get(Integer.parseInt(id)).deviceID);
	}

	@Test
	public void refusedSecretKeyLogsOut() throws Exception {
		loginAs("cat@mail.example");
		// The saved key no longer matches the backend's, so the first authenticated request from
		// the main screen is refused.
		SharedPreferencesUtil.setSecretKey("wrong");
		Activity main = launch(MainActivity.class, null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.alert_dialog_message_error_invalid_userID), shadowOf(d).getMessage().toString());
		// The user ID is already cleared while the dialog is still up, before any button is
		// pressed.
		assertNull(SharedPreferencesUtil.getUserID());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Intent i = started(main);
		assertEquals(Login.class.getName(), i.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception {
		loginAs("cat@mail.example");
		Activity main = launch(MainActivity.class, null);
		main.onBackPressed();
		// The first back press only shows a hint toast.
		assertEquals(main.getString(R.string.toast_hint_push_back_again), ShadowToast.getTextOfLatestToast());
		// Advancing 2.1 s, past the two-second window, makes the next press count as a first press
		// again.
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		main.onBackPressed();
		assertFalse(main.isFinishing());
		assertNull(shadowOf(main).peekNextStartedActivity());
		// This press is within two seconds of the previous one, so it finishes the main screen and
		// starts `ForExit`.
		main.onBackPressed();
		assertTrue(main.isFinishing());
		Activity exit = next(main);
		assertEquals(ForExit.class, exit.getClass());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, exit.getIntent().getFlags());
		// `ForExit` finishes itself at once; it clears the task through its flags and then closes.
		assertTrue(exit.isFinishing());
	}
}
