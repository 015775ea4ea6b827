/*
 * Robolectric tests of the vote event: the list reached from the Personal tab, voting and sharing,
 * signing up with cropped photos, and changing an entry's photos. entry() puts contestants
 * straight into the fake server's store. member() signs in and stores an IM id, and the guest test
 * shows that a user without one is refused. The photo tests register fake crop activities with the
 * package manager, then deliver gallery or camera results and crop results through receiveResult,
 * writing the crop output file the app named. Dialog text is read through ShadowAlertDialog.
 */
package com.raldedex.nightcat;

import static com.raldedex.nightcat.ForumTest.click;
import static com.raldedex.nightcat.ForumTest.returnTo;
import static com.raldedex.nightcat.ForumTest.str;
import static com.raldedex.nightcat.ForumTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldedex.nightcat.activities.CreateEventPostActivity;
import com.raldedex.nightcat.activities.EditEventPostActivity;
import com.raldedex.nightcat.activities.EventVoteListActivity;
import com.raldedex.nightcat.activities.EventVoteUserDetailsActivity;
import com.raldedex.nightcat.activities.ShareEventVoteActivity;
import com.raldedex.nightcat.bean.EventVoteBean;
import com.raldedex.nightcat.util.SharedPreferencesUtil;

import nightcat.server.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The vote event, reached from the Personal tab's event entry. */
public class EventTest extends AppTestBase {

	/**
	 * A contestant backed by a newly signed-up user, named after the email's part before '@', with
	 * two pictures named from the id: id 101 gives "p101a.jpg,p101b.jpg".
	 */
	Store.EventPost entry(int id, String email, int votes, String school) throws Exception {
		Store.EventPost e = new Store.EventPost();
		e.id = id;
		e.userID = Integer.parseInt(signUp(email).getString("id"));
		e.username = email.substring(0, email.indexOf('@'));
		e.school = school;
		e.gender = "F";
		e.introduction = "hi";
		e.picture = "p" + id + "a.jpg,p" + id + "b.jpg";
		e.votes = votes;
		server.store.eventPosts.put(id, e);
		return e;
	}

	JSONObject member(String email) throws Exception {
		JSONObject u = loginAs(email);
		// The IM id is "superblackboard" plus the user id; loginAs alone leaves the user a guest,
		// as guestIsRefusedVotingAndSigningUp shows.
		SharedPreferencesUtil.setImID("superblackboard" + u.getString("id"));
		return u;
	}

	/** The Personal tab's event entry opens the vote list. */
	static EventVoteListActivity eventList() {
		// ForumTest.tab(4) opens the Personal tab, where tv_event starts the vote list.
		Activity m = ForumTest.tab(4);
		click(m, R.id.tv_event);
		EventVoteListActivity l = (EventVoteListActivity) waitNext(m);
		// Waiting until btn_createEdit has a listener keeps later clicks from landing before the
		// screen has set it.
		waitFor(() -> l.findViewById(R.id.btn_createEdit).hasOnClickListeners());
		return l;
	}

	/** The grid's item that shows the name. */
	static View item(Activity l, String name) {
		// Only the grid's current children are searched, after the name has appeared on screen; if
		// no child's tv_username matches, the name is thrown as an AssertionError.
		GridView gv = l.findViewById(R.id.gv_event_vote_list);
		waitFor(() -> texts(l).contains(name));
		for (int i = 0; i < gv.getChildCount(); i++) {
			TextView tv = gv.getChildAt(i).findViewById(R.id.tv_username);
			if (tv != null && tv.getText().toString().equals(name)) return gv.getChildAt(i);
		}
		throw new AssertionError(name);
	}

	static String dialogView() {
		// These dialogs use a TextView as their custom view, and its text is what the tests
		// compare.
		return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
	}

	@Test
	public void voteOnceADayAndShare() throws Exception {
		// ann starts with 2 votes and bea with 0.
		entry(101, "ann@mail.example", 2, "North");
		entry(102, "bea@mail.example", 0, "South");
		member("me@mail.example");
		EventVoteListActivity l = eventList();
		// A grid item shows the name and the school on separate lines.
		assertTrue(texts(l).contains("ann\nNorth"));

		// Voting for bea raises her count on the server from 0 to 1, and the dialog reports the
		// new count and rank.
		item(l, "bea").findViewById(R.id.iv_vote).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(dialogView().contains("\uff1a1\u7968\n\u5f53\u524d\u6392\u540d\uff1a\u7b2c2\u540d"));
		assertEquals(1, server.store.eventPosts.get(102).votes);

		GridView gv = l.findViewById(R.id.gv_event_vote_list);
		View bea = item(l, "bea");
		// Clicking bea's grid item opens her details screen.
		gv.performItemClick(bea, gv.getPositionForView(bea), 0);
		EventVoteUserDetailsActivity d = (EventVoteUserDetailsActivity) next(l);
		waitFor(() -> texts(d).contains("获得1票"));
		// The details screen shows one view for each of the two pictures in the entry.
		assertEquals(2, ((ViewGroup) d.findViewById(R.id.ll_picture)).getChildCount());
		// The reset makes the next dialog the one for the second vote. A second vote on the same
		// day is refused and the count stays 1.
		ShadowAlertDialog.reset();
		d.vote(null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("\n你今天已经投票，请明天再来。\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, server.store.eventPosts.get(102).votes);

		d.share(null);
		Activity s = next(d);
		assertEquals(ShareEventVoteActivity.class, s.getClass());
		// The share text is the share format filled with name, school and vote count.
		assertTrue(texts(s).contains(String.format(str(R.string.share_event_vote_description), "bea", "South", "1")));
		assertNotNull(((ImageView) s.findViewById(R.id.iv_picture)).getDrawable());
		// The view tagged "0" is a share target; following the activity it starts ends in the
		// success toast.
		s.getWindow().getDecorView().findViewWithTag("0").performClick();
		next(s);
		assertEquals(str(R.string.toast_success_share), ShadowToast.getTextOfLatestToast());
	}

	/** A guest (no imID) can neither vote nor sign up. */
	@Test
	public void guestIsRefusedVotingAndSigningUp() throws Exception {
		entry(101, "ann@mail.example", 0, "North");
		loginAs("guest@mail.example");
		EventVoteListActivity l = eventList();
		item(l, "ann").findViewById(R.id.iv_vote).performClick();
		// A guest tapping vote gets a dialog rather than a vote.
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		click(l, R.id.btn_createEdit);
		assertEquals("\n访客身份无法报名，请登陆APP后再来报名\n", dialogView());
		assertNull(shadowOf(l).getNextStartedActivity());
		GridView gv = l.findViewById(R.id.gv_event_vote_list);
		// A null view still opens the details, because only the position is used to pick the
		// entry.
		gv.performItemClick(null, gv.getPositionForView(item(l, "ann")), 0);
		((EventVoteUserDetailsActivity) next(l)).vote(null);
		assertEquals("\n访客身份无法进行投票，请登陆APP后再来投票\n", dialogView());
		// settle lets any pending request finish before the test checks that the count is still 0.
		settle();
		assertEquals(0, server.store.eventPosts.get(101).votes);
	}

	/** A device whose crop tools are the two given activities. */
	static void cropTools() throws Exception {
		// Storage is mounted and a NightCat folder is created on it; two activities answering the
		// crop action for images are registered, so the app finds two tools.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Environment.getExternalStorageDirectory(), "NightCat").mkdirs();
		for (String app : new String[]{"crop.one", "crop.two"}) {
			ComponentName cn = new ComponentName(app, app + ".Crop");
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cn);
			IntentFilter f = new IntentFilter("com.android.camera.action.CROP");
			f.addDataType("image/*");
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cn, f);
		}
	}

	/** Taps the grid's add item and chooses the gallery (0) or the camera (1); returns the intent for that app. */
	static Intent pickWith(Activity c, int method) {
		GridView gv = c.findViewById(R.id.gv_picture);
		// The add item is the adapter's last position, and the dialog's item index selects gallery
		// or camera.
		gv.performItemClick(null, gv.getAdapter().getCount() - 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(method);
		Intent pick = shadowOf(c).getNextStartedActivity();
		assertEquals(method == 0 ? Intent.ACTION_PICK : MediaStore.ACTION_IMAGE_CAPTURE, pick.getAction());
		return pick;
	}

	/** Picks a photo; returns the crop tool's intent, or null while the chooser asks for a tool. */
	static Intent pick(Activity c, int method) {
		// A gallery result carries a content Uri; a camera result carries no data.
		shadowOf(c).receiveResult(pickWith(c, method), Activity.RESULT_OK, method == 0 ? new Intent().setData(Uri.parse("content://media/external/images/media/7")) : null);
		// With one tool already chosen, the crop intent starts at once; otherwise a chooser dialog
		// opens and nothing is started, so this returns null.
		return shadowOf(c).getNextStartedActivity();
	}

	/** The crop tool writes its picture and answers. */
	static void cropped(Activity c, Intent crop) throws Exception {
		// The app's output Uri from the crop intent is where the picture is expected; three bytes
		// are written there before RESULT_OK is returned with no data.
		Files.write(new File(((Uri) crop.getParcelableExtra("output")).getPath()).toPath(), new byte[]{1, 2, 3});
		shadowOf(c).receiveResult(crop, Activity.RESULT_OK, null);
	}

	/** Adds a photo from the gallery (0) or the camera (1), cropped with the second tool (chosen once). */
	static void addPhoto(Activity c, int method) throws Exception {
		Intent crop = pick(c, method);
		// Chooser item 1 must be crop.two; choosing it starts that tool, and in these tests later
		// photos then skip the chooser.
		if (crop == null) {
			AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("crop.two", ((TextView) chooser.getListView().getAdapter().getView(1, null, null)).getText().toString());
			shadowOf(chooser).clickOnItem(1);
			crop = shadowOf(c).getNextStartedActivity();
		}
		assertEquals("crop.two", crop.getComponent().getPackageName());
		cropped(c, crop);
	}

	@Test
	public void signUpWithPhotosThenShowsInTheList() throws Exception {
		cropTools();
		entry(101, "ann@mail.example", 0, "North");
		JSONObject me = member("me@mail.example");
		EventVoteListActivity l = eventList();
		click(l, R.id.btn_createEdit);
		CreateEventPostActivity c = (CreateEventPostActivity) next(l);
		text(c, R.id.et_username, "Mia");
		text(c, R.id.et_phone, "5550100");
		text(c, R.id.et_introduction, "night owl");
		click(c, R.id.rb_male);
		// The first pick opens the chooser; cancelling it keeps the form open with only the add
		// item in the grid (count 1).
		assertNull(pick(c, 0));
		ShadowAlertDialog.getLatestAlertDialog().cancel();                          // no crop tool chosen
		settle();
		assertFalse(c.isFinishing());
		assertEquals(1, ((GridView) c.findViewById(R.id.gv_picture)).getAdapter().getCount());
		addPhoto(c, 0);
		c.create_event_post(null);
		// The school is still empty, so submitting shows the fill-everything message.
		assertEquals("\n请输入所有资料然后重试。\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		text(c, R.id.et_school, "West");
		addPhoto(c, 1);
		// Two photos plus the add item make 3.
		assertEquals(3, ((GridView) c.findViewById(R.id.gv_picture)).getAdapter().getCount());
		c.create_event_post(null);
		waitFor(c::isFinishing);
		// The new entry is the one other than 101; its first picture must be stored in the
		// server's images under this key.
		Store.EventPost e = server.store.eventPosts.values().stream().filter(x -> x.id != 101).findFirst().get();
		assertEquals(me.getInt("id"), e.userID);
		assertEquals("Mia/West/5550100/night owl/M", e.username + "/" + e.school + "/" + e.phone + "/" + e.introduction + "/" + e.gender);
		assertEquals(2, e.picture.split(",").length);
		assertTrue(server.store.images.containsKey("event/event1101/" + e.picture.split(",")[0]));

		returnTo(l, c);
		item(l, "Mia");
		// After signing up, the list's button shows the change-photos text for the user's own
		// entry.
		assertEquals("更换参选照片", ((TextView) l.findViewById(R.id.btn_createEdit)).getText().toString());
	}

	/** The system recreates the form while the camera, then the crop tool, is in front; the photo still arrives. */
	@Test
	public void photoArrivesAfterTheFormIsRecreated() throws Exception {
		cropTools();
		// A stored crop choice of index 1 lets the camera result go straight to a crop tool
		// without the chooser.
		SharedPreferencesUtil.setCropIndex("1");
		member("me@mail.example");
		EventVoteListActivity l = eventList();
		click(l, R.id.btn_createEdit);
		ActivityController<CreateEventPostActivity> c = Robolectric.buildActivity(CreateEventPostActivity.class, shadowOf(l).getNextStartedActivity()).setup();
		Intent camera = pickWith(c.get(), 1);
		// The form is recreated after each start, so both the camera result and the crop result
		// reach a new instance; one photo plus the add item gives 2.
		c.recreate();
		shadowOf(c.get()).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(c.get()).getNextStartedActivity();
		c.recreate();
		cropped(c.get(), crop);
		assertEquals(2, ((GridView) c.get().findViewById(R.id.gv_picture)).getAdapter().getCount());
	}

	/** No photo sends nothing: first the form is empty, then only the photo is missing. */
	@Test
	public void signUpNeedsEveryFieldAndAPhoto() throws Exception {
		member("me@mail.example");
		EventVoteListActivity l = eventList();
		click(l, R.id.btn_createEdit);
		CreateEventPostActivity c = (CreateEventPostActivity) next(l);
		// The first submit has an empty form, the second has every text field but no photo; the
		// message appears and the server gets no entry.
		c.create_event_post(null);
		for (int id : new int[]{R.id.et_username, R.id.et_school, R.id.et_phone, R.id.et_introduction}) text(c, id, "x");
		c.create_event_post(null);
		assertEquals("\n请输入所有资料然后重试。\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		settle();
		assertTrue(server.store.eventPosts.isEmpty());
	}

	/** The entry's own button in the list opens EditEventPostActivity, which replaces the photos. */
	@Test
	public void changeEntryPhotos() throws Exception {
		cropTools();
		JSONObject me = member("me@mail.example");
		Store.EventPost mine = entry(101, "ann@mail.example", 3, "North");
		// The entry belongs to the signed-in user, so the list shows its edit button.
		mine.userID = me.getInt("id");
		EventVoteListActivity l = eventList();
		item(l, "ann");
		TextView button = l.findViewById(R.id.btn_createEdit);
		assertEquals("更换参选照片", button.getText().toString());
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		Activity edit = next(l);
		assertEquals(EditEventPostActivity.class, edit.getClass());
		// EditEventPostActivity receives the user's entry as an EventVoteBean extra with id 101.
		assertEquals("101", ((EventVoteBean) edit.getIntent().getSerializableExtra("myEventVote")).getId());
		((EditEventPostActivity) edit).create_event_post(null);
		// Saving with no new photo is refused with a toast.
		assertEquals(str(R.string.edit_event_post_no_picture), ShadowToast.getTextOfLatestToast());
		// With only two tools registered, index 2 matches none, so addPhoto goes through the
		// chooser.
		SharedPreferencesUtil.setCropIndex("2");                                    // a third crop tool, since removed
		addPhoto(edit, 0);
		((EditEventPostActivity) edit).create_event_post(null);
		waitFor(edit::isFinishing);
		assertEquals(str(R.string.toast_success_edit), ShadowToast.getTextOfLatestToast());
		// The single new photo replaces both old ones, and its name begins "e101_".
		assertEquals(1, mine.picture.split(",").length);
		assertTrue(mine.picture.startsWith("e101_"));
	}
}
