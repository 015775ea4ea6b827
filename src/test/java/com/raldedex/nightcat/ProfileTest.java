/*
 * Tests the profile screens against an in-process backend under Robolectric: each test seeds
 * `server.store` directly, launches a screen, and polls with `waitFor` until the app's replies
 * show before asserting on views and on the store. `userInfo` opens another user's profile by an
 * ID extra, and `list` and `rows` follow its fans, visitors and following entries into `UserList`.
 * `post` seeds a public post stamped with the store's own clock. The tests cover another's profile
 * with follow and unfollow, one's own Personal tab and the screens its entries open, and the
 * hidden follow and chat controls.
 */
package com.raldedex.nightcat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.raldedex.nightcat.activities.BlackboardDetailActivity;
import com.raldedex.nightcat.activities.EventVoteListActivity;
import com.raldedex.nightcat.activities.MainActivity;
import com.raldedex.nightcat.activities.PersonalPhoto;
import com.raldedex.nightcat.activities.ReadTagGroupActivity;
import com.raldedex.nightcat.activities.SettingActivity;
import com.raldedex.nightcat.activities.UserInfo;
import com.raldedex.nightcat.activities.UserLikeRankActivity;
import com.raldedex.nightcat.activities.UserList;
import com.raldedex.nightcat.fragment.NearbyUserFragment;
import com.raldedex.nightcat.util.SharedPreferencesUtil;

import me.gujun.android.taggroup.TagGroup;
import nightcat.server.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A user's profile (UserInfo) and one's own Personal tab, both PersonalFragment. */
public class ProfileTest extends AppTestBase {

	/** A public post of the user's, made now. */
	void post(int id, int userID) {
		// The post goes into the store's `posts` map under `id`, so reusing an id replaces the
		// earlier post. Using the store clock for `created` makes it new by the backend's time,
		// not the JVM's.
		Store.Post p = new Store.Post();
		p.id = id;
		p.userID = userID;
		p.privacy = "public";
		p.picture = "p.jpg";
		p.description = "夜宵";
		p.created = server.store.clock.millis();
		server.store.posts.put(id, p);
	}

	/**
	 * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
	 * is absent from `root`.
	 */
	static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

	static int count(View root, int id) {
		// The post grid's adapter is a `WrapperListAdapter`, so the count is taken from the
		// wrapped adapter to count posts only, not any rows the wrapper adds.
		return ((WrapperListAdapter) ((AdapterView<?>) root.findViewById(id)).getAdapter()).getWrappedAdapter().getCount();
	}

	static Activity userInfo(int userID) {
		// The ID travels as a String extra, so 7 is sent as "7".
		return launch(UserInfo.class, new Intent().putExtra("userID", "" + userID));
	}

	/** Opens a list from the profile and returns the usernames it shows once the reply is in. */
	static Activity list(Activity from, int id) {
		// `settle` runs after the class check, so the list's request has been handled before it is
		// returned.
		from.findViewById(id).performClick();
		Activity l = next(from);
		assertEquals(UserList.class, l.getClass());
		settle();
		return l;
	}

	/**
	 * Unlike `count`, this reads the list adapter's count directly, without unwrapping it.
	 */
	static int rows(Activity list) { return ((AdapterView<?>) list.findViewById(R.id.liked_listview)).getAdapter().getCount(); }

	@Test
	public void userInfoShowsTheUserFollowsAndOpensListsPhotoAndTags() throws Exception {
		// `loginAs` comes after `signUp`, so the app ends up signed in as `me`, not as `other`.
		int other = signUp("nightowl@mail.example").getInt("id"), me = loginAs("alicecat@mail.example").getInt("id");
		Store.User o = server.store.users.get(other);
		// School and tag are set on the stored user before launch, so the first profile fetch
		// already returns them.
		o.school = "夜校";
		o.tag = "猫,夜";
		post(1, other);
		Activity info = userInfo(other);
		View root = info.getWindow().getDecorView();
		waitFor(() -> text(root, R.id.tv_username).equals("nightowl") && count(root, R.id.gv_userPost) == 1);
		assertEquals("夜校", text(root, R.id.tv_school));
		// The stored tag "猫,夜" is shown with its comma replaced by two spaces.
		assertEquals("猫  夜", text(root, R.id.tv_tag));
		// Opening the profile alone puts `me` into the other user's `visitors`.
		assertTrue("the visit is recorded", o.visitors.containsKey(me));

		// The first tap follows, so the fans count goes from 0 to 1 and `me` appears in the fans
		// list.
		root.findViewById(R.id.iv_follow).performClick();
		waitFor(() -> text(root, R.id.tv_fans_count).equals("1"));
		assertTrue(server.store.users.get(me).following.contains(other));
		info.findViewById(R.id.ll_fans).performClick();
		// The fans screen is built through an ActivityController rather than `list`, so it can be
		// closed and its request queues drained afterwards.
		ActivityController<UserList> fansScreen = Robolectric.buildActivity(UserList.class, shadowOf(info).getNextStartedActivity()).setup();
		Activity fans = fansScreen.get();
		waitFor(() -> rows(fans) == 1);
		assertTrue(texts(fans).contains("alicecat"));
		closeAndWaitForItsQueues(fansScreen, 1);                                        // its list adapter's queue stays
		// The visit recorded above is the one row this list shows.
		Activity visitors = list(info, R.id.ll_visitor);
		waitFor(() -> rows(visitors) == 1);
		Activity following = list(info, R.id.ll_following);
		// `other` follows nobody, so the following list shows its empty hint instead of rows.
		waitFor(() -> following.findViewById(R.id.tv_message_hint).getVisibility() == View.VISIBLE);
		// The same button now unfollows, taking the fans count from 1 back to 0.
		root.findViewById(R.id.iv_follow).performClick();
		waitFor(() -> text(root, R.id.tv_fans_count).equals("0"));
		assertFalse(server.store.users.get(me).following.contains(other));

		root.findViewById(R.id.iv_userPhoto).performClick();
		Activity photo = next(info);
		assertEquals(PersonalPhoto.class, photo.getClass());
		// A single touch-down anywhere on the full-size photo is enough to close it.
		photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(photo.isFinishing());
		root.findViewById(R.id.tv_tag).performClick();
		Activity tags = next(info);
		assertEquals(ReadTagGroupActivity.class, tags.getClass());
		// The tags screen gets the stored tag split at its comma, in order.
		assertArrayEquals(new String[]{"猫", "夜"}, ((TagGroup) tags.findViewById(R.id.tag_group)).getTags());
	}

	@Test
	public void personalTabShowsOwnPostsAndOpensEachEntry() throws Exception {
		int me = loginAs("owner@mail.example").getInt("id");
		post(1, me);
		// A null intent launches the main screen as the app itself would.
		MainActivity main = launch(MainActivity.class, null);
		// the tab bar (Robolectric keeps no tab views): a tap on the Personal tab selects it
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Personal");
		settle();
		// The tab tag "Personal" is also the tag of the fragment it shows, so the fragment's view
		// can be looked up by it.
		View root = main.getSupportFragmentManager().findFragmentByTag("Personal").getView();
		waitFor(() -> text(root, R.id.tv_username).equals("owner") && count(root, R.id.gv_userPost) == 1);
		// On one's own profile, the follow and chat controls are hidden.
		assertEquals(View.GONE, root.findViewById(R.id.iv_follow).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.tv_chat).getVisibility());

		AdapterView<?> grid = root.findViewById(R.id.gv_userPost);
		grid.performItemClick(grid, 0, 0);
		// A peek does not consume the intent, so `next` can still start the detail screen, and the
		// same intent is handed back below as the request the result answers.
		Intent detail = shadowOf(main).peekNextStartedActivity();
		Activity d = next(main);
		assertEquals(BlackboardDetailActivity.class, d.getClass());
		waitFor(() -> texts(d).contains("夜宵"));
		// the post was deleted there: the grid is refetched
		server.store.posts.clear();
		// Result code 1 makes the tab fetch its posts again. With the store emptied, the grid
		// drops from 1 post to 0.
		shadowOf(main).receiveResult(detail, 1, new Intent());
		waitFor(() -> count(root, R.id.gv_userPost) == 0);

		root.findViewById(R.id.tv_setting).performClick();
		assertEquals(SettingActivity.class, next(main).getClass());
		root.findViewById(R.id.tv_like_rank).performClick();
		assertEquals(UserLikeRankActivity.class, next(main).getClass());
		root.findViewById(R.id.tv_event).performClick();
		assertEquals(EventVoteListActivity.class, waitNext(main).getClass());
		// This post belongs to another user and is bookmarked by `me` (the value is 0). Own posts
		// were cleared above, so the single post in the bookmark grid can only be this one.
		post(2, signUp("nightowl@mail.example").getInt("id"));
		server.store.posts.get(2).bookmarks.put(me, 0L);
		root.findViewById(R.id.tv_bookmark).performClick();
		waitFor(() -> count(root, R.id.gv_userPost) == 1);
		root.findViewById(R.id.tv_nearby).performClick();
		settle();
		// Nearby users appear in a child fragment inside the Personal fragment, not as a new
		// screen.
		assertEquals(View.VISIBLE, root.findViewById(R.id.fl_nearby).getVisibility());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("Personal").getChildFragmentManager()
				.findFragmentById(R.id.fl_nearby) instanceof NearbyUserFragment);
	}

	/** A guest can't follow and is asked to bind before chatting; a user without an IM account can't be followed. */
	@Test
	public void guestsCannotFollowNorChat() throws Exception {
		int other = signUp("nightowl@mail.example").getInt("id");
		// The guest is made through the raw create-user call with only a device type and ID, not
		// through `signUp`, so it has no IM account.
		int guest = new JSONObject(call("POST", "/api/User/createUser?deviceType=android&deviceID=d2")).getInt("id");
		loginAs("alicecat@mail.example");
		// The viewer is a normal signed-in user here; the follow button is hidden because of the
		// profile owner.
		View root = userInfo(guest).getWindow().getDecorView();
		waitFor(() -> text(root, R.id.tv_username).length() > 0);
		assertEquals("no follow for a user without imID", View.GONE, root.findViewById(R.id.iv_follow).getVisibility());

		// Clearing the login method and IM ID makes the app itself a guest for the second profile.
		SharedPreferencesUtil.setLoginMethod(null);
		SharedPreferencesUtil.setImID(null);
		View root2 = userInfo(other).getWindow().getDecorView();
		waitFor(() -> text(root2, R.id.tv_username).equals("nightowl"));
		assertEquals(View.GONE, root2.findViewById(R.id.iv_follow).getVisibility());
		root2.findViewById(R.id.tv_chat).performClick();
		// For a guest, a chat tap shows a dialog asking to bind an account first, instead of
		// opening a chat.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("请先绑定帐号"));
	}
}
