/*
 * Robolectric tests that drive the Blackboard screens against the in-process backend started by
 * the base class. Before each test, me is logged in and amy signed up. Posts are written straight
 * into the server's store through post(), and then MainActivity or the post detail is launched.
 * The main looper is run until replies land, and assertions check both the views and the store.
 * Helpers scroll rows into view, send synthetic touches and slides, pick items in the row menu,
 * and switch the shadowed network location on or off. Detail screens are built by hand so a test
 * can later drive their lifecycle.
 */
package com.raldedex.nightcat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.raldedex.nightcat.activities.BlackboardCommentActivity;
import com.raldedex.nightcat.activities.BlackboardDetailActivity;
import com.raldedex.nightcat.activities.CreateBlackboardActivity;
import com.raldedex.nightcat.activities.MainActivity;
import com.raldedex.nightcat.activities.SharePageActivity;
import com.raldedex.nightcat.activities.UserList;
import com.raldedex.nightcat.bean.BlackboardBean;
import com.raldedex.nightcat.pullToRefresh.PullListView;
import com.raldedex.nightcat.widget.Like;
import com.raldedex.nightcat.widget.TagView;
import com.raldedex.nightcat.wxapi.WXEntryActivity;

import nightcat.server.Store;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The Blackboard feeds, likes, comments, the post detail, bookmarks, likers, edit/delete, share/save/report. */
public class BlackboardTest extends AppTestBase {
	JSONObject me, amy;
	/**
	 * Counter for the ids that post() assigns; a test that restarts the server resets it so ids
	 * again start at 1.
	 */
	int nextPost;
	MainActivity main;
	PullListView list;
	/**
	 * Kept so a test can take the detail screen through pause, stop and destroy.
	 */
	ActivityController<BlackboardDetailActivity> detailScreen;

	@Before
	public void users() throws Exception {
		me = loginAs("me@nightcat.test");
		amy = signUp("amy@nightcat.test");
	}

	/** A post made now (the feeds hold the posts since 05:00), stored as createUserPost stores it. */
	Store.Post post(JSONObject owner, String description) throws Exception {
		Store.Post p = new Store.Post();
		// Ids come from this counter rather than the server, so they are predictable: the first
		// post in a test is 1.
		p.id = ++nextPost;
		p.userID = owner.getInt("id");
		p.description = description;
		p.privacy = "public";
		p.picture = "p" + p.id + ".jpg";
		// Taken from the store's clock, which the base class fixes, so the post counts as made now
		// for the feeds.
		p.created = server.store.clock.millis();
		// The put holds the store's monitor, so it does not interleave with other code that
		// synchronizes on the store.
		synchronized (server.store) { server.store.posts.put(p.id, p); }
		return p;
	}

	static String id(JSONObject u) throws Exception { return u.getString("id"); }

	/** MainActivity on its default tab, Blackboard, once the feed has come. */
	void feed(int items) {
		main = launch(MainActivity.class, null);
		list = main.findViewById(R.id.blackboard_listview);
		// The count includes the pull header and the load-more footer, so 10 items show as a count
		// of 12.
		waitFor(() -> list.getCount() == items + 2);
	}

	/**
	 * Advances the main looper's clock by 100 ms, running delayed work that falls due in that
	 * time.
	 */
	static void tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }

	/** The feed row of the item, scrolled into view (a reply that comes meanwhile lays the list out anew: wait for the row). */
	View row(int item) {
		// A one-slot array lets the lambda hand back the row it found.
		View[] row = new View[1];
		waitFor(() -> {
			// The selection is set again on every try, because a reply that arrives in between can
			// lay the list out anew. Item n sits at list position n + 1, after the header.
			list.setSelection(item + 1);
			tick();
			return (row[0] = row(list, item + 1)) != null;
		});
		return row[0];
	}

	static String text(View parent, int id) { return ((TextView) parent.findViewById(id)).getText().toString(); }

	static String text(Activity a, int id) { return text(a.getWindow().getDecorView(), id); }

	/** Taps iv_more on the row and picks the dialog's item. */
	AlertDialog more(View row, int item) {
		// The item index means different things depending on whose post it is, because one's own
		// posts get a 5-item menu.
		row.findViewById(R.id.iv_more).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(item);
		tick();
		return d;
	}

	/**
	 * The down time is 0, the event time is t, and the meta state is 0.
	 */
	static MotionEvent touch(long t, int action, float x, float y) { return MotionEvent.obtain(0, t, action, x, y, 0); }

	/** A finger sliding from x0 to x1 on the screen (or down the list when vertical). */
	static void slide(View target, float x0, float y0, float x1, float y1) {
		target.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, x0, y0));
		// Ten evenly spaced moves 10 ms apart, then the up at 110 ms. A 280px slide moves 28px per
		// step, about 2800px/s, well over the swipe listener's 100px/s threshold.
		for (int i = 1; i <= 10; i++) target.dispatchTouchEvent(touch(i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10));
		target.dispatchTouchEvent(touch(110, MotionEvent.ACTION_UP, x1, y1));
		tick();
	}

	/** The device's network location (22.31, 114.17), on or off. */
	static void location(boolean on) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Only the network provider is switched on or off; the same fix at 22.31, 114.17 is
		// simulated either way.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(22.31);
		l.setLongitude(114.17);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
	}

	/** BlackboardDetailActivity as the profile's post grid opens it. */
	Activity detail(Store.Post p) {
		// The post id is passed as a string extra named userPostID.
		detailScreen = Robolectric.buildActivity(BlackboardDetailActivity.class, new Intent().putExtra("userPostID", "" + p.id)).setup();
		Activity d = detailScreen.get();
		// The like count gets its text once the post's details have loaded.
		waitFor(() -> text(d, R.id.tv_like_num).length() > 0);
		return d;
	}

	// ------------------------------------------------------------------ browse the feeds
	@Test
	public void newFeedShowsPostsLoadsMorePagesAndRefreshes() throws Exception {
		// Eleven plain posts plus the two-picture one below make 12; the first page holds 10,
		// newest first.
		for (int i = 1; i <= 11; i++) post(amy, "post " + i);
		Store.Post p = post(amy, "两张");
		p.picture = "a.jpg,b.jpg";
		p.tag = new JsonParser().parse("[{\"tagDescription\":\"夜宵\",\"type\":\"text\",\"tagIndex\":0,\"x\":0.2,\"y\":0.3,\"direction\":\"left\",\"color\":\"black\"}]").getAsJsonArray();
		// tagUser in the name:id form makes the description end with @me.
		p.tagUser = "me:" + id(me);
		p.location = "夜猫大学";
		feed(10);
		View r = row(0);
		assertEquals("两张 @me", text(((ViewGroup) r).getChildAt(3), R.id.tv_description));   // the row's own, not the tag's
		// Matched by pattern because the number of hours depends on the clock.
		assertTrue(text(r, R.id.tv_createOn).matches("只存留\\d+小时"));
		assertEquals("夜猫大学", text(r, R.id.tv_school));
		assertEquals(2, ((GridView) r.findViewById(R.id.gv_preview_picture)).getAdapter().getCount());
		// The tag is the first child of rl_tag, inside the first page of the picture pager.
		TagView tag = (TagView) ((ViewGroup) ((ViewGroup) r.findViewById(R.id.vp_picture)).getChildAt(0).findViewById(R.id.rl_tag)).getChildAt(0);
		assertEquals("夜宵", tag.getTagBean().getTagDescription());

		row(9);
		list.scrollListBy(2000);                         // to the bottom: page 2
		waitFor(() -> list.getCount() == 12 + 2);
		// Page 2 adds the remaining two posts, so the oldest, post 1, sits at list position 12
		// (item 11 after the header).
		assertEquals("post 1", ((BlackboardBean) list.getItemAtPosition(12)).getDescription());

		post(amy, "新的");
		pull();                                          // at the top: refresh from page 1
		// A refresh keeps only page 1: 10 items again, with the new post on top.
		waitFor(() -> list.getCount() == 10 + 2 && "新的".equals(((BlackboardBean) list.getItemAtPosition(1)).getDescription()));
	}

	/** A page that fails comes with the next try; a page still on its way when the feed changes is dropped. */
	@Test
	public void aFailedPageComesNextTimeAndOneOnItsWayIsDroppedForAnotherFeed() throws Exception {
		for (int i = 1; i <= 12; i++) post(amy, "post " + i);
		feed(10);
		// The footer reads 刷新中... while a page loads and goes back to 下拉刷新 when the load ends,
		// even on failure.
		TextView more = footer(list);
		// With the server stopped, the next page request fails.
		server.stop();
		list.doMore();
		waitFor(() -> more.getText().toString().equals("下拉刷新"));
		// The restarted server gets a rebuilt store: the users are signed up again and the 12
		// posts are recreated with ids from 1.
		startServer();
		users();
		nextPost = 0;
		for (int i = 1; i <= 12; i++) post(amy, "post " + i);
		// The retry asks for page 2 again and now gets it.
		list.doMore();
		waitFor(() -> list.getCount() == 12 + 2);

		// One like puts post 1 at the top of the popular feed.
		call("POST", "/api/UserPostLike/likePost?userPostID=1&userID=" + id(me));
		list.doMore();                                                              // the last page, then at once the popular feed
		main.findViewById(R.id.tv_popular).performClick();
		waitFor(() -> "post 1".equals(((BlackboardBean) list.getItemAtPosition(1)).getDescription()));
		settle();
		// The late page 2 reply must not have been appended to the popular list, which holds 10
		// items, not 12.
		assertEquals(10 + 2, list.getCount());
	}

	/**
	 * From the top of the list, a 595px downward slide pulls the header far enough to refresh.
	 */
	void pull() {
		list.setSelection(0);
		tick();
		slide(list, 100, 5, 100, 600);
	}

	@Test
	public void swipingChangesSubTabToPopularThenNearbyWithDistance() throws Exception {
		Store.Post liked = post(amy, "赞多");
		post(amy, "最新");
		call("POST", "/api/UserPostLike/likePost?userPostID=" + liked.id + "&userID=" + id(me));
		// 0.01 degrees of latitude from the device's fix is about 1.11 km, the distance the nearby
		// row shows.
		liked.lat = 22.30;
		liked.lng = 114.17;
		location(true);
		feed(2);
		assertEquals("最新", text(row(0), R.id.tv_description));
		// A 280px leftward slide on the decor view passes through MainActivity's touch dispatch to
		// its swipe listener.
		slide(main.getWindow().getDecorView(), 300, 300, 20, 300);   // swipe left: popular
		waitFor(() -> "赞多".equals(text(row(0), R.id.tv_description)));
		slide(main.getWindow().getDecorView(), 300, 300, 20, 300);   // swipe left: nearby, from the device's location
		// A second fix is simulated after the switch, so a listener the nearby tab registers
		// receives it.
		location(true);
		// Only liked has coordinates, so the nearby feed holds one item.
		waitFor(() -> list.getCount() == 1 + 2);
		assertEquals("距离1.11km", text(row(0), R.id.tv_distance));
	}

	@Test
	public void nearbyWithLocationOffOpensLocationSettings() throws Exception {
		Store.Post p = post(amy, "附近");
		p.lat = 22.30;
		p.lng = 114.17;
		location(false);
		feed(1);
		// With the provider off, choosing nearby asks the user to turn location on instead of
		// loading.
		main.findViewById(R.id.tv_nearby).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("开启定位", shadowOf(d).getTitle());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		tick();
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		// The fix is simulated both before and after the result comes back, so it reaches the app
		// whenever it starts listening.
		location(true);
		shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);   // back from the settings: nearby again
		location(true);
		// Nearby rows are BlackboardWithMetreBean, which is how this check tells the nearby feed
		// from the others.
		waitFor(() -> list.getAdapter() != null && list.getItemAtPosition(1) instanceof com.raldedex.nightcat.bean.BlackboardWithMetreBean);
	}

	// ------------------------------------------------------------------ like
	@Test
	public void likeInFeedCountsUpButNotOnOwnPostAndTogglesInDetail() throws Exception {
		Store.Post mine = post(me, "我的");
		Store.Post hers = post(amy, "她的");
		feed(2);
		ViewGroup root = main.findViewById(R.id.rl_root_view);
		View r = row(0);
		// The heart is added as a new child of the root view, so counting children detects it.
		int children = root.getChildCount();
		r.findViewById(R.id.iv_like).performClick();
		// The count changes before the server replies; the store is checked afterwards by waiting.
		assertEquals("1", text(r, R.id.tv_like_num));
		assertEquals(children + 1, root.getChildCount());
		assertTrue(root.getChildAt(children) instanceof Like);                     // the floating heart
		waitFor(() -> hers.likes.containsKey(me.optInt("id")));

		View own = row(1).findViewById(R.id.vp_picture);                            // tap on the own post's picture
		children = root.getChildCount();
		own.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 50, 50));
		// A down and an up 50 ms apart with 2px of movement make a tap on the picture.
		own.dispatchTouchEvent(touch(50, MotionEvent.ACTION_UP, 52, 50));
		assertEquals(children + 1, root.getChildCount());                           // a heart, but no like
		assertEquals("0", text(row(1), R.id.tv_like_num));
		// settle gives any like request time to arrive, so an empty like map afterwards shows that
		// none was sent for one's own post.
		settle();
		assertTrue(mine.likes.isEmpty());

		Activity d = detail(hers);
		d.findViewById(R.id.iv_like).performClick();                                // liked already: unlike
		waitFor(() -> text(d, R.id.tv_like_num).equals("0"));
		assertTrue(hers.likes.isEmpty());
		d.findViewById(R.id.iv_like).performClick();
		waitFor(() -> text(d, R.id.tv_like_num).equals("1"));
		assertTrue(hers.likes.containsKey(me.getInt("id")));
	}

	// ------------------------------------------------------------------ comment, reply, delete
	BlackboardCommentActivity comments;
	ListView commentList;

	void openComments(int item, int count) {
		// Clicking the row at list position item + 1 asks for the comment screen, which next()
		// then launches.
		list.performItemClick(row(item), item + 1, 0);
		comments = (BlackboardCommentActivity) next(main);
		commentList = comments.findViewById(R.id.listview_blackboard_comment);
		waitFor(() -> commentList.getCount() == count);
		tick();
	}

	@Test
	public void commentReplyWithEmojiTooFastAndDeleteFromFeedItem() throws Exception {
		Store.Post p = post(amy, "她的");
		call("POST", "/api/UserPostComment/createComment?userPostID=" + p.id + "&userID=" + id(amy) + "&comment=first");
		feed(1);
		openComments(0, 1);
		commentList.getChildAt(0).findViewById(R.id.tv_username).performClick();   // tap the name: reply to amy
		TextView et = comments.findViewById(R.id.et_comment);
		assertEquals("回复amy", et.getHint().toString());

		comments.findViewById(R.id.iv_emoji).performClick();                       // the emoji keyboard
		// Advances 600 ms of main-looper time before the latest popup window is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// The popup's first child is the emoji grid, and item 0 inserts the emoji that the stored
		// comment later starts with.
		GridView emojis = (GridView) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
		emojis.performItemClick(null, 0, 0);
		et.append("好");
		comments.findViewById(R.id.btn_send).performClick();
		waitFor(() -> commentList.getCount() == 2);
		Store.Comment c = p.comments.get(1);
		assertEquals("\uD83D\uDE00好", c.comment);
		// The reply target is stored as name:id.
		assertEquals("amy:" + id(amy), c.replyUser);
		// The field is emptied after a successful send.
		assertEquals("", et.getText().toString());

		et.setText("\uD83D\uDE00好");                                              // the same again at once
		comments.findViewById(R.id.btn_send).performClick();
		// Sending the same text again right away is refused with this toast, and nothing is
		// stored.
		waitFor(() -> "留言太快了，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, p.comments.size());

		commentList.getChildAt(0).findViewById(R.id.tv_username).performLongClick(); // my comment, newest first
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> commentList.getCount() == 1);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// Only the original comment remains.
		assertEquals("first", p.comments.get(0).comment);
	}

	@Test
	public void deletingACommentIsOfferedToThePostOwnerAndTheAuthorOnly() throws Exception {
		Store.Post hers = post(amy, "她的");
		Store.Post mine = post(me, "我的");
		call("POST", "/api/UserPostComment/createComment?userPostID=" + hers.id + "&userID=" + id(amy) + "&comment=hers");
		call("POST", "/api/UserPostComment/createComment?userPostID=" + mine.id + "&userID=" + id(amy) + "&comment=onmine");
		feed(2);
		openComments(1, 1);                                                         // amy's post, amy's comment
		// Resetting first means a null latest dialog afterwards proves that the long press opened
		// none.
		ShadowAlertDialog.reset();
		commentList.getChildAt(0).findViewById(R.id.tv_username).performLongClick();
		// me is neither the post's owner nor the comment's author here, so no delete is offered.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		openComments(0, 1);                                                         // my post, amy's comment
		commentList.getChildAt(0).findViewById(R.id.tv_username).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> mine.comments.isEmpty());
		// The feed keeps showing the old count until it reloads.
		assertEquals("1", text(row(0), R.id.tv_comment_num));
		shadowOf(main).receiveResult(comments.getIntent(), Activity.RESULT_CANCELED, null);   // back in the feed: its page again
		waitFor(() -> text(row(0), R.id.tv_comment_num).equals("0"));
	}

	// ------------------------------------------------------------------ post detail
	@Test
	public void detailShowsPostFirstFiveCommentsMoreAndTakesCommentsAndReplies() throws Exception {
		Store.Post p = post(me, "详情");
		for (int i = 1; i <= 7; i++) call("POST", "/api/UserPostComment/createComment?userPostID=" + p.id + "&userID=" + id(amy) + "&comment=c" + i);
		Activity d = detail(p);
		ViewGroup comments = d.findViewById(R.id.linear_comment_list);
		assertTrue(texts(d).contains("详情"));
		// All seven comment views are added, but only the first five are shown, so index 5 starts
		// hidden.
		assertEquals(7, comments.getChildCount());
		assertEquals(View.GONE, comments.getChildAt(5).getVisibility());
		// Floors count down from the newest comment, which comes first.
		assertEquals("7楼", text(comments.getChildAt(0), R.id.tv_floor));
		d.findViewById(R.id.tv_show_more).performClick();
		assertEquals(View.VISIBLE, comments.getChildAt(6).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.iv_edit).getVisibility());   // the owner's menu

		comments.getChildAt(0).findViewById(R.id.tv_username).performClick();       // tap a commenter's name: reply
		TextView et = d.findViewById(R.id.et_comment);
		assertEquals("回复amy", et.getHint().toString());
		et.setText("谢谢");
		d.findViewById(R.id.btn_send).performClick();
		waitFor(() -> text(d, R.id.tv_comment_num).equals("8"));
		// The reply is the eighth comment, index 7 in the store.
		assertEquals("amy:" + id(amy), p.comments.get(7).replyUser);
		// The new reply is shown first, with @ and its target's name in front.
		assertTrue(text(comments.getChildAt(0), R.id.tv_comment).startsWith("@amy"));
		// The detail screen owns one request queue, whose four network threads must end before the
		// test finishes.
		closeAndWaitForItsQueues(detailScreen, 1);
	}

	// ------------------------------------------------------------------ bookmark
	@Test
	public void bookmarkTogglesInDetail() throws Exception {
		Store.Post p = post(amy, "收藏");
		Activity d = detail(p);
		assertNotEquals(View.VISIBLE, d.findViewById(R.id.iv_edit).getVisibility());  // not the owner: no menu
		d.findViewById(R.id.iv_bookmark).performClick();
		waitFor(() -> p.bookmarks.containsKey(me.optInt("id")));
		settle();
		// Adding a bookmark shows a toast; removing it shows none, which is checked after clearing
		// the toast record.
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		d.findViewById(R.id.iv_bookmark).performClick();
		waitFor(() -> p.bookmarks.isEmpty());
		settle();
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	// ------------------------------------------------------------------ who liked
	@Test
	public void likedListFromDetailFollowsAndUnfollows() throws Exception {
		JSONObject bob = signUp("bob@nightcat.test");
		Store.Post p = post(amy, "被赞");
		call("POST", "/api/UserPostLike/likePost?userPostID=" + p.id + "&userID=" + id(me));
		call("POST", "/api/UserPostLike/likePost?userPostID=" + p.id + "&userID=" + id(bob));
		Activity d = detail(p);
		d.findViewById(R.id.tv_like_num).performClick();
		UserList users = (UserList) next(d);
		assertEquals("赞过的人", text(users, R.id.tv_type));
		ListView lv = users.findViewById(R.id.liked_listview);
		waitFor(() -> lv.getCount() == 2);
		View bobRow = lv.getChildAt(0), meRow = lv.getChildAt(1);                    // newest like first
		assertEquals("bob", text(bobRow, R.id.tv_username));
		// The follow button is hidden on the row for one's own account.
		assertEquals(View.GONE, meRow.findViewById(R.id.iv_follow).getVisibility());
		Store.User u = server.store.users.get(me.getInt("id"));
		bobRow.findViewById(R.id.iv_follow).performClick();
		// Each tap toggles the follow: the first adds bob to me's following set, and the second
		// empties it.
		waitFor(() -> u.following.contains(bob.optInt("id")));
		bobRow.findViewById(R.id.iv_follow).performClick();
		waitFor(() -> u.following.isEmpty());
	}

	// ------------------------------------------------------------------ edit and delete one's post
	@Test
	public void deleteFromFeed() throws Exception {
		Store.Post gone = post(me, "要删");
		post(me, "留着");
		feed(2);
		more(row(1), 1);                                                            // 删除, confirmed (edit: CreatePostTest)
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// One post is left, plus the header and footer.
		waitFor(() -> list.getCount() == 1 + 2);
		assertFalse(server.store.posts.containsKey(gone.id));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editFromNearbyFeedOpensThePost() throws Exception {
		Store.Post p = post(me, "附近的");
		p.lat = 22.30;
		p.lng = 114.17;
		location(true);
		feed(1);
		main.findViewById(R.id.tv_nearby).performClick();
		location(true);
		waitFor(() -> list.getItemAtPosition(1) instanceof com.raldedex.nightcat.bean.BlackboardWithMetreBean);
		// Item 0 of the menu on one's own post is edit, which opens CreateBlackboardActivity with
		// the post filled in.
		more(row(0), 0);
		CreateBlackboardActivity c = (CreateBlackboardActivity) next(main);
		assertEquals("附近的", text(c, R.id.et_description));
	}

	@Test
	public void editAndDeleteFromDetailMenu() throws Exception {
		Store.Post p = post(me, "原来");
		Activity d = detail(p);
		d.findViewById(R.id.iv_edit).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The popup menu's listener is called directly with the edit item.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_edit));
		Intent edit = shadowOf(d).getNextStartedActivity();
		CreateBlackboardActivity c = launch(CreateBlackboardActivity.class, edit);
		((TextView) c.findViewById(R.id.et_description)).setText("改过");
		c.findViewById(R.id.tv_save).performClick();
		waitFor(c::isFinishing);
		// Handing RESULT_OK back makes the detail screen reload and show the new text.
		shadowOf(d).receiveResult(edit, Activity.RESULT_OK, null);
		waitFor(() -> text(d, R.id.tv_description).equals("改过"));

		d.findViewById(R.id.iv_edit).performClick();
		menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(d::isFinishing);
		assertTrue(server.store.posts.isEmpty());
		// The detail screen finishes with result code 1 after the delete.
		assertEquals(1, shadowOf(d).getResultCode());
	}

	// ------------------------------------------------------------------ share, save, report
	@Test
	public void shareSavesThePictureAndSharesThroughWeChat() throws Exception {
		post(amy, "分享");
		feed(1);
		AlertDialog d = more(row(0), 0);                                            // 分享 (not one's own post)
		// Someone else's post gets a 3-item menu. Picking share first saves the picture to a local
		// file, whose path travels in the intent.
		assertEquals(3, d.getListView().getCount());
		Intent i = shadowOf(main).getNextStartedActivity();
		File f = new File(i.getStringExtra("picture_local_path"));
		assertTrue(f.length() > 0);
		SharePageActivity share = launch(SharePageActivity.class, i);
		// Share targets are found by their view tag, and the share screen finishes after one is
		// picked.
		share.getWindow().getDecorView().findViewWithTag("0").performClick();      // WeChat chat
		assertTrue(share.isFinishing());
		// Launching the activity that the share screen started produces the success toast.
		launch(WXEntryActivity.class, shadowOf(share).getNextStartedActivity());
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savePictureCopiesItIntoTheDownloadFolder() throws Exception {
		post(amy, "保存");
		feed(1);
		more(row(0), 1);                                                            // 保存图片
		assertEquals("图片已保存", ShadowToast.getTextOfLatestToast());
		File[] saved = new File(android.os.Environment.getExternalStorageDirectory(), "NightCat/download").listFiles();
		assertEquals(1, saved.length);
		// The copy is named IMG_ followed by digits and must not be empty.
		assertTrue(saved[0].getName().matches("IMG_\\d+\\.jpg") && saved[0].length() > 0);
	}

	@Test
	public void reportShowsItsToast() throws Exception {
		post(me, "举报");
		feed(1);
		more(row(0), 4);                                                            // 举报 (own post: the 5-item menu)
		assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
	}
}
