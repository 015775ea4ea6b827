/*
 * Shows one blackboard post loaded from the server by the ID in the launching intent. The screen
 * holds the author, a square picture pager, the description with tagged users, like and bookmark
 * state, and the comment list. From it the user can like, bookmark, comment or reply, delete
 * comments, edit or delete the post, and share the current picture. onCreate wires every view
 * through registerID, reads the post ID, then calls getUserPost. Adding a comment, deleting one or
 * returning from the edit screen all call getUserPost again, which clears and rebuilds every
 * comment row. All requests share one Volley queue and are tagged with the activity, so onStop can
 * cancel them together. blackboardBean, picture_list and comment_list are filled only by a
 * successful load.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ScrollView;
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
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.adapter.BlackboardPictureAdapter;
import com.raldedex.nightcat.bean.BlackboardBean;
import com.raldedex.nightcat.bean.BlackboardCommentBean;
import com.raldedex.nightcat.util.ImageUtil;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.util.StringUtil;
import com.raldedex.nightcat.util.ViewUtil;
import com.raldedex.nightcat.widget.CircleTransform;
import com.raldedex.nightcat.widget.ConnectionFailDialog;
import com.raldedex.nightcat.widget.HttpRequest;
import com.raldedex.nightcat.widget.LoadingDialog;
import com.raldedex.nightcat.widget.PDialog;
import com.raldedex.nightcat.widget.TagSpan;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconTextView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlackboardDetailActivity extends Activity {

    private ViewPager vp_picture;
    private ImageView iv_left, iv_right, iv_like, iv_userPhoto, iv_gender, iv_bookmark, iv_edit, iv_emoji;
    private TextView tv_createOn, tv_username, tv_show_more, tv_like_num, tv_comment_num, tv_description;
    private LinearLayout linear_comment_list;

    /**
     * Inflated comment rows, kept in the same order as comment_list, so index i in both lists is
     * the same comment. The show-more handler reveals rows from index 5 on.
     */
    private ArrayList<View> comment_view_list = new ArrayList<View>();
    private RequestQueue mQueue;
    private PDialog pDialog;
    private LoadingDialog loadingDialog;
    private Animation scale_animation;
    /**
     * userPostID comes from the intent extras. replyUser holds "username:userID" for the comment
     * being answered, or null for a plain comment; submit_comment sends it and resetReply clears
     * it.
     */
    private String userPostID, replyUser;
    /**
     * Comments parsed by the last load. Each row stores its index here as a view tag, so this list
     * must be cleared and refilled together with comment_view_list.
     */
    private ArrayList<BlackboardCommentBean> comment_list = new ArrayList<>();
    private ScrollView sv_blackboard_detail;
    private EmojiconEditText et_comment;
    private Button btn_send;
    /**
     * isShowAll records that the user expanded the list, so later reloads keep every row visible.
     * isSendComment asks the next load to scroll to the bottom once. isShowArrow is flipped by
     * each tap on the pager.
     */
    private Boolean isShowAll = false, isSendComment = false, isShowArrow = true;
    private BlackboardBean blackboardBean;
    /**
     * Built by splitting the post's comma-separated picture field. Its length decides which pager
     * arrows appear; it stays null until the first successful load.
     */
    private String[] picture_list;
    private EmojiconsPopup popup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blackboard_detail);
        // Views, dialogs and the queue must exist before getUserPost runs, because its callbacks
        // use them. The loading dialog shown next is dismissed by whichever getUserPost callback
        // fires.
        registerID();
        getPassData();
        loadingDialog.show();
        getUserPost();
    }

    /**
     * Plays the pop animation only when the post is not yet liked, so unliking shows none. It then
     * always sends the toggle request. The view is disabled while the animation runs so it cannot
     * be tapped twice mid-animation. Exceptions, such as the bean not being loaded yet, are
     * printed and ignored.
     */
    public void like_animation(final View view) {
        try {
            if (!blackboardBean.getIsLiked()) {
                // The listener is set again on every call because scale_animation is shared with
                // bookmark_animation, and the last listener set wins.
                scale_animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        view.setEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setEnabled(true);
                        iv_like.clearAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                view.startAnimation(scale_animation);
            }
            like();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as like_animation: the animation plays only when adding a bookmark, then
     * bookmark() always sends the toggle request and updates the icon once the server replies.
     */
    public void bookmark_animation(final View view) {
        try {
            if (!blackboardBean.getIsBookmark()) {
                scale_animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        view.setEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setEnabled(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                view.startAnimation(scale_animation);
            }
            bookmark();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The server treats this POST as a toggle, so the local state flips only when the reply body
     * is "true". Example: count 12 and not liked becomes the liked icon and 13. A network error is
     * ignored and leaves the screen unchanged.
     */
    public void like() {
        String link = StringUtil.server() + "/api/UserPostLike/likePost" + "?userPostID=" + userPostID + "&userID=" + SharedPreferencesUtil.getUserID();
        HttpRequest request = new HttpRequest(BlackboardDetailActivity.this, Request.Method.POST, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Boolean.valueOf is true only for the text "true", ignoring case. Any other body,
                // including null, skips the update.
                Boolean isSuccess = Boolean.valueOf(response);
                if (isSuccess) {
                    MobclickAgent.onEvent(BlackboardDetailActivity.this,"like_inside");
                    // The new count comes from the number on screen, not from the bean, so it
                    // stays in step with earlier local toggles that never reloaded the post.
                    int like_num = StringUtil.tv_to_int(tv_like_num);
                    if (blackboardBean.getIsLiked()) {
                        iv_like.setImageBitmap(ImageUtil.getLocalBitmap(BlackboardDetailActivity.this, R.drawable.like));
                        --like_num;
                    } else {
                        iv_like.setImageBitmap(ImageUtil.getLocalBitmap(BlackboardDetailActivity.this, R.drawable.liked));
                        ++like_num;
                    }
                    tv_like_num.setText(like_num + "");
                    // The flip must come after the branch above, because that branch reads the old
                    // state to choose the icon and the direction of the count.
                    blackboardBean.setIsLiked(!blackboardBean.getIsLiked());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, true);
        // Tagging the request with the activity lets onStop cancel it together with the rest.
        request.setTag(this);
        mQueue.add(request);
    }

    /**
     * Toggles the bookmark on the server. Only a "true" reply swaps the icon and flips the bean; a
     * success toast appears only when a bookmark is added.
     */
    public void bookmark() {
        String link = StringUtil.server() + "/api/UserPostBookmark/createBookmark" + "?userPostID=" + userPostID + "&userID=" + SharedPreferencesUtil.getUserID();
        HttpRequest request = new HttpRequest(BlackboardDetailActivity.this, Request.Method.POST, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Boolean isSuccess = Boolean.valueOf(response);
                if (isSuccess) {
                    MobclickAgent.onEvent(BlackboardDetailActivity.this,"bookmark_inside");
                    if (blackboardBean.getIsBookmark()) {
                        iv_bookmark.setImageBitmap(ImageUtil.getLocalBitmap(BlackboardDetailActivity.this, R.drawable.bookmark));
                    } else {
                        Toast.makeText(BlackboardDetailActivity.this, ResourceUtil.get_str(R.string.toast_success_bookmark), Toast.LENGTH_SHORT).show();
                        iv_bookmark.setImageBitmap(ImageUtil.getLocalBitmap(BlackboardDetailActivity.this, R.drawable.is_bookmark));
                    }
                    // Flips the stored state after the icon has been chosen from the old value.
                    blackboardBean.setIsBookmark(!blackboardBean.getIsBookmark() ? true : false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, true);
        request.setTag(this);
        mQueue.add(request);
    }

    public void back(View v) {
        finish();
    }

    /**
     * Opens the keyboard on the comment field, then scrolls so the field is visible above it.
     */
    public void comment(View v) {
        ViewUtil.showKeyboard(BlackboardDetailActivity.this, et_comment, true);
        scrollToBottom();
    }

    /**
     * Creates the queue and dialogs, finds the views and attaches every listener. It runs once,
     * from onCreate, before any request.
     */
    public void registerID() {
        mQueue = Volley.newRequestQueue(this);
        pDialog = new PDialog(this);
        loadingDialog = new LoadingDialog(this);

        vp_picture = (ViewPager) findViewById(R.id.vp_picture);
        vp_picture.setOnPageChangeListener(new PagerChangeListener());

        ViewGroup.LayoutParams params = vp_picture.getLayoutParams();
        // Setting the height to the screen width makes the pager square.
        params.height = ViewUtil.screenSize(this).widthPixels;
        vp_picture.setLayoutParams(params);

        // A tap toggles the arrows only when there is more than one picture. When shown, the
        // arrows depend on the page: only right on the first, only left on the last, both in
        // between. Example: with 3 pictures on index 2 (length minus one), turning them on shows
        // only the left arrow.
        vp_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (picture_list.length > 1) {
                    isShowArrow = isShowArrow ? false : true;
                    if (isShowArrow) {
                        if (vp_picture.getCurrentItem() == 0) {
                            iv_right.setVisibility(View.VISIBLE);
                            iv_left.setVisibility(View.GONE);
                        } else if (vp_picture.getCurrentItem() == picture_list.length - 1) {
                            iv_right.setVisibility(View.GONE);
                            iv_left.setVisibility(View.VISIBLE);
                        } else {
                            iv_right.setVisibility(View.VISIBLE);
                            iv_left.setVisibility(View.VISIBLE);
                        }
                    } else {
                        iv_right.setVisibility(View.GONE);
                        iv_left.setVisibility(View.GONE);
                    }
                }

            }
        });
        iv_left = (ImageView) findViewById(R.id.iv_left);
        iv_right = (ImageView) findViewById(R.id.iv_right);

        tv_username = (TextView) findViewById(R.id.tv_username);
        tv_createOn = (TextView) findViewById(R.id.tv_createOn);
        tv_description = (TextView) findViewById(R.id.tv_description);

        linear_comment_list = (LinearLayout) findViewById(R.id.linear_comment_list);
        tv_show_more = (TextView) findViewById(R.id.tv_show_more);
        tv_show_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rows 0 to 4 are always visible. Later rows stay hidden until this tap, and
                // isShowAll keeps them shown through reloads.
                int commentCount = comment_view_list.size();
                for (int i = 5; i < commentCount; i++) {
                    comment_view_list.get(i).setVisibility(View.VISIBLE);
                }
                view.setVisibility(View.GONE);
                isShowAll = true;
            }
        });
        scale_animation = AnimationUtils.loadAnimation(this, R.anim.scale_animation);

        tv_like_num = (TextView) findViewById(R.id.tv_like_num);
        iv_like = (ImageView) findViewById(R.id.iv_like);

        iv_bookmark = (ImageView) findViewById(R.id.iv_bookmark);

        iv_edit = (ImageView) findViewById(R.id.iv_edit);

        sv_blackboard_detail = (ScrollView) findViewById(R.id.sv_blackboard_detail);
        et_comment = (EmojiconEditText) findViewById(R.id.et_comment);
        et_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollToBottom();
            }
        });
        // Back on an empty field drops the reply target and hint. Returning false lets Back
        // continue to its normal handling.
        et_comment.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && et_comment.getText().toString().equals("")){
                    resetReply();
                }
                return false;
            }
        });

        iv_emoji = (ImageView) findViewById(R.id.iv_emoji);
        iv_emoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The emoji button switches between the emoji panel and the text keyboard, and
               // swaps its own icon to show the other choice.
               if (!popup.isShowing()) {
                    iv_emoji.setImageResource(R.drawable.keyboard);
                    /**
                     * If keyboard is visible, simply show the emoji popup
                     */
                    if (popup.isKeyBoardOpen()) {
                        popup.showAtBottom();
                    }

                    /**
                     * else, open the text keyboard first and immediately after that show the
                     * emoji popup
                     */
                    else {
                        et_comment.setFocusableInTouchMode(true);
                        et_comment.requestFocus();
                        // showAtBottomPending shows the panel only once the keyboard opens. That
                        // is why the keyboard is requested right after.
                        popup.showAtBottomPending();
                        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(et_comment,
                                InputMethodManager.SHOW_IMPLICIT);
                    }
                } else {
                    iv_emoji.setImageResource(R.drawable.emoji);
                    popup.dismiss();
                }
                scrollToBottom();
            }
        });

        // Give the topmost view of your activity layout hierarchy. This will be used to measure soft keyboard height
        popup = new EmojiconsPopup(findViewById(android.R.id.content), this);

        //Will automatically set size according to the soft keyboard size
        popup.setSizeForSoftKeyboard();

        // Backspace in the emoji popup deletes from the comment field
        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // Sends a synthetic DEL key press, so the character before the cursor is removed
                // just as the soft keyboard would remove it.
                KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                et_comment.dispatchKeyEvent(event);
            }
        });

        // To listen to emoji selection event
        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                {
                    if (et_comment == null || emojicon == null) {
                        return;
                    }
                    int start = et_comment.getSelectionStart();
                    int end = et_comment.getSelectionEnd();
                    // A negative selection start means no cursor, so the emoji is appended.
                    // Otherwise it replaces the selected range; min and max handle a backward
                    // selection. Example: start 7, end 3 replaces characters 3 to 7.
                    if (start < 0) {
                        et_comment.append(emojicon.getEmoji());
                    } else {
                        et_comment.getText().replace(Math.min(start, end),
                                Math.max(start, end),
                                emojicon.getEmoji(), 0,
                                emojicon.getEmoji().length());
                    }
                }
            }
        });

        // To listen to software keyboard open/close event
        popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

            @Override
            public void onKeyboardOpen(final int keyBoardHeight) {
            }

            @Override
            public void onKeyboardClose() {
                // Closing the keyboard also closes the emoji panel and restores the emoji icon.
                if (popup.isShowing()) {
                    popup.dismiss();
                    iv_emoji.setImageResource(R.drawable.emoji);
                }
            }
        });

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                iv_emoji.setImageResource(R.drawable.emoji);
            }
        });

        btn_send = (Button) findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field, as judged by StringUtil.is_et_empty, sends nothing.
                if (!StringUtil.is_et_empty(et_comment))
                    submit_comment(et_comment.getText().toString());
            }
        });

        tv_comment_num = (TextView) findViewById(R.id.tv_comment_num);

        iv_userPhoto = (ImageView) findViewById(R.id.iv_userPhoto);
        iv_gender = (ImageView) findViewById(R.id.iv_gender);
        tv_username = (TextView) findViewById(R.id.tv_username);
    }

    public void getPassData() {
        // The launching intent must carry extras with "userPostID". getExtras() returns null when
        // there are none, and the call here would then throw.
        userPostID = getIntent().getExtras().getString("userPostID");
    }

    /**
     * GETs the post for this user. The body is either the post as JSON with a commentList array,
     * or the literal text "null". Each successful load clears and rebuilds all comment rows, so
     * calling it again replaces the whole screen state. A network error closes the activity.
     */
    public void getUserPost() {
        String link = StringUtil.server() + "/api/UserPost/getUserPost?userPostID=" + userPostID + "&userID=" + SharedPreferencesUtil.getUserID();
        HttpRequest request = new HttpRequest(BlackboardDetailActivity.this, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                try {
                    // A "null" body opens a dialog that cannot be cancelled; its only button
                    // closes the activity.
                    if (response.equals("null")) {
                        android.app.AlertDialog.Builder deletedDialog = new android.app.AlertDialog.Builder(BlackboardDetailActivity.this);
                        deletedDialog.setTitle(ResourceUtil.get_str(R.string.alert_dialog_title_error_error));
                        deletedDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_error_post_not_found));
                        deletedDialog.setNegativeButton(ResourceUtil.get_str(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        });
                        deletedDialog.setCancelable(false);
                        deletedDialog.show();
                    } else {
                        // Clearing first stops repeated loads from stacking duplicate rows. The
                        // rows are cleared even if parsing below then fails.
                        clearData();

                        JSONObject blackboard = new JSONObject(response);

                        Gson gson = new Gson();
                        // Gson maps the whole object onto the bean. The ID is then set from the
                        // intent value.
                        blackboardBean = gson.fromJson(blackboard.toString(), BlackboardBean.class);
                        blackboardBean.setId(userPostID);

                        // Anonymous posts show a fixed icon and label and remove the profile click
                        // listeners.
                        if (blackboardBean.getPrivacy().equals("anonymous")) {
                            iv_userPhoto.setImageResource(R.drawable.anonymous_icon);
                            tv_username.setText(ResourceUtil.get_str(R.string.button_anonymous));
                            iv_userPhoto.setOnClickListener(null);
                            tv_username.setOnClickListener(null);
                        } else {
                            Glide.with(BlackboardDetailActivity.this)
                                    .load(StringUtil.server() + "/image/user/"+blackboardBean.getPhoto())
                                    .placeholder(R.drawable.icon)
                                    .animate(R.anim.fadein_animation)
                                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                    .transform(new CircleTransform(BlackboardDetailActivity.this))
                                    .into(iv_userPhoto);
                            tv_username.setText(blackboardBean.getUsername());

                            String gender = blackboardBean.getGender();
                            // A null gender clears the icon. A value other than "M" or "F" leaves
                            // the previous image unchanged.
                            if (gender == null) {
                                iv_gender.setImageResource(0);
                            } else if (gender.equals("M")) {
                                iv_gender.setImageResource(R.drawable.male);
                            } else if (gender.equals("F")) {
                                iv_gender.setImageResource(R.drawable.female);
                            }
                        }

                        // Example: "a.jpg,b.jpg" gives two pages and shows the right arrow. A
                        // single name gives one page and no arrows.
                        picture_list = blackboardBean.getPicture().split(",");

                        if (picture_list.length > 1)
                            iv_right.setVisibility(View.VISIBLE);

                        BlackboardPictureAdapter adapter = new BlackboardPictureAdapter(BlackboardDetailActivity.this, picture_list, blackboardBean.getTag());
                        vp_picture.setAdapter(adapter);

                        tv_description.setText(blackboardBean.getDescription());
                        String tagUser = blackboardBean.getTagUser();
                        // tagUser is comma-separated "name:userID" pairs. Each pair is appended
                        // after the description as " @name", with a TagSpan over "@name" only.
                        // Example: "amy:42" appends " @amy", the span covers indexes 1 to 5, and
                        // 42 goes to the span.
                        if (tagUser != null) {

                            String[] split_tagUser = tagUser.split(",");
                            SpannableStringBuilder sb = new SpannableStringBuilder();
                            sb.append(tv_description.getText().toString());
                            for (int i = 0; i < split_tagUser.length; i++) {
                                String[] split_tag = split_tagUser[i].split(":");
                                String username = " @" + split_tag[0];
                                int start = 1;
                                int end = username.length();
                                TagSpan ts = new TagSpan(BlackboardDetailActivity.this, split_tag[1], R.color.orange);
                                SpannableString ss1 = new SpannableString(username);
                                ss1.setSpan(ts, start, end, 0);
                                sb.append(ss1);
                            }
                            tv_description.setText(sb);
                        }
                        // The server timestamp uses 'T' between date and time. It is replaced with
                        // a space before StringUtil.day_diff turns it into relative text.
                        tv_createOn.setText(StringUtil.day_diff(blackboardBean.getCreateOn().replace("T", " ")));
                        // These counts are set as strings. like() and liked_list later read the
                        // like count back from this view.
                        tv_like_num.setText(blackboardBean.getLikeNum());
                        tv_comment_num.setText(blackboardBean.getCommentNum());

                        if (blackboardBean.getIsLiked()) {
                            iv_like.setImageBitmap(ImageUtil.getLocalBitmap(BlackboardDetailActivity.this, R.drawable.liked));
                        } else {
                            iv_like.setImageBitmap(ImageUtil.getLocalBitmap(BlackboardDetailActivity.this, R.drawable.like));
                        }
                        if (blackboardBean.getIsBookmark()) {
                            iv_bookmark.setImageBitmap(ImageUtil.getLocalBitmap(BlackboardDetailActivity.this, R.drawable.is_bookmark));
                        } else {
                            iv_bookmark.setImageBitmap(ImageUtil.getLocalBitmap(BlackboardDetailActivity.this, R.drawable.bookmark));
                        }

                        // The edit icon appears only when the current user wrote the post.
                        if (blackboardBean.getUserID().equals(SharedPreferencesUtil.getUserID()))
                            iv_edit.setVisibility(View.VISIBLE);

                        JSONArray ja_comment_list = blackboard.getJSONArray("commentList");
                        // The TypeToken carries the generic list type, so Gson builds
                        // BlackboardCommentBean elements rather than plain maps.
                        Type collectionType = new TypeToken<List<BlackboardCommentBean>>() {
                        }.getType();
                        ArrayList<BlackboardCommentBean> comment_list2 = gson.fromJson(ja_comment_list.toString(), collectionType);
                        comment_list.addAll(comment_list2);

                        int count = comment_list.size();
                        // Each comment becomes one row. Index i is stored as the tag of the row,
                        // the comment text and the photo. Click handlers look the comment up in
                        // comment_list by that tag instead of holding the comment itself.
                        for (int i = 0; i < count; i++) {
                            final BlackboardCommentBean comment = comment_list.get(i);

                            View v = getLayoutInflater().inflate(R.layout.item_blackboard_comment, null);

                            final EmojiconTextView tv_username = (EmojiconTextView) v.findViewById(R.id.tv_username);

                            final String username = comment.getUsername();
                            tv_username.setText(username);

                            // comment.getId() is the commenter's user ID; it is also passed as
                            // "userID" to UserInfo below. Tapping a row whose comment is by
                            // someone else starts a reply to that person.
                            if (!comment.getId().equals(SharedPreferencesUtil.getUserID().toString())) {
                                v.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        TextView tv = (TextView) view.findViewById(R.id.tv_username);
                                        ViewUtil.showKeyboard(BlackboardDetailActivity.this, et_comment, true);
                                        // The reply target changes only while the field is empty.
                                        // The hint and replyUser use the same "name:userID" form
                                        // that rows later parse back out of getReplyUser.
                                        if (et_comment.getText().toString().equals("")) {
                                            et_comment.setHint(ResourceUtil.get_str(R.string.hint_post_reply) + tv.getText().toString());
                                            BlackboardCommentBean cb = comment_list.get(Integer.parseInt(view.getTag().toString()));
                                            replyUser = cb.getUsername() + ":" + cb.getId();
                                            et_comment.setText("");
                                            scrollToBottom();
                                        }
                                    }
                                });
                            }

                            ImageView iv_userPhoto = (ImageView) v.findViewById(R.id.iv_userPhoto);
                            final String photo = comment.getPhoto();
                            Glide.with(BlackboardDetailActivity.this)
                                    .load(StringUtil.server() + "/image/user/" + photo)
                                    .placeholder(R.drawable.icon)
                                    .animate(R.anim.fadein_animation)
                                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                    .transform(new CircleTransform(BlackboardDetailActivity.this))
                                    .into(iv_userPhoto);
                            iv_userPhoto.setTag(i);
                            iv_userPhoto.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    BlackboardCommentBean cb = comment_list.get(Integer.parseInt(view.getTag().toString()));
                                    Bundle b = new Bundle();
                                    b.putString("userID", cb.getId());
                                    IntentUtil.startActivityWithBundle(BlackboardDetailActivity.this, UserInfo.class, b);
                                }
                            });

                            ImageView iv_gender = (ImageView) v.findViewById(R.id.iv_gender);
                            String gender_comment = comment.getGender();
                            if (gender_comment == null) {
                                iv_gender.setImageResource(0);
                            } else if (gender_comment.equals("M")) {
                                iv_gender.setImageResource(R.drawable.male);
                            } else if (gender_comment.equals("F")) {
                                iv_gender.setImageResource(R.drawable.female);
                            }

                            TextView tv_createOn = (TextView) v.findViewById(R.id.tv_createOn);
                            tv_createOn.setText(StringUtil.day_diff(comment.getCreateOn().replace("T", " ")));

                            TextView tv_floor = (TextView) v.findViewById(R.id.tv_floor);
                            // Floor numbers count down from the list size. With 3 comments the
                            // rows read 3, 2, 1, so the first comment in the list gets the highest
                            // floor.
                            tv_floor.setText((count - i) + ResourceUtil.get_str(R.string.floor));

                            TextView tv_comment = (TextView) v.findViewById(R.id.tv_comment);

                            String comment_str = comment.getComment();
                            String replyUser = comment.getReplyUser();
                            SpannableStringBuilder sb = new SpannableStringBuilder();
                            // A reply shows "@name " before the text, with the span ending before
                            // the trailing space. Example: "bob:7" gives "@bob ", spanning 0 to 4
                            // and linking user 7.
                            if (replyUser != null) {
                                String[] split_tag = replyUser.split(":");
                                String replyUsername = "@" + split_tag[0] + " ";
                                int start = 0;
                                int end = replyUsername.length() - 1;
                                TagSpan ts = new TagSpan(BlackboardDetailActivity.this, split_tag[1], R.color.orange);
                                SpannableString ss1 = new SpannableString(replyUsername);
                                ss1.setSpan(ts, start, end, 0);
                                sb.append(ss1);
                            }
                            if (comment_str != null)
                                sb.append(comment_str);
                            tv_comment.setText(sb);

                            tv_comment.setTag(i);
                            v.setTag(i);

                            // Long-press deletion is offered to the post's author on every
                            // comment, and to a commenter on their own comments.
                            if (blackboardBean.getUserID().equals(SharedPreferencesUtil.getUserID().toString()) || comment.getId().equals(SharedPreferencesUtil.getUserID().toString()))
                                v.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View view) {
                                        final BlackboardCommentBean cb = comment_list.get(Integer.parseInt(view.getTag().toString()));
                                        android.app.AlertDialog.Builder confirmDialog = new android.app.AlertDialog.Builder(BlackboardDetailActivity.this);
                                        confirmDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_delete_comment));
                                        confirmDialog.setCancelable(false);
                                        confirmDialog.setPositiveButton(ResourceUtil.get_str(R.string.yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // The comment ID is parsed to an int. delete_comment
                                                // reloads the post if the server confirms.
                                                delete_comment(Integer.parseInt(cb.getCommentID()));
                                            }
                                        });
                                        confirmDialog.setNegativeButton(ResourceUtil.get_str(R.string.no), null);
                                        confirmDialog.show();
                                        return true;
                                    }
                                });

                            linear_comment_list.addView(v);

                            comment_view_list.add(v);
                            // Rows from the sixth on start hidden unless the user has already
                            // expanded the list.
                            if (!isShowAll) {
                                if (i >= 5) v.setVisibility(View.GONE);
                            }
                        }

                        // The scroll happens once, after a sent comment, and then the flag is
                        // cleared.
                        if (isSendComment) {
                            scrollToBottom();
                            isSendComment = false;
                        }

                        // "Show more" appears only when there are more than five comments and the
                        // list is not yet expanded.
                        if (!isShowAll) {
                            if (ja_comment_list.length() <= 5) {
                                tv_show_more.setVisibility(View.GONE);
                            } else {
                                tv_show_more.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed body is only printed. Because clearData already ran, the comment
                    // list stays empty until the next load.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network failure while loading closes the screen.
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                ConnectionFailDialog connectionFailDialog = new ConnectionFailDialog(BlackboardDetailActivity.this);
                finish();
            }
        }, false);
        request.setTag(this);
        mQueue.add(request);
    }

    /**
     * POSTs the deletion by comment ID. On "true" it shows a toast and reloads everything. Any
     * other body only dismisses the progress dialog. A network error shows the connection dialog
     * and keeps the screen open.
     */
    public void delete_comment(int commentID) {
        pDialog.setMessage(ResourceUtil.get_str(R.string.progress_dialog_message_deleting));
        pDialog.show();
        String link = StringUtil.server() + "/api/UserPostComment/deleteComment?commentID=" + commentID;
        HttpRequest request = new HttpRequest(BlackboardDetailActivity.this, Request.Method.POST, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pDialog.dismiss();
                Boolean isSuccess = Boolean.valueOf(response);
                if (isSuccess) {
                    Toast.makeText(BlackboardDetailActivity.this, ResourceUtil.get_str(R.string.toast_success_delete), Toast.LENGTH_SHORT).show();
                    getUserPost();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                ConnectionFailDialog connectionFailDialog = new ConnectionFailDialog(BlackboardDetailActivity.this);
                connectionFailDialog.show();
            }
        }, true);
        request.setTag(this);
        mQueue.add(request);
    }

    /**
     * POSTs the comment as form fields. Any non-null reply sets isSendComment and reloads, so the
     * refreshed list scrolls to the bottom. A "true" reply also clears the field and the reply
     * target. Anything else shows the toast_fail_comment_too_fast message and keeps the text for
     * another try.
     */
    public void submit_comment(final String comment) {
        pDialog.setTitle(ResourceUtil.get_str(R.string.progress_dialog_title_please_wait));
        pDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_sending));
        pDialog.show();
        String link = StringUtil.server() + "/api/UserPostComment/createComment";
        HttpRequest request = new HttpRequest(BlackboardDetailActivity.this, Request.Method.POST, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pDialog.dismiss();
                if (response != null) {
                    isSendComment = true;
                    getUserPost();
                    Boolean isSuccess = Boolean.valueOf(response);
                    if (isSuccess) {
                        MobclickAgent.onEvent(BlackboardDetailActivity.this, "blackboard_comment");
                        et_comment.setText("");
                        resetReply();
                    } else {
                        Toast.makeText(BlackboardDetailActivity.this, ResourceUtil.get_str(R.string.toast_fail_comment_too_fast), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                ConnectionFailDialog connectionFailDialog = new ConnectionFailDialog(BlackboardDetailActivity.this);
                connectionFailDialog.show();
            }
        }, true) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("userPostID", userPostID);
                map.put("userID", SharedPreferencesUtil.getUserID());
                map.put("comment", comment);
                if (replyUser != null) {
                    map.put("replyUser", replyUser);
                }
                return map;
            }
        };
        request.setTag(this);
        mQueue.add(request);
    }


    /**
     * Shows the edit and delete menu. Item IDs it does not know return false, so the click is left
     * unhandled.
     */
    public void show_menu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.menu_blackboard, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = true;
                switch (item.getItemId()) {
                    case R.id.menu_edit: {
                        editUserPost();
                        break;
                    }
                    case R.id.menu_delete: {
                        confirm_delete_post();
                        break;
                    }
                    default:
                        result = false;
                }
                return result;
            }
        });
        popup.show();
    }

    public void editUserPost() {
        Bundle b = new Bundle();
        b.putString("type", "edit");
        b.putSerializable("blackboardBean", blackboardBean);
        // The post bean goes in the bundle. Request code 1589 matches onActivityResult, which
        // reloads the post on return.
        IntentUtil.startActivityWithBundleForResult(this, CreateBlackboardActivity.class, b, 1589);
    }

    /**
     * The post is deleted only after the user confirms in a dialog that cannot be cancelled.
     */
    public void confirm_delete_post() {
        android.app.AlertDialog.Builder confirmDialog = new android.app.AlertDialog.Builder(this);
        confirmDialog.setTitle(ResourceUtil.get_str(R.string.alert_dialog_title_confirm_delete));
        confirmDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_confirm_delete_post));
        confirmDialog.setPositiveButton(ResourceUtil.get_str(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteUserPost();
            }
        });
        confirmDialog.setNegativeButton(ResourceUtil.get_str(R.string.cancel), null);
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    /**
     * On "true", the activity returns result code 1 with its own launch intent and finishes. Any
     * other reply shows a failure toast and stays. A network error shows a dialog whose confirm
     * button closes the screen.
     */
    public void deleteUserPost() {
        pDialog.setTitle(ResourceUtil.get_str(R.string.progress_dialog_title_please_wait));
        pDialog.setMessage(ResourceUtil.get_str(R.string.progress_dialog_message_deleting));
        pDialog.show();
        String link = StringUtil.server() + "/api/UserPost/deleteUserPost?userPostID=" + userPostID;
        HttpRequest request = new HttpRequest(BlackboardDetailActivity.this, Request.Method.POST, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pDialog.dismiss();
                if (!Boolean.valueOf(response)) {
                    Toast.makeText(BlackboardDetailActivity.this, ResourceUtil.get_str(R.string.toast_fail_delete), Toast.LENGTH_LONG).show();
                    return;
                }
                MobclickAgent.onEvent(BlackboardDetailActivity.this, "delete_post");
                Toast.makeText(BlackboardDetailActivity.this, ResourceUtil.get_str(R.string.toast_success_delete), Toast.LENGTH_LONG).show();
                Intent i = getIntent();
                BlackboardDetailActivity.this.setResult(1, i);
                BlackboardDetailActivity.this.finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                ConnectionFailDialog connectionFailDialog = new ConnectionFailDialog(BlackboardDetailActivity.this);
                connectionFailDialog.setNegativeButton(ResourceUtil.get_str(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).show();
            }
        }, true);
        request.setTag(this);
        mQueue.add(request);
    }

    /**
     * The two lists and the row container must be emptied together, so the index tags on new rows
     * match comment_list.
     */
    public void clearData() {
        comment_view_list.clear();
        linear_comment_list.removeAllViews();
        comment_list.clear();
    }

    public void liked_list(View v) {
        // The likers list opens only when the shown count is not "0".
        if (!tv_like_num.getText().toString().equals("0")) {
            Bundle b = new Bundle();
            b.putString("userPostID", userPostID);
            b.putString("type", ResourceUtil.get_str(R.string.action_bar_title_liked_user));
            IntentUtil.startActivityWithBundle(this, UserList.class, b);
        }
    }

    // item_blackboard_comment's username (android:onClick): the row's own reply
    public void reply_user(View view) {
        // Finds the row whose username view was tapped and runs that row's click handler. Own
        // comments have no handler, so tapping their name does nothing.
        for (View v : comment_view_list) {
            if (v.findViewById(R.id.tv_username) == view) v.performClick();
        }
    }

    public void user_info(View v) {
        // Opens the author's profile. An exception, such as a tap before the post has loaded, is
        // printed and ignored.
        try {
            Bundle b = new Bundle();
            b.putString("userID", blackboardBean.getUserID());
            IntentUtil.startActivityWithBundle(BlackboardDetailActivity.this, UserInfo.class, b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the current page through a view tagged with its position, captures it from the drawing
     * cache, scales it to 640 by 640 and saves it as a JPEG of quality 100 under NightCat in
     * external storage. It then opens the share page with the file path. If no tagged page view is
     * found, nothing happens.
     */
    public void more(View v) {
        Bundle b = new Bundle();
        View picture_view = vp_picture.findViewWithTag(vp_picture.getCurrentItem());
        if (picture_view != null) {
            picture_view.setDrawingCacheEnabled(true);
            picture_view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            Bitmap bitmap = Bitmap.createScaledBitmap(picture_view.getDrawingCache(), 640, 640, true);
            String filename = "IMG_" + System.currentTimeMillis() + ".jpg";
            // createNewFile throws IOException when the NightCat folder is missing. That case
            // takes the catch path and nothing is shared.
            File f = new File(Environment.getExternalStorageDirectory() + "/NightCat", filename);
            try {
                f.createNewFile();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] bitmapdata = bos.toByteArray();
                FileOutputStream fos = new FileOutputStream(f);
                try {
                    fos.write(bitmapdata);
                    fos.flush();
                } finally {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The drawing cache is turned off on both the failure and the success path, so the
                // page view does not keep the captured bitmap.
                picture_view.setDrawingCacheEnabled(false);
                return;     // no picture to share
            }
            picture_view.setDrawingCacheEnabled(false);
            b.putString("picture_local_path", f.getAbsolutePath());
            IntentUtil.startActivityWithBundle(this, SharePageActivity.class, b);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the edit screen, whatever the result code, reloads the post.
        if (requestCode == 1589) {
            getUserPost();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                if (!ViewUtil.isPointInsideView(ev.getRawX(), ev.getRawY(), et_comment) && !ViewUtil.isPointInsideView(ev.getRawX(), ev.getRawY(), btn_send) && !ViewUtil.isPointInsideView(ev.getRawX(), ev.getRawY(), iv_emoji)) {
                    iv_emoji.setImageResource(R.drawable.emoji);
                    ViewUtil.showKeyboard(BlackboardDetailActivity.this, null, false);
                    if(et_comment.getText().toString().equals("")){
                        resetReply();
                    }
                }
            }
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {

        }
        return true;
    }

    public void scrollToBottom() {
        // The scroll waits 350 ms, so it runs after new rows or a keyboard resize have changed the
        // layout within that time.
        sv_blackboard_detail.postDelayed(new Runnable() {
            @Override
            public void run() {
                sv_blackboard_detail.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 350);
    }

    /**
     * Restores the default hint and clears the target, so the next submit is a plain comment.
     */
    public void resetReply(){
        et_comment.setHint("留言");
        replyUser = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every request tagged with this activity. Volley does not deliver callbacks for
        // cancelled requests, so none reach a stopped screen.
        mQueue.cancelAll(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatcher threads once the activity is gone.
        mQueue.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts page timing under the same page name that onPause ends, so each visit is paired.
        MobclickAgent.onPageStart("黑板评论");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("黑板评论");
        MobclickAgent.onPause(this);
    }

    /**
     * Keeps the arrows in step with the selected page, using the same first, middle and last rule
     * as the pager tap. Selecting a page sets the arrows whatever the value of isShowArrow.
     */
    private class PagerChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int page) {
            if (page == 0) {
                iv_left.setVisibility(View.GONE);
                iv_right.setVisibility(View.VISIBLE);
            } else if (page == picture_list.length - 1) {
                iv_left.setVisibility(View.VISIBLE);
                iv_right.setVisibility(View.GONE);
            } else {
                iv_left.setVisibility(View.VISIBLE);
                iv_right.setVisibility(View.VISIBLE);
            }
        }
    }
}
