/*
 * Robolectric tests of the app's social screens, run against the test server and helpers inherited
 * from AppTestBase. The static helpers create chat accounts through /chat/register, switch tabs,
 * search view trees by text and turn the next started activity into a short string. The instance
 * helpers put posts and topics straight into server.store, which skips the API. Each test seeds
 * data on the server or through its API, opens a screen, waits for the UI to show the expected
 * text, then clicks rows and checks the intents this produces.
 */
package com.raldedex.nightcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.raldedex.nightcat.activities.MainActivity;
import com.raldedex.nightcat.activities.UserLikeRankActivity;
import com.raldedex.nightcat.bean.NearbyUserBean;
import com.raldedex.nightcat.bean.NotificationBean;
import com.raldedex.nightcat.pullToRefresh.PullListView;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;

import nightcat.server.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/** Chat, notifications, and the like ranking, nearby users and the location upload. */
public class SocialTest extends AppTestBase {

	/**
	 * Reads the "id" field of a user object from loginAs or signUp, as a string; getString throws
	 * if the field is missing.
	 */
	static String id(JSONObject u) throws Exception {
		return u.getString("id");
	}

	/** The user's chat account, made as the login screens make it; returns its name. */
	static String chat(JSONObject u) throws Exception {
		// The chat name is the fixed prefix plus the numeric user id, so id 5 gives
		// superblackboard5. The expected ChatActivity extras below are built the same way, so a
		// change here must be matched there. The password is the user's encryptedSecretKey.
		String im = "superblackboard" + id(u);
		call("POST", "/chat/register?username=" + im + "&password=" + u.getString("encryptedSecretKey"));
		return im;
	}

	/**
	 * Stores the post with the store clock's time, so likes that the tests date relative to that
	 * clock line up with it. An existing post with the same id is replaced. The post is returned
	 * so callers can fill its likes map.
	 */
	Store.Post post(int id, JSONObject owner) throws Exception {
		Store.Post p = new Store.Post();
		p.id = id;
		p.userID = Integer.parseInt(id(owner));
		p.privacy = "public";
		p.description = "";
		p.picture = "p.jpg";
		p.created = server.store.clock.millis();
		server.store.posts.put(id, p);
		return p;
	}

	/**
	 * Stores a public forum topic of type 1, titled "t" plus its id; an existing topic with the
	 * same id is replaced.
	 */
	void topic(int id, JSONObject owner) throws Exception {
		Store.Topic t = new Store.Topic();
		t.id = id;
		t.userID = Integer.parseInt(id(owner));
		t.title = "t" + id;
		t.description = "";
		t.privacy = "public";
		t.type = 1;
		server.store.topics.put(id, t);
	}

	static void tab(Activity main, int i) {
		// a tab press (Robolectric's TabHost keeps its tab views apart from the TabWidget)
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(i);
		// Lets the work queued by the tab change run before the test reads any views.
		settle();
	}

	/**
	 * Depth-first search that returns the first TextView whose text matches exactly, Button
	 * subclasses included; it returns null when nothing matches.
	 */
	static View withText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Consumes the next started intent, so two calls in a row describe two successive starts. The
	 * package part of the class name is dropped and each extra is added as " key=value", giving
	 * for example "ChatActivity userId=superblackboard5 username=bob". It throws
	 * NullPointerException if no activity was started or the intent has no extras.
	 */
	static String opened(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		StringBuilder sb = new StringBuilder(i.getComponent().getClassName().replaceAll(".*\\.", ""));
		for (String k : i.getExtras().keySet()) sb.append(' ').append(k).append('=').append(i.getExtras().get(k));
		return sb.toString();
	}

	/**
	 * The permissions are granted before the manager is fetched. The network provider is enabled
	 * because at() builds network-provider fixes.
	 */
	static LocationManager locationManager() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return lm;
	}

	static Location at(double latitude, double longitude) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		// The fix is stamped with the current wall-clock time, so it counts as fresh.
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** A waiting message shows on the badge and in the chat list; the chat goes both ways. */
	@Test
	public void chatReachesTheOtherUserBothWays() throws Exception {
		JSONObject amy = loginAs("amy@x.cn"), bob = signUp("bob@x.cn");
		String imAmy = chat(amy), imBob = chat(bob);
		// Gives the app amy's chat name. Without it the app has no chat account to poll.
		SharedPreferencesUtil.setImID(imAmy);
		// One waiting chat message plus one follow notification together make the badge count of
		// 2.
		call("POST", "/chat/send?from=" + imBob + "&to=" + imAmy + "&text=hello");
		call("POST", "/api/UserFollow/followUser?userID=" + id(bob) + "&followUserID=" + id(amy));
		MainActivity main = launch(MainActivity.class, null);
		// one unread chat and one notification
		waitFor(() -> MainActivity.tv_notification_count.getVisibility() == View.VISIBLE
				&& "2".contentEquals(MainActivity.tv_notification_count.getText()));

		tab(main, 3);
		ListView chats = main.findViewById(R.id.chat_listview);
		// The row shows the sender, the last text and an unread count of 1.
		waitFor(() -> chats.getChildCount() == 1 && texts(main).contains("bob\nhello\n1\n"));
		chats.performItemClick(row(chats, 0), 0, 0);
		Activity chat = next(main);
		assertEquals(imBob, chat.getIntent().getStringExtra("userId"));
		waitFor(() -> texts(chat).contains("bob\nhello\n"));

		((EditText) chat.findViewById(R.id.et_message)).setText("hi back");
		withText(chat.getWindow().getDecorView(), ResourceUtil.get_str(R.string.chat_send)).performClick();
		waitFor(() -> texts(chat).contains("hello\nhi back\n"));
		// Confirms on the server side that the reply was stored from amy's chat name to bob's.
		assertTrue(call("GET", "/chat/messages?username=" + imBob).contains("\"from\":\"" + imAmy + "\",\"to\":\"" + imBob + "\",\"text\":\"hi back\""));

		// A message that arrives while the chat is open must appear after amy's reply.
		call("POST", "/chat/send?from=" + imBob + "&to=" + imAmy + "&text=see+you");
		waitFor(() -> texts(chat).contains("hi back\nsee you\n"));
	}

	/** The chat icon on a feed item refuses a guest (no chat account) and opens the chat for a member. */
	@Test
	public void feedChatIconRefusesAGuest() throws Exception {
		JSONObject amy = loginAs("amy@x.cn"), bob = signUp("bob@x.cn");
		post(1, bob);
		MainActivity main = launch(MainActivity.class, null);
		ListView feed = main.findViewById(R.id.blackboard_listview);
		waitFor(() -> feed.getCount() == 3 && row(feed, 1) != null);
		View icon = row(feed, 1).findViewById(R.id.iv_chat);
		icon.performClick();
		// amy has no chat name yet, so the icon shows this dialog and starts no activity.
		assertEquals("请先绑定帐号再使用聊天功能", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(main).getNextStartedActivity());

		// Once a chat name is set, the same icon opens the chat with bob's chat name and user
		// name.
		SharedPreferencesUtil.setImID(chat(amy));
		icon.performClick();
		assertEquals("ChatActivity userId=superblackboard" + id(bob) + " username=bob", opened(main));
	}

	/** Likes, comments, bookmarks, follows, tags and forum replies made by another user; each opens its place; clear all. */
	@Test
	public void notificationsOpenTheirPlaceAndClear() throws Exception {
		JSONObject amy = loginAs("amy@x.cn"), bob = signUp("bob@x.cn");
		post(1, amy);
		post(2, bob);
		topic(1, amy);
		topic(2, bob);
		// Tagging amy with replyUser=name:id in comments on bob's own post and topic produces the
		// commentTag and forumCommentTag notifications. Untagged comments on amy's items produce
		// comment and forum.
		String tagAmy = "&replyUser=amy:" + id(amy);
		// Each of the seven calls is made as bob by appending userID. The follow query already
		// starts with "?", so the appended "&userID" stays valid.
		for (String q : new String[]{"UserPostLike/likePost?userPostID=1", "UserPostBookmark/createBookmark?userPostID=1",
				"UserPostComment/createComment?comment=nice&userPostID=1", "UserPostComment/createComment?comment=hey&userPostID=2" + tagAmy,
				"ForumComment/createForumComment?comment=re&forumTopicID=1", "ForumComment/createForumComment?comment=hey&forumTopicID=2" + tagAmy,
				"UserFollow/followUser?followUserID=" + id(amy)})
			call("POST", "/api/" + q + "&userID=" + id(bob));
		MainActivity main = launch(MainActivity.class, null);
		waitFor(() -> "7".contentEquals(MainActivity.tv_notification_count.getText()));

		tab(main, 3);
		TextView tv_notification = main.findViewById(R.id.tv_notification);
		// The notification entry's label ends with the count in brackets.
		waitFor(() -> tv_notification.getText().toString().endsWith("(7)"));
		tv_notification.performClick();
		ListView list = main.findViewById(R.id.notification_listview);
		waitFor(() -> list.getCount() == 7);
		assertTrue(texts(main).contains("bob" + ResourceUtil.get_str(R.string.notification_message_follow)));

		Map<String, String> want = new HashMap<>();
		for (String t : new String[]{"like", "comment", "bookmark"}) want.put(t, "BlackboardCommentActivity userPostID=1");
		want.put("commentTag", "BlackboardCommentActivity userPostID=2");
		want.put("follow", "UserInfo userID=" + id(bob));
		want.put("forum", "ForumDetails forumTopicID=1");
		want.put("forumCommentTag", "ForumDetails forumTopicID=2");
		// Results are keyed by notification type, so the seven distinct types give seven entries;
		// a repeated type would overwrite an earlier one.
		Map<String, String> got = new HashMap<>();
		for (int i = 0; i < 7; i++) {
			// Clicks position i with no row view. The start it causes is then consumed by
			// opened().
			list.performItemClick(null, i, 0);
			got.put(((NotificationBean) list.getItemAtPosition(i)).getType(), opened(main));
		}
		assertEquals(want, got);

		main.findViewById(R.id.iv_clear).performClick();
		// Clearing asks for confirmation first; the positive button empties both the list and the
		// server's notes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getCount() == 0 && server.store.notes.isEmpty());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tv_message_hint).getVisibility());
	}

	/** Likes received today, this week, this month; one's own rank on top; rows open the user and the chat. */
	@Test
	public void likeRankingByDayWeekMonth() throws Exception {
		JSONObject amy = loginAs("amy@x.cn"), bob = signUp("bob@x.cn"), cat = signUp("cat@x.cn");
		SharedPreferencesUtil.setImID(chat(amy));
		int a = Integer.parseInt(id(amy)), b = Integer.parseInt(id(bob));
		// One day is 24 × 3600 × 1000 = 86,400,000 ms.
		long now = server.store.clock.millis(), day = 86_400_000L;
		Map<Integer, Long> bob1 = post(1, bob).likes, cat2 = post(2, cat).likes, cat3 = post(3, cat).likes;
		// Likes are keyed by liker id with the time of the like. Today: bob 2 (post 1), cat 0.
		// Last 7 days: cat 2 + 1 = 3, bob 2. Last month: cat 4, adding the 20-day-old like, and
		// bob 2. amy gets no likes at all.
		bob1.put(a, now);
		bob1.put(Integer.parseInt(id(cat)), now);
		cat2.put(a, now - 3 * day);
		cat2.put(b, now - 3 * day);
		cat3.put(a, now - 3 * day);
		cat3.put(b, now - 20 * day);

		// Built through a controller, not launch, so the screen can be closed and its queues
		// drained at the end.
		ActivityController<UserLikeRankActivity> screen = Robolectric.buildActivity(UserLikeRankActivity.class).setup();
		UserLikeRankActivity rank = screen.get();
		ListView list = rank.findViewById(R.id.listview_rank);
		// amy (no likes) ranks 2nd today behind bob
		waitFor(() -> texts(rank).contains("\n2\namy\n0\nbob\n2\n"));
		rank.findViewById(R.id.tv_week).performClick();
		waitFor(() -> texts(rank).contains("\n3\namy\n0\ncat\n3\nbob\n2\n"));
		rank.findViewById(R.id.tv_month).performClick();
		waitFor(() -> texts(rank).contains("\n3\namy\n0\ncat\n4\nbob\n2\n"));

		// In the month order row 1 is cat and row 2 is bob, as the expected starts show.
		row(list, 1).findViewById(R.id.iv_userPhoto).performClick();
		assertEquals("UserInfo userID=" + id(cat), opened(rank));
		row(list, 2).findViewById(R.id.iv_chat).performClick();
		assertEquals("ChatActivity userId=superblackboard" + id(bob) + " username=bob", opened(rank));

		// A ranking reply with an empty list and rank 0 for amy.
		page("{\"ranking_list\":[],\"myRank\":0,\"myRanking\":{\"id\":\"" + id(amy) + "\",\"username\":\"amy\",\"userLiked\":\"0\"}}");
		rank.findViewById(R.id.tv_day).performClick();                             // a day with no rank for me
		waitFor(() -> texts(rank).contains("\n0\namy\n0\n"));
		closeAndWaitForItsQueues(screen, 1);
	}

	/** amy on the device, and eleven users at 1.11 km, 2.22 km, ... north of (22, 114); returns their ids by distance. */
	String[] nearbyUsers() throws Exception {
		loginAs("amy@x.cn");
		String[] ids = new String[12];
		// Users are created from farthest to nearest, so their ids fall as the distance grows. A
		// list that matches ids[1..10] in order must therefore be sorted by distance, not by id.
		// ids[0] stays null.
		for (int i = 11; i >= 1; i--) {
			ids[i] = id(signUp("u" + i + "@x.cn"));
			// 0.01° of latitude is about 1.11 km, so user i is about i × 1.11 km north of (22,
			// 114).
			call("POST", "/api/User/updateUserLocation?userID=" + ids[i] + "&latitude=" + (22 + i * 0.01) + "&longitude=114");
		}
		return ids;
	}

	/** The users near the device, nearest first, ten a page; a row opens that user. */
	@Test
	public void nearbyUsersByDistance() throws Exception {
		String[] ids = nearbyUsers();
		LocationManager lm = locationManager();
		MainActivity main = launch(MainActivity.class, null);
		tab(main, 4);
		main.findViewById(R.id.tv_nearby).performClick();
		// Two listeners: one that MainActivity registers itself, as the last test shows, and one
		// from the nearby screen.
		waitFor(() -> shadowOf(lm).getLocationUpdateListeners().size() == 2);
		shadowOf(lm).simulateLocation(at(22, 114));
		ListView list = main.findViewById(R.id.nearby_listview);
		// the list's header is at 0
		waitFor(() -> list.getCount() == 12);
		for (int i = 1; i <= 10; i++) assertEquals(ids[i], ((NearbyUserBean) list.getItemAtPosition(i)).getId());
		// The nearest user, u1, is shown with its distance of 1.11km.
		assertTrue(texts(main).contains("u1\n") && texts(main).contains("1.11km\n"));

		list.performItemClick(row(list, 1), 1, 0);
		assertEquals("UserInfo userID=" + ids[1], opened(main));
		// what scrolling to the bottom of the list does, first with no server to answer
		TextView more = footer(list);
		// With the server stopped the next-page load fails; the footer shows its loading text and
		// then goes back to its idle label.
		server.stop();
		((PullListView) list).doMore();
		assertEquals("刷新中...", more.getText().toString());
		waitFor(() -> more.getText().toString().equals("下拉刷新"));                 // the footer is done
		startServer();
		// The users are seeded again on the restarted server. The ids array from the first seeding
		// is still used, so the assertion below relies on the reseeding giving the same ids.
		nearbyUsers();
		((PullListView) list).doMore();
		waitFor(() -> list.getCount() == 13);
		// The second page brings the eleventh user, the farthest, at 12.21 km.
		assertEquals(ids[11], ((NearbyUserBean) list.getItemAtPosition(11)).getId());
	}

	/** MainActivity reports the device's location to the backend (the nearby users are found from it). */
	@Test
	public void mainReportsTheDeviceLocation() throws Exception {
		JSONObject amy = loginAs("amy@x.cn");
		LocationManager lm = locationManager();
		launch(MainActivity.class, null);
		// After launch only MainActivity's own listener is registered.
		waitFor(() -> shadowOf(lm).getLocationUpdateListeners().size() == 1);
		shadowOf(lm).simulateLocation(at(22.3, 114.2));
		Store.User u = server.store.users.get(Integer.parseInt(id(amy)));
		// lat is checked for null first, because comparing a null Double with == 22.3 would throw
		// while it unboxes.
		waitFor(() -> u.lat != null && u.lat == 22.3 && u.lng == 114.2);
	}
}
