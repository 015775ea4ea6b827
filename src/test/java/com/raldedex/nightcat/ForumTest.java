/*
 * Drives the forum through MainActivity's Forum tab and the screens it opens, against the test
 * backend whose store the tests read and change directly. Each test seeds topics or comments
 * through backend calls, opens the tab, and walks the list, category, details and create screens.
 * It then checks both the rows shown and the store's topics, comments and view counts. The static
 * helpers wrap the steps every test repeats: opening a tab, waiting for a list to reach a row
 * count, handing a child screen's result back, typing, swiping and answering the latest dialog.
 */
package com.raldedex.nightcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;

import com.raldedex.nightcat.activities.CreateForumTopicActivity;
import com.raldedex.nightcat.activities.ForumActivity;
import com.raldedex.nightcat.activities.ForumDetails;
import com.raldedex.nightcat.activities.MainActivity;
import com.raldedex.nightcat.util.ResourceUtil;

import nightcat.server.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The forum, from MainActivity's Forum tab. */
public class ForumTest extends AppTestBase {
	/**
	 * Category layouts in topic-type order, so CATEGORIES[t - 1] opens type t; for example type 4
	 * lives under ll_sex and type 5 under ll_question, as the create tests confirm.
	 */
	static final int[] CATEGORIES = {R.id.ll_fight, R.id.ll_emotion, R.id.ll_private, R.id.ll_sex, R.id.ll_question};

	/** MainActivity with the tab open (Robolectric's TabHost keeps no tab views to click). */
	static Activity tab(int index) {
		// A fresh MainActivity per call, so each tab() starts from a newly loaded screen.
		Activity m = launch(MainActivity.class, null);
		((TabHost) m.findViewById(android.R.id.tabhost)).setCurrentTab(index);
		// Lets the work started by the tab switch run before the caller looks at views.
		settle();
		return m;
	}

	static Activity forumTab() {
		return tab(1);
	}

	/**
	 * Waits until the adapter holds exactly count rows, so a list still loading, or one that has
	 * too many rows, is not returned early.
	 */
	static ListView list(Activity a, int id, int count) {
		ListView l = a.findViewById(id);
		waitFor(() -> l.getAdapter().getCount() == count);
		return l;
	}

	/** Hands the finished child's result back to the activity that started it, as the system would. */
	static void returnTo(Activity from, Activity child) {
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void text(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/** A horizontal fling across MainActivity, as a finger makes it. */
	static void swipe(Activity m, float dx) {
		// The three events share one down time and are 20 ms apart, with the move halfway, so they
		// form one gesture; a negative dx flings leftward.
		long t = SystemClock.uptimeMillis();
		m.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 400, 0));
		m.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300 + dx / 2, 400, 0));
		m.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300 + dx, 400, 0));
	}

	static String str(int id) {
		return ResourceUtil.get_str(id);
	}

	/**
	 * Presses a button of the most recently shown alert dialog, then settles so its handler's work
	 * has finished.
	 */
	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle();
	}

	/**
	 * The description is always "About" plus the title, which is why the tests look for rows such
	 * as "Topic2\nAboutTopic2".
	 */
	String topic(JSONObject u, int type, String title) throws Exception {
		return call("POST", "/api/ForumTopic/createForumTopic?userID=" + u.getString("id") + "&type=" + type
				+ "&privacy=public&title=" + title + "&description=About" + title);
	}

	@Test
	public void essenceListCategoriesAndATopic() throws Exception {
		// Five topics of types 1 to 5, one per category.
		JSONObject a = signUp("a@mail.example");
		for (int t = 1; t <= 5; t++) topic(a, t, "Topic" + t);
		// Opening topic 2 once with the view count raised is enough to make it the only row of the
		// essence list, which the next lines expect.
		call("GET", "/api/ForumComment/getForumCommentList?forumTopicID=2&isIncreaseViewCount=true");
		loginAs("b@mail.example");
		Activity m = forumTab();
		ListView essence = list(m, R.id.forum_listview, 1);
		assertTrue(texts(m).contains("Topic2\nAboutTopic2"));

		// A leftward fling swaps the essence list out for the category grid; the rightward fling
		// below brings it back.
		swipe(m, -300);
		assertEquals(View.GONE, essence.getVisibility());
		for (int t = 1; t <= 5; t++) {
			click(m, CATEGORIES[t - 1]);
			Activity f = next(m);
			assertEquals(ForumActivity.class, f.getClass());
			list(f, R.id.forum_listview, 1);
			assertTrue(texts(f).contains("Topic" + t));
			if (t == 5) {
				((ListView) f.findViewById(R.id.forum_listview)).performItemClick(null, 0, 0);
				Activity d = next(f);
				waitFor(() -> texts(d).contains("AboutTopic5"));
			}
		}
		swipe(m, 300);
		assertEquals(View.VISIBLE, essence.getVisibility());
		essence.performItemClick(null, 0, 0);
		Activity d = next(m);
		assertEquals(ForumDetails.class, d.getClass());
		waitFor(() -> texts(d).contains("AboutTopic2"));

		page("<html>Sign in to use this Wi-Fi</html>");
		returnTo(m, d);                                                             // the list reloads, with no list in the reply
		settle();
		// The reload whose reply carries no list keeps the one row already shown rather than
		// emptying the list.
		assertEquals(1, essence.getAdapter().getCount());
	}

	@Test
	public void createTopicShowsInItsCategory() throws Exception {
		loginAs("a@mail.example");
		Activity m = forumTab();
		click(m, R.id.iv_create);
		CreateForumTopicActivity c = (CreateForumTopicActivity) next(m);
		// Publishing with no title, and then with a title but no description, must both leave the
		// store empty.
		click(c, R.id.tv_publish);
		text(c, R.id.et_title, "Exams");
		click(c, R.id.tv_publish);
		settle();
		assertTrue(server.store.topics.isEmpty());

		// Leaving with unsaved text asks first; the negative button keeps the screen open.
		c.back(null);
		assertEquals(str(R.string.alert_dialog_message_forum_confirm_back), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(c.isFinishing());

		text(c, R.id.et_description, "Who else is awake?");
		((Spinner) c.findViewById(R.id.spi_topic_type)).setSelection(3);
		((Switch) c.findViewById(R.id.switch_anonymous)).setChecked(true);
		click(c, R.id.tv_publish);
		waitFor(c::isFinishing);
		assertEquals(str(R.string.toast_success_publish), ShadowToast.getTextOfLatestToast());
		Store.Topic t = server.store.topics.values().iterator().next();
		assertEquals(4, t.type);
		assertEquals("anonymous", t.privacy);
		// Delivers the create screen's result so MainActivity is back in a steady state before the
		// category is opened.
		returnTo(m, c);

		// Opens the category picker before a category is chosen.
		click(m, R.id.tv_forum_type);
		click(m, R.id.ll_sex);
		Activity f = next(m);
		list(f, R.id.forum_listview, 1);
		assertTrue(texts(f).contains("Exams\nWho else is awake?\n" + str(R.string.button_anonymous)));
	}

	/** ForumActivity's create button preselects its category, and the category reloads when the screen returns. */
	@Test
	public void createFromACategoryKeepsItAndReloadsIt() throws Exception {
		loginAs("a@mail.example");
		Activity m = forumTab();
		click(m, R.id.tv_forum_type);
		click(m, R.id.ll_question);
		Activity f = next(m);
		list(f, R.id.forum_listview, 0);
		click(f, R.id.iv_create);
		Activity c = next(f);
		// The spinner starts on the label of the category this screen was opened from.
		assertEquals("提问", ((Spinner) c.findViewById(R.id.spi_topic_type)).getSelectedItem());
		text(c, R.id.et_title, "Why");
		text(c, R.id.et_description, "Because");
		click(c, R.id.tv_publish);
		waitFor(c::isFinishing);
		returnTo(f, c);
		list(f, R.id.forum_listview, 1);
		// The new topic's type 5 matches the question category it was created in.
		assertEquals(5, server.store.topics.get(1).type);
	}

	@Test
	public void readCommentReplyAndDelete() throws Exception {
		JSONObject a = signUp("a@mail.example");
		loginAs("b@mail.example");
		topic(a, 1, "Noise");
		call("POST", "/api/ForumComment/createForumComment?forumTopicID=1&userID=" + a.getString("id") + "&comment=First");
		Activity m = forumTab();
		list(m, R.id.forum_listview, 1).performItemClick(null, 0, 0);
		Activity d = next(m);
		// Two rows: the topic itself at position 0 and the one comment after it.
		ListView lv = list(d, R.id.forum_details_listview, 2);
		assertTrue(texts(d).contains("Noise\nAboutNoise"));
		// Opening the topic counted one view; the backend calls above did not.
		assertEquals("1", ((TextView) d.findViewById(R.id.tv_viewCount)).getText().toString());
		// The menu stays hidden for a reader who is not the topic's author.
		assertEquals(View.GONE, d.findViewById(R.id.iv_more).getVisibility());

		// Clicking the comment row makes the next comment a reply to that comment's author.
		lv.performItemClick(null, 1, 0);
		text(d, R.id.et_comment, "Hush");
		click(d, R.id.btn_send);
		list(d, R.id.forum_details_listview, 3);
		Store.Comment c = server.store.topics.get(1).comments.get(1);
		assertEquals("Hush", c.comment);
		// The stored reply names its target as username, a colon, then the user's id.
		assertEquals(a.getString("username") + ":" + a.getString("id"), c.replyUser);
		assertTrue(texts(d).contains("@" + a.getString("username") + " Hush"));

		// After the reply, position 1 holds the new reply, as the delete below leaves only "First"
		// in the store.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		list(d, R.id.forum_details_listview, 2);
		assertEquals(str(R.string.toast_success_delete), ShadowToast.getTextOfLatestToast());
		assertEquals("First", server.store.topics.get(1).comments.get(0).comment);
		// Clears the recorded dialog so the check below sees only what this long press opens.
		ShadowAlertDialog.reset();
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
		assertTrue("another's comment on another's topic", ShadowAlertDialog.getLatestAlertDialog() == null);
	}

	/** An empty comment sends nothing; the same comment again at once is "too fast"; only opening the topic counts a view. */
	@Test
	public void commentRules() throws Exception {
		JSONObject me = loginAs("a@mail.example");
		topic(me, 2, "Rain");
		call("POST", "/api/ForumComment/createForumComment?forumTopicID=1&userID=" + me.getString("id") + "&comment=Wet");
		Activity m = forumTab();
		list(m, R.id.forum_listview, 1).performItemClick(null, 0, 0);
		Activity det = next(m);
		list(det, R.id.forum_details_listview, 2);
		// The comment box is empty, so this send must not reach the store.
		click(det, R.id.btn_send);
		settle();
		assertEquals(1, server.store.topics.get(1).comments.size());
		text(det, R.id.et_comment, "Wet");
		// The same text as the last comment, sent at once, is refused as too fast.
		click(det, R.id.btn_send);
		waitFor(() -> str(R.string.toast_fail_comment_too_fast).equals(ShadowToast.getTextOfLatestToast()));
		settle();
		assertEquals(1, server.store.topics.get(1).comments.size());
		assertEquals(1, server.store.topics.get(1).views);
	}

	@Test
	public void authorEditsAndDeletesTopic() throws Exception {
		JSONObject me = loginAs("a@mail.example");
		topic(me, 1, "Old");
		// A counted view makes the new topic appear in the essence list this test opens it from.
		call("GET", "/api/ForumComment/getForumCommentList?forumTopicID=1&isIncreaseViewCount=true");
		Activity m = forumTab();
		list(m, R.id.forum_listview, 1).performItemClick(null, 0, 0);
		Activity d = next(m);
		waitFor(() -> texts(d).contains("Old"));

		click(d, R.id.iv_more);
		// The popup menu is driven through its listener, since the shadow gives no menu rows to
		// click.
		shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_edit));
		Activity c = next(d);
		assertEquals("Old", ((EditText) c.findViewById(R.id.et_title)).getText().toString());
		assertEquals(View.VISIBLE, c.findViewById(R.id.tv_save).getVisibility());
		text(c, R.id.et_title, "New");
		Store.Topic t = server.store.topics.remove(1);                              // gone for a moment: the edit is refused
		click(c, R.id.tv_save);
		waitFor(() -> str(R.string.toast_fail_edit).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(c.isFinishing());
		// The same object is put back under id 1, so the second save edits the existing topic.
		server.store.topics.put(1, t);
		click(c, R.id.tv_save);
		waitFor(c::isFinishing);
		assertEquals("New", server.store.topics.get(1).title);
		returnTo(d, c);
		// Only the title changed; the description still comes from the old title.
		waitFor(() -> texts(d).contains("New\nAboutOld"));

		click(d, R.id.iv_more);
		shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
				.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_delete));
		answer(AlertDialog.BUTTON_POSITIVE);
		waitFor(d::isFinishing);
		assertTrue(server.store.topics.isEmpty());
		// The details screen finishes with result code 1 after the delete.
		assertEquals(1, shadowOf(d).getResultCode());
	}
}
