/*
 * Builds a new picture post or edits an existing one, depending on the intent's type. In create
 * mode the picked image is cropped to a centre square and can be shown through one of five colour
 * filters, and publish uploads it redrawn through that filter together with the text fields. In
 * edit mode the stored first picture is loaded from the server, and save sends the fields only.
 * Touching the square records a fractional position and opens a tag picker, whose result
 * onActivityResult turns into a TagView at that spot. Tags, tagged users, privacy and location
 * stay in fields until getTagJson and getTagUser serialise them at send time.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.adapter.BlackboardFilterAdapter;
import com.raldedex.nightcat.adapter.TagColorAdapter;
import com.raldedex.nightcat.bean.BlackboardBean;
import com.raldedex.nightcat.bean.TagBean;
import com.raldedex.nightcat.bean.UserBean;
import com.raldedex.nightcat.fragment.BlackboardFragment;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.util.StringUtil;
import com.raldedex.nightcat.util.ViewUtil;
import com.raldedex.nightcat.widget.ConnectionFailDialog;
import com.raldedex.nightcat.widget.HttpRequest;
import com.raldedex.nightcat.widget.LoadingDialog;
import com.raldedex.nightcat.widget.MultipartRequest;
import com.raldedex.nightcat.widget.TagView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 发布/编辑黑板贴文
 * Intent information: type("create"|"edit"), imageUri(String, create), blackboardBean(BlackboardBean, edit)
 * 点击图片添加标签(文字/地点/人物)，点击标签换方向，长按标签删除，颜色条改变选中标签的颜色
 **/
public class CreateBlackboardActivity extends Activity {

	// request codes
	private final int REQUEST_CODE_TAG_TEXT = 6601;
	/**
	 * The three tag codes are consecutive, so chooseTagType can pick one by adding the dialog
	 * index to REQUEST_CODE_TAG_TEXT.
	 */
	private final int REQUEST_CODE_TAG_PLACE = 6602;
	private final int REQUEST_CODE_TAG_PEOPLE = 6603;
	private final int REQUEST_CODE_TAG_USER = 6604;
	private final int REQUEST_CODE_PRIVACY = 6605;
	private final int REQUEST_CODE_LOCATION = 6606;

	RequestQueue mQueue;
	LoadingDialog loadingDialog;
	/**
	 * Screen width in pixels; the tag area is this wide and this tall, so it is the unit for tag x
	 * and y.
	 */
	int width;

	RelativeLayout rl_tag;
	ImageView iv_picture;
	EditText et_description;
	TextView tv_publish, tv_save, tv_tag_user, tv_location, tv_privacy;
	GridView gv_tag_color;
	RecyclerView rv_filter;

	BlackboardBean blackboardBean;
	Bitmap bitmap;
	// 滤镜：原图、黑白、暖色、冷色、鲜艳
	ColorMatrix[] filter_list = new ColorMatrix[5];
	/**
	 * Index into filter_list, shared by the on-screen preview and getFilteredPicture; it stays 0
	 * in edit mode because the filter row is hidden.
	 */
	int filter_index = 0;

	ArrayList<TagView> tag_view_list = new ArrayList<TagView>();
	// 编辑时其他图片上的标签，原样保留
	ArrayList<TagBean> other_tag_list = new ArrayList<TagBean>();
	/**
	 * The tag that the colour grid recolours; it is set by adding or clicking a tag and cleared
	 * when that tag is long-pressed away.
	 */
	TagView current_tag;
	/**
	 * Colour given to new tags until the grid changes it.
	 */
	String tag_color = "black";
	/**
	 * Fractional position of the last touch, read when a tag picker returns.
	 */
	float tag_x, tag_y;

	ArrayList<UserBean> selected_user_list = new ArrayList<UserBean>();
	String privacy = "public";
	String location = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_blackboard);
		registerID();
		getPassData();
	}

	public void registerID() {
		mQueue = Volley.newRequestQueue(this);
		loadingDialog = new LoadingDialog(this);
		width = ViewUtil.screenSize(this).widthPixels;

		iv_picture = (ImageView) findViewById(R.id.iv_picture);
		rl_tag = (RelativeLayout) findViewById(R.id.rl_tag);
		// the picture is square, as in the feed
		ViewGroup.LayoutParams lp = rl_tag.getLayoutParams();
		// Height is set to width so the tag area is square.
		lp.height = width;
		rl_tag.setLayoutParams(lp);
		rl_tag.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true for ACTION_DOWN is what makes the later ACTION_UP arrive here,
				// and acting only on ACTION_UP opens one dialog per touch.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// x and y are fractions of the screen width, as BlackboardPictureAdapter reads them
					tag_x = event.getX() / width;
					// Both coordinates divide by width because the area is square; for example, a
					// touch at (270, 540) on a 1080-pixel screen gives (0.25, 0.5).
					tag_y = event.getY() / width;
					chooseTagType();
				}
				return true;
			}
		});

		et_description = (EditText) findViewById(R.id.et_description);
		tv_publish = (TextView) findViewById(R.id.tv_publish);
		tv_save = (TextView) findViewById(R.id.tv_save);
		tv_tag_user = (TextView) findViewById(R.id.tv_tag_user);
		tv_location = (TextView) findViewById(R.id.tv_location);
		tv_privacy = (TextView) findViewById(R.id.tv_privacy);

		gv_tag_color = (GridView) findViewById(R.id.gv_tag_color);
		gv_tag_color.setAdapter(new TagColorAdapter(this));
		gv_tag_color.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// TagColorAdapter keeps the colour name in the item's tag
				tag_color = view.getTag().toString();
				// A colour picked while no tag is selected only affects tags added later.
				if (current_tag != null) {
					current_tag.setBackground(tag_color);
				}
			}
		});

		// A new ColorMatrix is the identity, so entry 0 leaves the picture as it is.
		for (int i = 0; i < filter_list.length; i++) {
			filter_list[i] = new ColorMatrix();
		}
		// Saturation 0 gives greyscale, and 1.8 on entry 4 strengthens colours.
		filter_list[1].setSaturation(0);
		// Scaling red up and blue down warms the picture; entry 3 swaps the factors to cool it.
		filter_list[2].setScale(1.2f, 1f, 0.8f, 1f);
		filter_list[3].setScale(0.8f, 1f, 1.2f, 1f);
		filter_list[4].setSaturation(1.8f);
		int[] preview_list = new int[filter_list.length];
		// Every preview uses the same drawable, and the filters are applied to each preview as it
		// attaches.
		Arrays.fill(preview_list, R.drawable.icon);
		BlackboardFilterAdapter filterAdapter = new BlackboardFilterAdapter(this, preview_list);
		filterAdapter.setOnItemClickListener(new BlackboardFilterAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				filter_index = position;
				iv_picture.setColorFilter(new ColorMatrixColorFilter(filter_list[position]));
			}
		});
		rv_filter = (RecyclerView) findViewById(R.id.rv_filter);
		rv_filter.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		rv_filter.setAdapter(filterAdapter);
		// each preview shows its own filter
		rv_filter.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(View view) {
				ImageView iv = (ImageView) view.findViewById(R.id.iv_picture);
				// Recycled children are tinted again on each attach from their adapter position,
				// so scrolling keeps each preview matched to its filter.
				iv.setColorFilter(new ColorMatrixColorFilter(filter_list[rv_filter.getChildAdapterPosition(view)]));
			}

			@Override
			public void onChildViewDetachedFromWindow(View view) {
			}
		});
	}

	public void getPassData() {
		Bundle b = getIntent().getExtras();
		// The extras must carry type; any value other than create takes the edit path.
		if (b.getString("type").equals("create")) {
			tv_publish.setVisibility(View.VISIBLE);
			try {
				// Decoding is sampled toward width by width to limit memory before cropping.
				Bitmap bm = ViewUtil.decodeSampledBitmapFromResourceMemOpt(getContentResolver().openInputStream(Uri.parse(b.getString("imageUri"))), width, width);
				// keep the middle square
				int side = Math.min(bm.getWidth(), bm.getHeight());
				// For example, a 1200x1600 bitmap gives side 1200 and a crop starting at (0, 200).
				bitmap = Bitmap.createBitmap(bm, (bm.getWidth() - side) / 2, (bm.getHeight() - side) / 2, side, side);
				iv_picture.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// the picture itself can't be changed when editing
			blackboardBean = (BlackboardBean) b.getSerializable("blackboardBean");
			tv_save.setVisibility(View.VISIBLE);
			rv_filter.setVisibility(View.GONE);
			// Only the first name in the comma-separated picture field is shown.
			Glide.with(this)
					.load(StringUtil.server() + "/image/post/" + blackboardBean.getPicture().split(",")[0])
					.placeholder(R.drawable.stub)
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.into(iv_picture);
			et_description.setText(blackboardBean.getDescription());
			privacy = blackboardBean.getPrivacy();
			if (blackboardBean.getLocation() != null) {
				location = blackboardBean.getLocation();
				tv_location.setText(location);
			}
			for (TagBean tag : blackboardBean.getTag()) {
				// Tags with index 0 belong to this picture and become editable views; the rest are
				// sent back as they were.
				if (tag.getTagIndex() == 0) {
					addTag(tag.getTagDescription(), tag.getType(), tag.getTagUserID(), tag.getDirection(), tag.getColor(), tag.getX(), tag.getY());
				} else {
					other_tag_list.add(tag);
				}
			}
			// The stored form is name:id pairs joined by commas, the same form getTagUser writes;
			// for example, x:3,y:7 yields two users.
			if (blackboardBean.getTagUser() != null && !blackboardBean.getTagUser().equals("")) {
				for (String tagUser : blackboardBean.getTagUser().split(",")) {
					String[] split_tag = tagUser.split(":");
					UserBean user = new UserBean();
					user.setUsername(split_tag[0]);
					user.setId(split_tag[1]);
					selected_user_list.add(user);
				}
			}
		}
		// Both labels are set in either mode, so the defaults show when nothing was loaded.
		showTagUser();
		showPrivacy();
	}

	public void showPrivacy() {
		// The string resource name is built from privacy; for example, public looks up
		// create_blackboard_privacy_public, so each privacy value needs a matching string.
		tv_privacy.setText(ResourceUtil.get_str(ResourceUtil.getResId("create_blackboard_privacy_" + privacy, R.string.class)));
	}

	/**
	 * Asks which kind of tag to put where the picture was touched.
	 */
	public void chooseTagType() {
		String[] items = {ResourceUtil.get_str(R.string.create_blackboard_tag_text), ResourceUtil.get_str(R.string.create_blackboard_tag_place), ResourceUtil.get_str(R.string.create_blackboard_tag_people)};
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(ResourceUtil.get_str(R.string.create_blackboard_add_tag));
		dialog.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Class<?>[] tag_activity = {TagText.class, TagPlace.class, TagPeople.class};
				// which is 0, 1 or 2, following the order of items and tag_activity, and gives
				// request codes 6601 to 6603.
				IntentUtil.startActivityForResult(CreateBlackboardActivity.this, tag_activity[which], REQUEST_CODE_TAG_TEXT + which);
			}
		});
		dialog.show();
	}

	/**
	 * Puts a tag on the picture; its bean (with position, tagIndex 0 and tagUserID) is what gets sent.
	 */
	public void addTag(String description, String type, String tagUserID, String direction, String color, float x, float y) {
		// An empty or blank description adds nothing, so a picker that returns no text leaves the
		// picture unchanged.
		if (description == null || description.trim().equals("")) {
			return;
		}
		TagView v = new TagView(this, description, direction, color, type);
		// Position, index and user id are written into the view's bean, which getTagJson later
		// collects.
		TagBean tag = v.getTagBean();
		tag.setTagIndex(0);
		tag.setX(x);
		tag.setY(y);
		tag.setTagUserID(tagUserID);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Fractions are turned back into pixels with the same width; for example, 0.25 on a
		// 1080-pixel screen gives a 270-pixel margin.
		lp.leftMargin = (int) (x * width);
		lp.topMargin = (int) (y * width);
		v.setLayoutParams(lp);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A click both selects the tag for recolouring and flips its side.
				current_tag = (TagView) view;
				current_tag.changeSide();
			}
		});
		v.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// Removing the tag from both the layout and tag_view_list keeps it out of what is
				// sent.
				rl_tag.removeView(view);
				tag_view_list.remove(view);
				if (current_tag == view) {
					current_tag = null;
				}
				return true;
			}
		});
		rl_tag.addView(v);
		tag_view_list.add(v);
		// A new tag becomes the selection, so the next colour pick applies to it.
		current_tag = v;
	}

	public void showTagUser() {
		String text = "";
		for (UserBean user : selected_user_list) {
			// For example, two users give "@a @b " with a trailing space.
			text += "@" + user.getUsername() + " ";
		}
		// With no users, the prompt string is shown instead.
		tv_tag_user.setText(text.equals("") ? ResourceUtil.get_str(R.string.create_blackboard_tag_user) : text);
	}

	/** "name:id,name2:id2" **/
	public String getTagUser() {
		String tagUser = "";
		for (UserBean user : selected_user_list) {
			// A comma goes before every pair except the first.
			tagUser += (tagUser.equals("") ? "" : ",") + user.getUsername() + ":" + user.getId();
		}
		return tagUser;
	}

	public String getTagJson() {
		// Tags from other pictures come first, followed by the current views in the order they
		// were added.
		ArrayList<TagBean> tag_list = new ArrayList<TagBean>(other_tag_list);
		for (TagView v : tag_view_list) {
			tag_list.add(v.getTagBean());
		}
		return new Gson().toJson(tag_list);
	}

	/**
	 * Draws the picture through the chosen filter into a JPEG under /NightCat.
	 */
	public File getFilteredPicture() {
		// The ImageView's filter only changes how the picture is drawn, so the bitmap is redrawn
		// through the same matrix to bake the effect into the file.
		Bitmap bm = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(filter_list[filter_index]));
		new Canvas(bm).drawBitmap(bitmap, 0, 0, paint);
		File f = new File(Environment.getExternalStorageDirectory() + "/NightCat", "IMG_" + System.currentTimeMillis() + ".jpg");
		// Creates the folder if it is missing.
		f.getParentFile().mkdirs();
		try {
			FileOutputStream fos = new FileOutputStream(f);
			// Quality 100 is the JPEG maximum.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return f;
	}

	/**
	 * Shared by publish and save: it hides the loading dialog if it is still up and shows the
	 * connection error dialog.
	 */
	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			new ConnectionFailDialog(CreateBlackboardActivity.this).show();
		}
	};

	public void publish(View v) {
		loadingDialog.show();
		Map<String, String> map = new HashMap<String, String>();
		map.put("userID", SharedPreferencesUtil.getUserID());
		map.put("description", StringUtil.get_tv_encode_text(et_description));
		map.put("privacy", privacy);
		map.put("tag", StringUtil.encode_str(getTagJson()));
		map.put("tagUser", StringUtil.encode_str(getTagUser()));
		map.put("location", StringUtil.encode_str(location));
		String link = StringUtil.server() + "/api/UserPost/createUserPost";
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				loadingDialog.dismiss();
				if (response != null) {
					// The server answers with a boolean as text; Boolean.valueOf counts anything
					// but true, ignoring case, as failure.
					if (Boolean.valueOf(response)) {
						BlackboardFragment.isNeedRefresh = true;
						Toast.makeText(CreateBlackboardActivity.this, ResourceUtil.get_str(R.string.toast_success_publish), Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						finish();
					} else {
						Toast.makeText(CreateBlackboardActivity.this, ResourceUtil.get_str(R.string.toast_fail_publish), Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		// getFilteredPicture writes the file here, on the calling thread, before the request is
		// queued.
		MultipartRequest request = new MultipartRequest(this, Request.Method.POST, link, errorListener, listener, new File[]{getFilteredPicture()}, map, true);
		// The activity tag lets onStop cancel this request.
		request.setTag(this);
		mQueue.add(request);
	}

	public void save(View v) {
		loadingDialog.show();
		String link = StringUtil.server() + "/api/UserPost/editUserPost";
		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				loadingDialog.dismiss();
				if (response != null) {
					if (Boolean.valueOf(response)) {
						Toast.makeText(CreateBlackboardActivity.this, ResourceUtil.get_str(R.string.toast_success_edit), Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
					}
					// Any non-null answer closes the screen, but only a true one sets RESULT_OK
					// and shows the toast.
					finish();
				}
			}
		};
		HttpRequest request = new HttpRequest(this, Request.Method.POST, link, listener, errorListener, true) {
			// Volley asks for the params when it builds the body, so the fields are read as they
			// are at send time.
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("userPostID", blackboardBean.getId());
				map.put("userID", SharedPreferencesUtil.getUserID());
				map.put("description", et_description.getText().toString());
				map.put("privacy", privacy);
				map.put("tag", getTagJson());
				map.put("tagUser", getTagUser());
				map.put("location", location);
				return map;
			}
		};
		request.setTag(this);
		mQueue.add(request);
	}

	public void tag_user(View v) {
		Bundle b = new Bundle();
		b.putSerializable("selected_user_list", selected_user_list);
		IntentUtil.startActivityWithBundleForResult(this, TagUser.class, b, REQUEST_CODE_TAG_USER);
	}

	public void add_location(View v) {
		IntentUtil.startActivityForResult(this, TagPlace.class, REQUEST_CODE_LOCATION);
	}

	public void set_privacy(View v) {
		Bundle b = new Bundle();
		b.putString("privacy", privacy);
		IntentUtil.startActivityWithBundleForResult(this, BlackboardPrivacyActivity.class, b, REQUEST_CODE_PRIVACY);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled pickers change nothing; each tag result is placed at the last touch with the
		// current colour, facing left.
		if (resultCode == RESULT_OK) {
			Bundle b = data.getExtras();
			switch (requestCode) {
				case REQUEST_CODE_TAG_TEXT:
					addTag(b.getString("description"), "text", null, "left", tag_color, tag_x, tag_y);
					break;
				case REQUEST_CODE_TAG_PLACE:
					addTag(b.getString("place"), "place", null, "left", tag_color, tag_x, tag_y);
					break;
				case REQUEST_CODE_TAG_PEOPLE:
					addTag(b.getString("username"), "people", b.getString("userID"), "left", tag_color, tag_x, tag_y);
					break;
				case REQUEST_CODE_TAG_USER:
					// The picker returns the whole new list, which replaces the old one rather
					// than being merged with it.
					selected_user_list = (ArrayList<UserBean>) b.getSerializable("selected_user_list");
					showTagUser();
					break;
				case REQUEST_CODE_PRIVACY:
					privacy = b.getString("privacy");
					showPrivacy();
					break;
				case REQUEST_CODE_LOCATION:
					// The location picker reuses TagPlace and its place extra.
					location = b.getString("place");
					tv_location.setText(location);
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void back(View v) {
		finish();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Drops this activity's pending requests so that no callback runs on a stopped screen.
		mQueue.cancelAll(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
