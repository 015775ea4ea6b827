/*
 * Tests searching from the main screen's search entry and browsing posts by tag, with posts seeded
 * straight into the backend store. `post` gives each post a single text tag as the JSON array the
 * tag views read. `searchUsersAndTags` checks user and tag results, their order and count line,
 * and the intents their rows start. `tagBubbleOpensPostsWithThatTagByPages` checks paging in the
 * tag's post grid.
 */
package com.raldedex.nightcat;

import static com.raldedex.nightcat.CreatePostTest.clickItem;
import static com.raldedex.nightcat.CreatePostTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.raldedex.nightcat.activities.BlackboardCommentActivity;
import com.raldedex.nightcat.activities.MainActivity;
import com.raldedex.nightcat.activities.SearchPageActivity;
import com.raldedex.nightcat.activities.SearchTag;
import com.raldedex.nightcat.activities.UserInfo;
import com.raldedex.nightcat.pullToRefresh.LoadMoreGridView;
import com.raldedex.nightcat.widget.TagView;

import nightcat.server.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** SearchPageActivity (users, tags) and SearchTag (posts by tag, by pages). */
public class SearchTest extends AppTestBase {

	/** A public post by `userID` with a text tag, made by the backend. */
	void post(int id, String userID, String tag) {
		Store.Post p = new Store.Post();
		p.id = id;
		// IDs come in as the strings that `getString("id")` returns, so they are parsed back to
		// int here.
		p.userID = Integer.parseInt(userID);
		p.created = server.store.clock.millis();
		p.privacy = "public";
		// The picture name carries the id, so post 3 gets "p3_0.jpg".
		p.picture = "p" + id + "_0.jpg";
		p.description = "post " + id;
		// Gson's lenient parsing accepts the unquoted keys and single quotes. The tag text is
		// spliced into a single-quoted value, and x and y place the bubble at a fifth of the
		// picture's width and height.
		p.tag = new Gson().fromJson("[{tagIndex:0,x:0.2,y:0.2,tagDescription:'" + tag + "',direction:'left',color:'red',type:'text'}]", JsonArray.class);
		server.store.posts.put(id, p);
	}

	@Test
	public void searchUsersAndTags() throws Exception {
		String me = loginAs("me@x.cn").getString("id");
		String alice = signUp("alice@x.cn").getString("id");
		post(1, me, "moonlight");
		post(2, alice, "moonlight");
		post(3, alice, "moon cake");
		MainActivity m = launch(MainActivity.class, null);
		m.findViewById(R.id.iv_blackboard_search).performClick();
		ActivityController<SearchPageActivity> screen = Robolectric.buildActivity(SearchPageActivity.class, shadowOf(m).getNextStartedActivity()).setup();
		SearchPageActivity s = screen.get();
		EditText et = s.findViewById(R.id.et_search);
		ListView users = s.findViewById(R.id.search_user_listview), tags = s.findViewById(R.id.search_tag_listview);

		// The lowercase username "alice" is found from "ALI", so the match ignores case.
		et.setText("ALI");
		waitFor(() -> users.getAdapter().getCount() == 1);
		assertTrue(texts(s).contains("alice"));
		clickItem(users, 0);
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(UserInfo.class.getName(), i.getComponent().getClassName());
		// The row passes the user's ID as a String extra, the same form `userInfo` uses in
		// ProfileTest.
		assertEquals(alice, i.getStringExtra("userID"));

		// This switches the screen to tag search; the same text field then queries tags.
		s.findViewById(R.id.tv_tag).performClick();
		et.setText("moon");
		// Two distinct tags contain "moon": "moonlight" on two posts and "moon cake" on one, so
		// two rows result.
		waitFor(() -> tags.getAdapter().getCount() == 2);
		String t = texts(s);
		// Plain alphabetical order would put "moon cake" first, since a space sorts before 'l', so
		// "moonlight" being listed first means it is not sorted by name.
		assertTrue(t, t.indexOf("moonlight") < t.indexOf("moon cake"));
		// The count line is two string resources with the number between them, here 2.
		assertTrue(t, t.contains(s.getString(R.string.distinct_tag_count_1) + "2" + s.getString(R.string.distinct_tag_count_2)));
		clickItem(tags, 0);
		i = shadowOf(s).getNextStartedActivity();
		assertEquals(SearchTag.class.getName(), i.getComponent().getClassName());
		assertEquals("moonlight", i.getStringExtra("tagDescription"));
		// The type comes from the tag's JSON `type` field.
		assertEquals("text", i.getStringExtra("type"));

		// an empty search sends nothing and shows nothing
		et.setText("  ");
		settle();
		// A whitespace-only query clears the earlier results instead of searching.
		assertEquals(0, tags.getAdapter().getCount());
		assertFalse(texts(s).contains("moon"));
		closeAndWaitForItsQueues(screen, 2);                                       // its own and its tag list's
	}

	@Test
	public void tagBubbleOpensPostsWithThatTagByPages() throws Exception {
		String me = loginAs("me@x.cn").getString("id");
		// One "sun" post (id 0) and twelve "moon" posts (ids 1 to 12) make more moon posts than
		// fit on one page of 10.
		post(0, me, "sun");
		for (int id = 1; id <= 12; id++) post(id, me, "moon");
		MainActivity m = launch(MainActivity.class, null);
		waitFor(() -> find(m, TagView.class).size() > 0);
		// The assertion that follows shows this first bubble is a "moon" tag.
		find(m, TagView.class).get(0).performClick();
		SearchTag st = (SearchTag) next(m);
		assertTrue(texts(st).contains("moon"));
		LoadMoreGridView grid = st.findViewById(R.id.gv_userPost);
		// a page of 10, then the next page as the end of the grid shows
		waitFor(() -> countPosts(grid) >= 10);
		// Selecting position 9 brings the tenth and last loaded post into view, which loads the
		// next page: 10 + 2 = 12.
		grid.setSelection(9);
		waitFor(() -> countPosts(grid) == 12);
		clickItem(grid, 0);
		Intent i = shadowOf(st).getNextStartedActivity();
		assertEquals(BlackboardCommentActivity.class.getName(), i.getComponent().getClassName());
		// The first cell is post 12, the highest id.
		assertEquals("12", i.getStringExtra("userPostID"));
	}

	static int countPosts(LoadMoreGridView grid) {
		// Unwraps the grid's adapter so only posts are counted, not any row the wrapper adds.
		return ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter().getCount();
	}
}
