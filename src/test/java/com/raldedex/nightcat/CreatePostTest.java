/*
 * Robolectric tests of composing and editing a post in CreateBlackboardActivity against the fake
 * server. The composer starts helper screens for tags, places, mentions and privacy. The test
 * follows each one with next(), fills it in, and hands back its result with pass(), in place of
 * the system's result delivery. After publish or save, the test reads the server's Store to check
 * the stored post, tags, images and notes, and then how the feed draws the post. find() walks the
 * window's view tree to locate views by class where no single id picks them out.
 */
package com.raldedex.nightcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.raldedex.nightcat.activities.BlackboardPrivacyActivity;
import com.raldedex.nightcat.activities.CreateBlackboardActivity;
import com.raldedex.nightcat.activities.MainActivity;
import com.raldedex.nightcat.activities.SearchTag;
import com.raldedex.nightcat.activities.TagPlace;
import com.raldedex.nightcat.activities.TagUser;
import com.raldedex.nightcat.activities.UserInfo;
import com.raldedex.nightcat.util.StringUtil;
import com.raldedex.nightcat.widget.TagView;

import nightcat.server.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Creating and editing a post: CreateBlackboardActivity and the helper screens it starts. */
public class CreatePostTest extends AppTestBase {

	/** Views of a class under v, in drawing order. */
	@SuppressWarnings("unchecked")
	static <T extends View> List<T> find(View v, Class<T> c, List<T> out) {
		// The walk is depth-first and pre-order: a parent is added before its children, and
		// children follow in index order. For a root holding A (which holds B) and then C, the
		// list is root, A, B, C.
		if (c.isInstance(v)) out.add((T) v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), c, out);
		return out;
	}

	static <T extends View> List<T> find(Activity a, Class<T> c) { return find(a.getWindow().getDecorView(), c, new ArrayList<>()); }

	/** Hands the helper screen's result back to the screen that started it. */
	static void pass(Activity from, Activity helper) {
		// The helper must already have finished. Its result code and intent are delivered to
		// from's onActivityResult, with the helper's own starting intent as the request.
		assertTrue(helper.isFinishing());
		shadowOf(from).receiveResult(helper.getIntent(), shadowOf(helper).getResultCode(), shadowOf(helper).getResultIntent());
	}

	static void clickItem(AdapterView<?> list, int position) {
		ListAdapter a = (ListAdapter) list.getAdapter();
		// The row view comes from the adapter, and performItemClick runs the list's item listener
		// as a tap would.
		list.performItemClick(a.getView(position, null, list), position, a.getItemId(position));
	}

	/** Touches the picture and picks a tag kind (0 text, 1 place, 2 people) from the dialog; returns the tag screen. */
	static Activity addTag(CreateBlackboardActivity c, int kind) {
		View rl = c.findViewById(R.id.rl_tag);
		// Only an ACTION_UP is sent, at x 100 and y 50 + 60 × kind (kind 0 at 50, 1 at 110, 2 at
		// 170), so the three tags go to different points. The dialog that opens lists tag kinds in
		// the same order as kind.
		rl.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 50 + kind * 60, 0));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(kind);
		return next(c);
	}

	static void type(Activity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }

	static String tagsOf(Store.Post p) {
		List<String> l = new ArrayList<>();
		for (JsonElement e : p.tag) {
			JsonObject o = e.getAsJsonObject();
			// Each tag reads "type description color", with the tagged user's id appended for a
			// tag that carries one, for example "people bob blue 3".
			l.add(o.get("type").getAsString() + " " + o.get("tagDescription").getAsString() + " " + o.get("color").getAsString()
					+ (o.has("tagUserID") ? " " + o.get("tagUserID").getAsString() : ""));
		}
		return l.toString();
	}

	String follow(String me, String email) throws Exception {
		// Signs up a new account and follows it from me through the API, returning the new id; the
		// people-tag and mention lists show followed users.
		String id = signUp(email).getString("id");
		call("POST", "/api/UserFollow/followUser?userID=" + me + "&followUserID=" + id);
		return id;
	}

	@Test
	public void createPostWithTagsMentionsAndPrivacy() throws Exception {
		String me = loginAs("me@x.cn").getString("id");
		String ann = follow(me, "ann@x.cn"), bob = follow(me, "bob@x.cn");
		String annName = server.store.users.get(Integer.parseInt(ann)).username, bobName = server.store.users.get(Integer.parseInt(bob)).username;
		// the picture the gallery hands back
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		// The image is filled with one colour so it decodes to real pixels.
		for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, 0xE03020);
		File pic = new File(Environment.getExternalStorageDirectory(), "pick.png");
		ImageIO.write(img, "png", pic);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// An enabled network provider with a last known location gives TagPlace coordinates for
		// its nearby lookup.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(31.2300);
		here.setLongitude(121.4740);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

		MainActivity main = launch(MainActivity.class, null);
		// the Publish tab shows the publish menu; its second button is the gallery
		find(main, ImageView.class).stream().filter(v -> v.getId() == R.id.iv_main_tab).skip(2).findFirst().get().performClick();
		ViewGroup publish = main.findViewById(R.id.linear_publish);
		assertEquals(View.VISIBLE, publish.getVisibility());
		publish.getChildAt(1).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The gallery result is the picture's file Uri; MainActivity then starts the composer with
		// it.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		CreateBlackboardActivity c = (CreateBlackboardActivity) next(main);

		// black and white; a text tag, a place near the device, a followed user, each given a colour once placed
		RecyclerView filters = c.findViewById(R.id.rv_filter);
		// Filter position 1 must leave a colour filter on the picture.
		filters.findViewHolderForAdapterPosition(1).itemView.performClick();
		assertNotNull(((ImageView) c.findViewById(R.id.iv_picture)).getColorFilter());
		// Each click in this colour grid colours the tag placed last; positions 1, 2 and 3 give
		// red, green and blue, as the final tag check shows.
		AdapterView<?> colours = c.findViewById(R.id.gv_tag_color);
		Activity t = addTag(c, 0);
		type(t, R.id.et_tagDescription, "midnight");
		t.findViewById(R.id.tv_confirm).performClick();
		pass(c, t);
		clickItem(colours, 1);
		t = addTag(c, 1);
		ListView near = t.findViewById(R.id.near_place_listview);
		// Row 0 is a header, so the test waits for at least one place row and picks the first
		// place.
		waitFor(() -> near.getAdapter() != null && near.getAdapter().getCount() > 1);
		clickItem(near, 1);
		// The chosen place is read back from the tag screen's intent extras.
		String place = t.getIntent().getStringExtra("place");
		assertEquals("夜猫咖啡馆", place); // the nearest in stubs/server/places.json
		pass(c, t);
		clickItem(colours, 2);
		t = addTag(c, 2);
		ListView people = t.findViewById(R.id.following_user_litsview);
		// Two followed users load; typing one name filters the list to a single row.
		waitFor(() -> people.getAdapter().getCount() == 2);
		type(t, R.id.et_username, bobName);
		assertEquals(1, people.getAdapter().getCount());
		clickItem(people, 0);
		pass(c, t);
		clickItem(colours, 3);
		// @ann, picked from the filtered list
		c.tag_user(null);
		TagUser tu = (TagUser) next(c);
		ListView users = tu.findViewById(R.id.following_user_litsview);
		waitFor(() -> users.getAdapter().getCount() == 2);
		type(tu, R.id.et_username, annName);
		clickItem(users, 0);
		tu.save(null);
		pass(c, tu);
		// a new place as the location
		c.add_location(null);
		t = next(c);
		type(t, R.id.et_place, "Room 404");
		// The suggestion row reads the add-new-place text followed by what was typed; settle lets
		// the list redraw before the row is looked up.
		String add = t.getString(R.string.add_new_place) + "Room 404";
		settle();
		find(t, TextView.class).stream().filter(v -> v.getText().toString().equals(add)).findFirst().get().performClick();
		pass(c, t);
		// friends only
		c.set_privacy(null);
		BlackboardPrivacyActivity pr = (BlackboardPrivacyActivity) next(c);
		pr.findViewById(R.id.rb_friends).performClick();
		pr.save(null);
		pass(c, pr);
		type(c, R.id.et_description, "hello night");
		// The mention appears in the composer as "@" plus the username.
		assertTrue(texts(c).contains("@" + annName));
		c.publish(null);
		waitFor(c::isFinishing);
		assertEquals(c.getString(R.string.toast_success_publish), ShadowToast.getTextOfLatestToast());

		// The first post the server stores gets id 1.
		Store.Post p = server.store.posts.get(1);
		assertEquals("friends", p.privacy);
		assertEquals("Room 404", p.location);
		// tagUser holds name:id pairs separated by commas (see eleventhMentionIsNotTaken).
		assertEquals("ann:" + ann, p.tagUser);
		assertEquals("[text midnight red, place " + place + " green, people " + bobName + " blue " + bob + "]", tagsOf(p));
		// The uploaded picture is stored under "post/" followed by the picture name.
		assertTrue(server.store.images.containsKey("post/" + p.picture));
		// the mentioned and the tagged user are told
		assertEquals("[" + ann + ", " + bob + "]", server.store.notes.stream().filter(n -> n.type.equals("commentTag") && n.postID == 1).map(n -> n.to).sorted().toList().toString());

		// the new feed shows it with its tags; the place tag opens SearchTag, the people tag UserInfo
		MainActivity m = launch(MainActivity.class, null);
		// The feed is ready once it shows one TagView for each of the three tags.
		waitFor(() -> find(m, TagView.class).size() == 3);
		assertTrue(texts(m).contains("hello night"));
		List<TagView> tags = find(m, TagView.class);
		List<Integer> tagColours = new ArrayList<>();                               // each tag keeps its own colour
		// Each tag's colour is read from the GradientDrawable behind its description.
		for (TagView tag : tags) tagColours.add(((GradientDrawable) tag.findViewById(R.id.tv_description).getBackground()).getColor().getDefaultColor());
		assertEquals(List.of(Color.parseColor(StringUtil.getTagColorHex("red")), Color.parseColor(StringUtil.getTagColorHex("green")), Color.parseColor(StringUtil.getTagColorHex("blue"))), tagColours);
		tags.get(1).performClick();
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(SearchTag.class.getName(), i.getComponent().getClassName());
		assertEquals(place, i.getStringExtra("tagDescription"));
		assertEquals("place", i.getStringExtra("type"));
		tags.get(2).performClick();
		i = shadowOf(m).getNextStartedActivity();
		assertEquals(UserInfo.class.getName(), i.getComponent().getClassName());
		assertEquals(bob, i.getStringExtra("userID"));
	}

	/** A place lookup that fails, or that the screen leaves on its way, can be asked again; a closed screen asks for no more fixes. */
	@Test
	public void placeLookupIsAskedAgainAfterItFailsOrTheScreenIsLeft() throws Exception {
		BlackboardTest.location(true);
		server.stop();
		// With the server stopped, the first nearby lookup fails; the header row must come back
		// enabled with its spinner hidden so it can be tapped again.
		ActivityController<TagPlace> screen = Robolectric.buildActivity(TagPlace.class).setup();
		TagPlace t = screen.get();
		ListView near = t.findViewById(R.id.near_place_listview), search = t.findViewById(R.id.search_place_listview);
		// The nearby list's row 0 and the search list's row 1 are the header rows tapped to ask
		// again.
		View nearHeader = near.getAdapter().getView(0, null, near), searchHeader = search.getAdapter().getView(1, null, search);
		waitFor(nearHeader::isEnabled);
		assertEquals(View.GONE, nearHeader.findViewById(R.id.pb_load_location).getVisibility());
		startServer();
		nearHeader.performClick();
		BlackboardTest.location(true);
		waitFor(() -> near.getAdapter().getCount() > 1);

		server.stop();
		type(t, R.id.et_place, "夜猫");
		searchHeader.performClick();
		BlackboardTest.location(true);
		waitFor(searchHeader::isEnabled);
		assertEquals(View.GONE, searchHeader.findViewById(R.id.pb_search_location).getVisibility());

		// A socket bound to the server's port that never answers keeps the lookup pending; leaving
		// and returning to the screen must re-enable the header and hide its spinner.
		try (ServerSocket silent = onPort(() -> new ServerSocket(Uri.parse(StringUtil.server()).getPort()))) {
			nearHeader.performClick();
			BlackboardTest.location(true);
			settle();                                                                  // the lookup waits for an answer
			screen.pause().stop().restart().resume();
			assertTrue(nearHeader.isEnabled());
			assertEquals(View.GONE, nearHeader.findViewById(R.id.pb_load_location).getVisibility());
		}
		nearHeader.performClick();                                                     // waits for a fix
		// A lookup is started and the screen destroyed before a fix arrives; no location listener
		// may remain registered.
		screen.pause().stop().destroy();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	/** A post of `me` made by the backend, with a text tag and no location. */
	Store.Post seed(String me, String description) {
		// The post is written straight into the store with id 1, the server clock's time, and one
		// text tag parsed from lenient JSON.
		Store.Post p = new Store.Post();
		p.id = 1;
		p.userID = Integer.parseInt(me);
		p.created = server.store.clock.millis();
		p.privacy = "public";
		p.picture = "p1_0.jpg";
		p.description = description;
		p.tag = new Gson().fromJson("[{tagIndex:0,x:0.2,y:0.2,tagDescription:'old tag',direction:'left',color:'red',type:'text'}]", JsonArray.class);
		server.store.posts.put(1, p);
		return p;
	}

	/** The feed's more menu on the first post, "edit": the screen it starts, filled from the post. */
	static CreateBlackboardActivity editFromFeed(MainActivity m) {
		// The first item of the more menu's dialog is edit.
		m.findViewById(R.id.iv_more).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		CreateBlackboardActivity c = (CreateBlackboardActivity) next(m);
		assertEquals("edit", c.getIntent().getStringExtra("type"));
		return c;
	}

	/** The post has no location: the edit sends none (Volley takes no null values). */
	@Test
	public void editPostFromTheFeed() throws Exception {
		String me = loginAs("me@x.cn").getString("id");
		Store.Post p = seed(me, "old words");
		MainActivity m = launch(MainActivity.class, null);
		waitFor(() -> texts(m).contains("old words"));
		CreateBlackboardActivity c = editFromFeed(m);
		EditText et = c.findViewById(R.id.et_description);
		assertEquals("old words", et.getText().toString());
		assertEquals(1, find(c, TagView.class).size());
		et.setText("new words");
		// Only the description changes; the tag list must come back unchanged.
		c.save(null);
		waitFor(c::isFinishing);
		assertEquals(c.getString(R.string.toast_success_edit), ShadowToast.getTextOfLatestToast());
		assertEquals("new words", p.description);
		assertEquals("[text old tag red]", tagsOf(p));
		// The composer's result goes back to the feed, which must then show the new description.
		pass(m, c);
		waitFor(() -> texts(m).contains("new words"));
	}

	/** TagUser takes ten mentions at most: the eleventh tap is not taken. */
	@Test
	public void eleventhMentionIsNotTaken() throws Exception {
		String me = loginAs("me@x.cn").getString("id");
		// Eleven users are followed, all eleven are tapped, and the composer saves with the list
		// TagUser returned.
		for (int i = 0; i < 11; i++) follow(me, "f" + i + "@x.cn");
		seed(me, "eleven");
		MainActivity m = launch(MainActivity.class, null);
		waitFor(() -> texts(m).contains("eleven"));
		CreateBlackboardActivity c = editFromFeed(m);
		c.tag_user(null);
		TagUser tu = (TagUser) next(c);
		ListView users = tu.findViewById(R.id.following_user_litsview);
		waitFor(() -> users.getAdapter().getCount() == 11);
		for (int i = 0; i < 11; i++) clickItem(users, i);
		tu.save(null);
		pass(c, tu);
		c.save(null);
		waitFor(c::isFinishing);
		String tagUser = server.store.posts.get(1).tagUser;
		// tagUser is comma-separated, so ten parts means ten mentions, and the eleventh followed
		// user, f10, is absent.
		assertEquals(10, tagUser.split(",").length);
		assertFalse(tagUser.contains("f10:"));
	}
}
