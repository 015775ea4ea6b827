/*
 * Tests editing one's personal info and the Settings screen's entries, cache clearing and language
 * choice. The helpers reach views by their text or through their parent row, drag wheel pickers by
 * whole rows, and hand a finished child screen's result back to its parent, as the system would
 * between two real activities. `openEdit` waits for the form to fill from the backend. `pickHobby`
 * returns the hobby string the hobby screen hands back. The tests check what the screens show and
 * what reaches `Store.User`. `restart` re-runs the application under a US English device locale,
 * to show that a chosen language persists and an unset one falls back.
 */
package com.raldedex.nightcat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.raldedex.nightcat.activities.AboutUsActivity;
import com.raldedex.nightcat.activities.CreateTagGroupActivity;
import com.raldedex.nightcat.activities.EditPersonalInfoActivity;
import com.raldedex.nightcat.activities.Hobby;
import com.raldedex.nightcat.activities.LoginByEmail;
import com.raldedex.nightcat.activities.MainActivity;
import com.raldedex.nightcat.activities.OrdinancePageActivity;
import com.raldedex.nightcat.activities.SettingActivity;
import com.raldedex.nightcat.activities.Tutorial;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.widget.wheelview.LoopView;
import com.raldedex.nightcat.wxapi.WXEntryActivity;

import me.gujun.android.taggroup.TagGroup;
import nightcat.server.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;

/** Editing one's personal info, and the Settings screen. */
public class SettingTest extends AppTestBase {

	/** Taps the view showing this text (or, with up, the row holding it), as the layout wires it. */
	static void click(Activity a, String text, boolean up) {
		// With `up`, the tap goes to the view's parent, the row that holds the listener. If no
		// view shows `text`, this throws NullPointerException.
		View v = find(a.getWindow().getDecorView(), text);
		(up ? (View) v.getParent() : v).performClick();
	}

	static void click(Activity a, int stringId) { click(a, a.getString(stringId), false); }

	static View find(View v, String text) {
		// The match is exact on the text's string form. The search is depth-first, returns the
		// first match, and returns null if there is none.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	/**
	 * Clicks the row containing the view with this id, not the view itself.
	 */
	static void row(Activity a, int id) { ((View) a.findViewById(id).getParent()).performClick(); }

	static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	/** Drags a wheel by whole rows (up: later items), slowly, so that it stops there. */
	static void drag(Activity a, int id, int rows) {
		View w = a.findViewById(id);
		// Each row counts as twice 18 sp in pixels, truncated to int. At density 1.0 that is 18
		// px, so 2 rows drag 72 px upward and -1 row drags 36 px downward.
		float y = 300, dy = rows * 2 * (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, w.getResources().getDisplayMetrics());
		w.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, y, 0));
		// The finger reaches the target at 1 s and is held there until 2 s, so it lifts with no
		// speed and the wheel does not fling past the row.
		w.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, 20, y - dy, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_MOVE, 20, y - dy, 0));
		w.dispatchTouchEvent(MotionEvent.obtain(0, 2100, MotionEvent.ACTION_UP, 20, y - dy, 0));
		settle();
	}

	/** Hands the finished screen's result back to the one that started it, as the system would. */
	static void returnTo(Activity from, Activity child) {
		// The child's own launch intent identifies the request, paired with the result code and
		// data the child set before finishing.
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** In Hobby: taps the rows, then confirm; returns the hobby it hands back. */
	static String pickHobby(Activity edit, int... rows) {
		row(edit, R.id.tv_hobby);
		Activity h = next(edit);
		ListView l = h.findViewById(R.id.hobby_listview);
		// Each tap passes the row's freshly built view, with the row index as both position and
		// id.
		for (int r : rows) l.performItemClick(l.getAdapter().getView(r, null, l), r, r);
		click(h, R.string.confirm);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));  // the slide-down animation
		assertTrue(h.isFinishing());
		returnTo(edit, h);
		// The hobby is read from the result intent the hobby screen set, not from the edit form.
		return shadowOf(h).getResultIntent().getStringExtra("hobby");
	}

	static EditPersonalInfoActivity openEdit(String name) {
		Activity s = launch(SettingActivity.class, null);
		click(s, R.string.layout_edit_personal_info);
		EditPersonalInfoActivity e = (EditPersonalInfoActivity) next(s);
		// Waits for the form to fill from the server; until then the name field does not hold
		// `name`.
		waitFor(() -> text(e, R.id.et_username).equals(name));
		return e;
	}

	@Test
	public void editPersonalInfoChangesTheProfile() throws Exception {
		Store.User u = server.store.users.get(loginAs("editor@mail.example").getInt("id"));
		EditPersonalInfoActivity e = openEdit("editor");
		// For this email-registered user, the account-binding section is hidden.
		assertEquals(View.GONE, e.findViewById(R.id.ll_bind).getVisibility());
		((EditText) e.findViewById(R.id.et_username)).setText("夜猫子");
		e.findViewById(R.id.rb_female).performClick();
		((EditText) e.findViewById(R.id.et_school)).setText("夜校");
		row(e, R.id.tv_birthday);
		// The year wheel starts at 2000, as the other test's date shows. Two rows later gives
		// 2002, with month and day left at 01.
		drag(e, R.id.lv_year, 2);
		click(e, R.string.confirm);
		assertEquals("2002-01-01", text(e, R.id.tv_birthday));
		// Rows 0 and 2 come back as "music,reading", and the form shows their display names joined
		// by two spaces.
		assertEquals("music,reading", pickHobby(e, 0, 2));
		assertEquals("音乐  阅读", text(e, R.id.tv_hobby));

		row(e, R.id.tv_tag);
		Activity t = next(e);
		TagGroup g = t.findViewById(R.id.tag_group);
		for (String tag : new String[]{"夜猫", "宵夜"}) {
			((TextView) g.getChildAt(g.getChildCount() - 1)).setText(tag);
			g.submitTag();
		}
		click(t, R.string.confirm);
		returnTo(e, t);
		assertEquals("夜猫  宵夜", text(e, R.id.tv_tag));

		// The photo flow needs external storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg");
		// Four known bytes let the upload be compared byte for byte below.
		try (FileOutputStream out = new FileOutputStream(pic)) { out.write(new byte[]{1, 2, 3, 4}); }
		row(e, R.id.iv_userPhoto);
		Intent pick = shadowOf(e).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picker's answer is faked with a file URI pointing at the cached picture.
		shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		waitFor(() -> !u.photo.equals(Store.DEFAULT_PHOTO) && u.photo.equals(SharedPreferencesUtil.getUserPhoto()));   // stored, and the reply handled
		// The backend stores the picture under "user/" plus the new photo name.
		assertArrayEquals(new byte[]{1, 2, 3, 4}, server.store.images.get("user/" + u.photo));

		click(e, R.string.edit_info_save);
		waitFor(e::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// On save the backend stores gender as "F", with hobby and tag joined by commas rather
		// than the spaces shown on screen.
		assertEquals("夜猫子|F|2002-01-01|夜校|music,reading|夜猫,宵夜",
				String.join("|", u.username, u.gender, u.birthday, u.school, u.hobby, u.tag));

		MainActivity main = launch(MainActivity.class, null);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Personal");
		waitFor(() -> texts(main).contains("夜猫子"));
		String shown = texts(main);
		// The profile shows age as the current year minus the birth year, 2002, followed by the
		// label.
		int age = Calendar.getInstance().get(Calendar.YEAR) - 2002;
		assertTrue(shown, shown.contains("夜校") && shown.contains(age + "岁") && shown.contains("夜猫  宵夜"));
	}

	/** Mistakes the screen checks for: an empty name, no hobby at all, day 31 in February (the month's last day). */
	@Test
	public void editChecksEmptyNameNoHobbyAndTooLateADay() throws Exception {
		Store.User u = server.store.users.get(loginAs("editor@mail.example").getInt("id"));
		// A stored hobby makes the form open with that one hobby ticked.
		u.hobby = "music";
		EditPersonalInfoActivity e = openEdit("editor");
		waitFor(() -> text(e, R.id.tv_hobby).equals("音乐"));
		((EditText) e.findViewById(R.id.et_username)).setText("  ");
		click(e, R.string.edit_info_save);
		assertEquals("名字不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(e.isFinishing());

		assertEquals("null", pickHobby(e, 0));   // the ticked hobby untapped: none
		// With no hobby picked, the form shows an empty hobby and the user's stored hobby ends up
		// null.
		assertEquals("", text(e, R.id.tv_hobby));
		row(e, R.id.tv_birthday);
		// Month goes from January to February. Day goes one row back from 01 to 31, which confirm
		// turns into February's last day: 29, since 2000 is a leap year.
		drag(e, R.id.lv_month, 1);
		drag(e, R.id.lv_day, -1);
		click(e, R.string.confirm);
		assertEquals("2000-02-29", text(e, R.id.tv_birthday));

		((EditText) e.findViewById(R.id.et_username)).setText("editor");
		click(e, R.string.edit_info_save);
		waitFor(e::isFinishing);
		assertNull(u.hobby);
		assertEquals("2000-02-29", u.birthday);
	}

	@Test
	public void settingEntriesOpenTheirScreens() throws Exception {
		loginAs("setter@mail.example");
		Activity s = launch(SettingActivity.class, null);
		click(s, R.string.layout_ask_question);
		// The mail intent is wrapped in a chooser, so it is read from `EXTRA_INTENT`.
		Intent mail = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[]{"service@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		click(s, R.string.layout_ordinance);
		assertEquals(OrdinancePageActivity.class, next(s).getClass());
		click(s, R.string.layout_tutorial);
		Activity t = next(s);
		assertEquals(Tutorial.class, t.getClass());
		// The default of true makes the check fail if the extra is missing, not only if it is
		// true.
		assertFalse(t.getIntent().getBooleanExtra("isLoginPage", true));
		click(s, R.string.layout_about_us);
		assertEquals(AboutUsActivity.class, next(s).getClass());
		click(s, R.string.layout_edit_personal_info);
		assertEquals(EditPersonalInfoActivity.class, next(s).getClass());
		click(s, R.string.layout_logout);
		assertEquals("确定要登出吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void clearCacheShowsTheSizeAndEmptiesTheFolderAfterConfirming() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File(Environment.getExternalStorageDirectory(), "NightCat");
		// A "download" subfolder plus two files of 1536 KB and 1024 KB: 2560 KB, shown as 2.50MB.
		folder.mkdirs();
		new File(folder, "download").mkdirs();
		for (int kb : new int[]{1536, 1024}) {
			try (FileOutputStream out = new FileOutputStream(new File(folder, "IMG_" + kb + ".jpg"))) { out.write(new byte[kb * 1024]); }
		}
		Activity s = launch(SettingActivity.class, null);
		assertEquals("清除缓存 (2.50MB)", text(s, R.id.tv_clear_cache));
		s.findViewById(R.id.tv_clear_cache).performClick();
		// The negative button cancels, so all three entries stay.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertEquals(3, folder.list().length);
		s.findViewById(R.id.tv_clear_cache).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// Confirming deletes the two files and keeps the empty "download" folder, which counts as
		// 0.00MB.
		assertArrayEquals(new String[]{"download"}, folder.list());
		assertEquals("清除缓存 (0.00MB)", text(s, R.id.tv_clear_cache));
	}

	/** Picks a language in Settings; returns the restarted Settings screen. */
	static Activity language(Activity s, int item) {
		click(s, R.string.layout_language);
		// Choosing an item finishes Settings and starts it again, and that new screen is returned.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		assertTrue(s.isFinishing());
		return next(s);
	}

	/** The next start of the app, on a device set to US English. */
	static Activity restart() {
		// The device locale is US English, and the application's `onCreate` runs again so the
		// saved language choice is applied at start as on a real launch.
		RuntimeEnvironment.setQualifiers("en-rUS");
		RuntimeEnvironment.getApplication().onCreate();
		return launch(SettingActivity.class, null);
	}

	@Test
	public void chosenLanguageShowsAndOutlivesARestart() throws Exception {
		Activity s = restart();
		// Although the device is US English, a fresh start with no choice made shows the zh-CN
		// strings.
		assertTrue("nothing chosen: zh-CN", texts(s).contains("设置"));
		s = language(s, 0);
		// Item 0 switches to the traditional-script strings at once, and the next line shows they
		// remain after a restart.
		assertTrue(texts(s).contains("設定\n") && texts(s).contains("清除快取"));
		assertTrue(texts(restart()).contains("設定\n"));
		// Item 2 gives English, with the cache line in English too.
		s = language(restart(), 2);
		assertTrue(texts(s), texts(s).contains("Settings\n") && texts(s).contains("Clear cache (0.00MB)"));
		assertTrue(texts(restart()).contains("Settings\n"));
		// Item 1 returns to the zh-CN strings, which also hold after a restart.
		s = language(restart(), 1);
		assertTrue(texts(restart()).contains("设置\n"));
	}
}
