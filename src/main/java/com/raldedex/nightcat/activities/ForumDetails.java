/*
 * Shows one forum topic with its comments and lets the user comment, reply, delete comments, and
 * edit or delete the topic. onCreate wires the views, reads the topic ID from the launching intent
 * and fetches the topic. The server's JSON fills forumBean and forumComment_list, which the list
 * header and ForumCommentAdapter then render. Every request is tagged with the activity, and the
 * comment actions end by calling getForumComment again, so the screen always redraws from fresh
 * server data. replyUser and the input hint together hold the reply state: tapping another user's
 * comment sets it, and resetReply clears it.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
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
import com.raldedex.nightcat.adapter.ForumCommentAdapter;
import com.raldedex.nightcat.bean.ForumBean;
import com.raldedex.nightcat.bean.ForumCommentBean;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.util.StringUtil;
import com.raldedex.nightcat.util.ViewUtil;
import com.raldedex.nightcat.widget.CircleTransform;
import com.raldedex.nightcat.widget.ConnectionFailDialog;
import com.raldedex.nightcat.widget.HttpRequest;
import com.raldedex.nightcat.widget.LoadingDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumDetails extends Activity {
    /**
     * Volley queue shared by all requests; each request is tagged with this activity so onStop can
     * cancel whatever is still pending.
     */
    private RequestQueue mQueue;
    /**
     * Topic header added as the list's first row, so list position p maps to forumComment_list
     * index p - 1.
     */
    private View header;
    private ListView listview;
    private ForumCommentAdapter adapter;
    private String forumTopicID;
    private LoadingDialog loadingDialog;
    /**
     * Backing list handed to the adapter; each fetch clears and refills it in place rather than
     * replacing it, so the adapter keeps seeing the same instance.
     */
    private ArrayList<ForumCommentBean> forumComment_list = new ArrayList<ForumCommentBean>();
    /**
     * Starts as an empty bean and is replaced by the parsed topic on each successful fetch; click
     * handlers read the field when clicked, so they see the latest topic.
     */
    private ForumBean forumBean = new ForumBean();
    private EmojiconEditText et_comment;
    private ImageView iv_emoji,iv_more;
    private Button btn_send;
    /**
     * Reply target in the form "username:userID"; it is sent with the next comment only while
     * non-null.
     */
    private String replyUser;
    private EmojiconsPopup popup;
    /**
     * Set when a post response arrives, so the refresh that follows scrolls to the newest comment;
     * cleared again once used.
     */
    private Boolean isScrollToBottom=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_details);

        // Views and the adapter must exist before the fetch, because the response callback updates
        // the header and notifies the adapter.
        registerID();
        getPassData();
        loadingDialog.show();
        // true asks the server to count this opening as a view; later refreshes pass false so
        // posting, deleting or editing does not raise the count.
        getForumComment(true);
    }

    public void registerID() {
        mQueue = Volley.newRequestQueue(this);
        loadingDialog = new LoadingDialog(this);
        listview = (ListView) findViewById(R.id.forum_details_listview);
        initHeaderView();
        adapter = new ForumCommentAdapter(this, forumComment_list);
        listview.setAdapter(adapter);
        // A long press offers deletion, but only to the comment's author or the topic's owner.
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                // position 代表所选的行的索引(第几行)，而id代表该行的数据的索引（第几条数据）
                // 但由于Header存在,需要-1,才是对应的数据

                if (position != 0) {
                    // Position 0 is the header and is skipped; position 3, for example, is comment
                    // index 2.
                    final ForumCommentBean fcb = forumComment_list.get(position - 1);
                    // Either the current user wrote this comment or owns the topic; everyone else
                    // gets no dialog at all.
                    if (fcb.getUserID().equals(SharedPreferencesUtil.getUserID()) || forumBean.getUserID().equals(SharedPreferencesUtil.getUserID())) {
                        android.app.AlertDialog.Builder confirmDialog = new android.app.AlertDialog.Builder(ForumDetails.this);
                        confirmDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_delete_comment));
                        confirmDialog.setCancelable(false);
                        confirmDialog.setPositiveButton(ResourceUtil.get_str(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The bean keeps the ID as a string, so it is parsed to int for
                                // the request, which refreshes the list on success.
                                delete_comment(Integer.parseInt(fcb.getId()));
                            }
                        });
                        confirmDialog.setNegativeButton(ResourceUtil.get_str(R.string.no), null);
                        confirmDialog.show();
                    }
                }
                // Returning false leaves the long press reported as not consumed.
                return false;
            }
        });

        // Tapping someone else's comment prepares a reply to that user.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (position != 0) {
                    ForumCommentBean fcb = forumComment_list.get(position - 1);
                    String userID = fcb.getUserID();
                    // Tapping one's own comment does nothing, so a user never becomes their own
                    // reply target.
                    if (!userID.equals(SharedPreferencesUtil.getUserID())) {
                        ViewUtil.showKeyboard(ForumDetails.this,et_comment,true);
                        // The keyboard opens either way, but the reply target only changes while
                        // the input is empty, so a half-written comment keeps its current target.
                        if(et_comment.getText().toString().equals("")){
                            et_comment.setHint(ResourceUtil.get_str(R.string.hint_post_reply) + fcb.getUsername());
                            // For a commenter named "amy" with ID "42" this becomes "amy:42".
                            replyUser = fcb.getUsername() + ":" + fcb.getUserID();
                            et_comment.setText("");
                            scrollToBottom();
                        }
                    }
                }
            }
        });
        // et_comment is assigned after the list listeners above are created; they only read it on
        // a click, by which time it is set.
        btn_send = (Button)findViewById(R.id.btn_send);
        et_comment = (EmojiconEditText)findViewById(R.id.et_comment);
        et_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollToBottom();
            }
        });
        // Back on an empty input also drops the reply target; returning false lets the key's
        // normal handling continue.
        et_comment.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                //点击返回
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK  && et_comment.getText().toString().equals("")) {
                    resetReply();
                }
                return false;
            }
        });
        iv_emoji=(ImageView) findViewById(R.id.iv_emoji);
        // Toggles between the emoji popup and the text keyboard; the icon shows what the next tap
        // will switch to.
        iv_emoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollToBottom();
                if (!popup.isShowing()) {

                    //If keyboard is visible, simply show the emoji popup
                    iv_emoji.setImageResource(R.drawable.keyboard);
                    // With the keyboard already open, the popup can be placed at once over its
                    // area.
                    if (popup.isKeyBoardOpen()) {
                        popup.showAtBottom();
                    }

                    //else, open the text keyboard first and immediately after that show the emoji popup
                    else {
                        // With the keyboard closed, the field is focused, the popup is marked
                        // pending and the soft keyboard is requested, so the popup appears once
                        // the keyboard opens.
                        et_comment.setFocusableInTouchMode(true);
                        et_comment.requestFocus();
                        popup.showAtBottomPending();
                        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(et_comment, InputMethodManager.SHOW_IMPLICIT);
                    }
                }

                //If popup is showing, simply dismiss it to show the undelying text keyboard
                else {
                    // Dismissing the popup uncovers the keyboard beneath it.
                    iv_emoji.setImageResource(R.drawable.emoji);
                    popup.dismiss();
                }
            }
        });

        //Creating the emojicon
        popup = new EmojiconsPopup(findViewById(android.R.id.content), this);
        // The popup is sized to match the soft keyboard so it can sit in the keyboard's place.
        popup.setSizeForSoftKeyboard();

        //Backspace on the emoji popup deletes a character in the comment field
        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // A synthetic DEL key-down makes the field delete just as it would for a backspace
                // from the keyboard, at the cursor or over a selection.
                KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                et_comment.dispatchKeyEvent(event);
            }
        });

        //Insert the clicked emoji at the cursor, replacing any selection
        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                if (et_comment == null || emojicon == null) {
                    return;
                }
                int start = et_comment.getSelectionStart();
                int end = et_comment.getSelectionEnd();

                // A negative start means the field has no cursor, so the emoji goes at the end.
                if (start < 0) {
                    et_comment.append(emojicon.getEmoji());
                } else {
                    // min and max put the selection in order; a selection from 7 back to 3 is
                    // replaced over 3..7 by the emoji.
                    et_comment.getText().replace(Math.min(start, end),
                            Math.max(start, end), emojicon.getEmoji(), 0,
                            emojicon.getEmoji().length());
                }
            }
        });
        //If the text keyboard closes, also dismiss the emoji popup
        popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
            @Override
            public void onKeyboardOpen(int keyBoardHeight) {
            }

            @Override
            public void onKeyboardClose() {

                // When the keyboard closes, an open popup is closed too and the icon set back to
                // the emoji face.
                if (popup.isShowing()) {
                    popup.dismiss();
                    iv_emoji.setImageResource(R.drawable.emoji);
                }
            }
        });
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Resets the icon on every dismissal, including the one from the emoji button's
                // own else branch.
                iv_emoji.setImageResource(R.drawable.emoji);
            }
        });
    }

    public void getPassData() {
        // The launcher must pass "forumTopicID" in the extras; every request URL below uses it.
        Bundle b = this.getIntent().getExtras();
        forumTopicID = b.getString("forumTopicID");
    }

    public void clearData() {
        forumComment_list.clear();
    }

    public void getForumComment(Boolean isIncreaseViewCount) {
        // For topic 12 on first load this ends in "?forumTopicID=12&isIncreaseViewCount=true",
        // since the Boolean is concatenated as true or false.
        String link = StringUtil.server() + "/api/ForumComment/getForumCommentList" + "?forumTopicID=" + forumTopicID + "&isIncreaseViewCount=" + isIncreaseViewCount;
        HttpRequest request = new HttpRequest(this, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The loading dialog is only shown for the first load; refreshes find it already
                // dismissed.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                try {
                    // A body of the literal text "null" means the topic was not found; the dialog
                    // cannot be cancelled, so its only way out closes the screen.
                    if (response.equals("null")) {
                        android.app.AlertDialog.Builder deletedDialog = new android.app.AlertDialog.Builder(ForumDetails.this);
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
                        // Cleared just before refilling, so the list holds only the latest server
                        // data instead of appending duplicates.
                        clearData();

                        JSONObject forum = new JSONObject(response);
                        JSONArray comment_list = forum.getJSONArray("commentList");

                        Gson gson = new Gson();
                        // The whole object maps to ForumBean, while commentList is parsed
                        // separately through a TypeToken, because a generic list type cannot be
                        // passed as a plain class.
                        forumBean = gson.fromJson(forum.toString(), ForumBean.class);

                        TypeToken<List<ForumCommentBean>> forumComment_typeToken = new TypeToken<List<ForumCommentBean>>() {
                        };
                        forumComment_list.addAll(gson.fromJson(comment_list.toString(), forumComment_typeToken.getType()));
                        // The header is updated after the list is filled because its comment count
                        // is taken from the list size.
                        updateHeaderView();
                        adapter.notifyDataSetChanged();
                        // Only the refresh that follows a post scrolls down; other refreshes keep
                        // the user's position.
                        if(isScrollToBottom){
                            isScrollToBottom=false;
                            scrollToBottom();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // When the load fails there is nothing to show, so confirming the dialog closes
                // the screen.
                new ConnectionFailDialog(ForumDetails.this).setNegativeButton(ResourceUtil.get_str(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).show();
            }
        }, false);
        // The tag lets onStop cancel this request.
        request.setTag(this);
        mQueue.add(request);
    }

    public void initHeaderView() {
        // The header view is kept in a field so updateHeaderView can look up its children on every
        // refresh.
        header = LayoutInflater.from(this).inflate(R.layout.header_forum_details, null);
        iv_more=(ImageView)header.findViewById(R.id.iv_more);
        iv_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_menu(iv_more);
            }
        });
        ImageView iv_userPhoto =(ImageView)header.findViewById(R.id.iv_userPhoto);
        iv_userPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a named poster's profile opens; anonymous posts do nothing, and so does a
                // tap before the first load, while privacy is still null.
                String privacy = forumBean.getPrivacy();
                if (privacy != null && !privacy.equals("anonymous")) {
                    Bundle b = new Bundle();
                    b.putString("userID", forumBean.getUserID());
                    IntentUtil.startActivityWithBundle(ForumDetails.this, UserInfo.class, b);
                }
            }
        });
        TextView tv_username =(TextView)header.findViewById(R.id.tv_username);
        tv_username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String privacy = forumBean.getPrivacy();
                if (privacy != null && !privacy.equals("anonymous")) {
                    Bundle b = new Bundle();
                    b.putString("userID", forumBean.getUserID());
                    IntentUtil.startActivityWithBundle(ForumDetails.this, UserInfo.class, b);
                }
            }
        });

        // Runs from registerID before setAdapter, the order older ListView versions require for
        // header views.
        listview.addHeaderView(header);
    }

    public void updateHeaderView() {

        // The edit/delete menu button is shown only to the topic's owner.
        if (forumBean.getUserID().equals(SharedPreferencesUtil.getUserID())) {
            iv_more.setVisibility(View.VISIBLE);
        } else {
            iv_more.setVisibility(View.GONE);
        }

        TextView tv_title = (TextView) header.findViewById(R.id.tv_title);
        tv_title.setText(forumBean.getTitle());

        TextView tv_description = (TextView) header.findViewById(R.id.tv_description);
        tv_description.setText(forumBean.getDescription());

        TextView tv_username = (TextView) header.findViewById(R.id.tv_username);
        ImageView iv_userPhoto = (ImageView) header.findViewById(R.id.iv_userPhoto);
        ImageView iv_gender = (ImageView) header.findViewById(R.id.iv_gender);

        String privacy = forumBean.getPrivacy();
        // Anonymous posts hide the poster's identity behind a generic label and icon, and clear
        // the gender image.
        if (privacy != null && privacy.equals("anonymous")) {
            tv_username.setText(ResourceUtil.get_str(R.string.button_anonymous));
            iv_userPhoto.setImageResource(R.drawable.anonymous_icon);
            iv_gender.setImageResource(0);

        } else {
            tv_username.setText(forumBean.getUsername());
            // The avatar is loaded from the server's user image path, cropped to a circle, with
            // the transformed result cached on disk.
            Glide.with(this).load(StringUtil.server() + "/image/user/" + forumBean.getPhoto())
                    .placeholder(R.drawable.icon)
                    .animate(R.anim.fadein_animation)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .transform(new CircleTransform(this))
                    .into(iv_userPhoto);
            String gender = forumBean.getGender();
            // Values other than null, "M" or "F" leave the gender image as it was.
            if (gender == null) {
                iv_gender.setImageResource(0);
            } else if (gender.equals("M")) {
                iv_gender.setImageResource(R.drawable.male);
            } else if (gender.equals("F")) {
                iv_gender.setImageResource(R.drawable.female);
            }
        }

        TextView tv_createOn = (TextView) header.findViewById(R.id.tv_createOn);
        tv_createOn.setText(StringUtil.calculate_end_time());

        TextView tv_commentCount = (TextView) header.findViewById(R.id.tv_commentCount);
        // The count comes from the loaded comment list, not from a server field.
        int commentCount = forumComment_list.size();
        // Four or more digits means 1000 or more: 999 shows "999", while 1000 has four digits and
        // shows "999+".
        if (("" + commentCount).length() >= 4) {
            tv_commentCount.setText("999+");
        } else {
            tv_commentCount.setText("" + commentCount);
        }

        TextView tv_viewCount = (TextView) header.findViewById(R.id.tv_viewCount);
        String viewCount = forumBean.getViewCount();
        // viewCount arrives as a string and follows the same four-character rule, so "1500" shows
        // "999+".
        if (viewCount.length() >= 4) {
            tv_viewCount.setText("999+");
        } else {
            tv_viewCount.setText(viewCount);
        }
    }

    public void create_comment(View v){
        // An empty input sends nothing.
        if(!StringUtil.is_et_empty(et_comment)){
            // Send stays disabled until a response or error arrives, so one comment cannot be
            // posted twice by repeated taps.
            btn_send.setEnabled(false);
            String link =StringUtil.server() + "/api/ForumComment/createForumComment";
            HttpRequest request = new HttpRequest(this, Request.Method.POST, link, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Set before the refresh below so the refreshed list scrolls to the new
                    // comment.
                    isScrollToBottom=true;
                    btn_send.setEnabled(true);
                    // Boolean.valueOf is true only for "true", ignoring case; any other body shows
                    // the too-fast toast.
                    Boolean isSuccess = Boolean.valueOf(response);
                    if (isSuccess) {
                        MobclickAgent.onEvent(ForumDetails.this, "forum_comment");
                        // Text and reply target are cleared only on success, so a rejected comment
                        // stays in the field to be sent again.
                        et_comment.setText("");
                        resetReply();
                    } else {
                        Toast.makeText(ForumDetails.this, ResourceUtil.get_str(R.string.toast_fail_comment_too_fast), Toast.LENGTH_SHORT).show();
                    }
                    // The list is refreshed whether or not the post succeeded.
                    getForumComment(false);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    btn_send.setEnabled(true);
                }
            }, true){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<>();
                    map.put("forumTopicID", forumTopicID);
                    map.put("userID", SharedPreferencesUtil.getUserID());
                    map.put("comment", et_comment.getText().toString());
                    if(replyUser!=null){
                        map.put("replyUser", replyUser);
                    }
                    return map;
                }
            };
            request.setTag(this);
            mQueue.add(request);
        }
    }

    public void delete_comment(int forumCommentID) {
        // The comment ID goes in the query string of a POST.
        String link = StringUtil.server() + "/api/ForumComment/deleteForumComment" + "?forumCommentID=" + forumCommentID;
        HttpRequest request = new HttpRequest(this, Request.Method.POST, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Boolean isSuccess = Boolean.valueOf(response);
                // A false response changes nothing, and the list is not refreshed.
                if (isSuccess) {
                    Toast.makeText(ForumDetails.this, ResourceUtil.get_str(R.string.toast_success_delete), Toast.LENGTH_SHORT).show();
                    getForumComment(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                new ConnectionFailDialog(ForumDetails.this).show();
            }
        }, true);
        request.setTag(this);
        mQueue.add(request);
    }

    public void confirm_delete_forumTopic() {
        android.app.AlertDialog.Builder confirmDialog = new android.app.AlertDialog.Builder(ForumDetails.this);
        confirmDialog.setTitle(ResourceUtil.get_str(R.string.alert_dialog_title_confirm_delete));
        confirmDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_confirm_delete_post));
        confirmDialog.setPositiveButton(ResourceUtil.get_str(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteForumTopic();
            }
        });
        confirmDialog.setNegativeButton(ResourceUtil.get_str(R.string.cancel), null);
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    public void deleteForumTopic() {
        String link = StringUtil.server() + "/api/ForumTopic/deleteForumTopic" + "?forumTopicID=" + forumTopicID;
        HttpRequest request = new HttpRequest(this, Request.Method.POST, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A false response shows a failure toast and keeps the screen open.
                if (!Boolean.valueOf(response)) {
                    Toast.makeText(ForumDetails.this, ResourceUtil.get_str(R.string.toast_fail_delete), Toast.LENGTH_LONG).show();
                    return;
                }
                MobclickAgent.onEvent(ForumDetails.this, "delete_forum");
                Toast.makeText(ForumDetails.this, ResourceUtil.get_str(R.string.toast_success_delete), Toast.LENGTH_LONG).show();
                Intent i = getIntent();
                // Result code 1, returned with the launching intent, tells the caller the topic is
                // gone.
                setResult(1, i);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                new ConnectionFailDialog(ForumDetails.this).show();
            }
        }, true);
        request.setTag(this);
        mQueue.add(request);
    }

    public void show_menu(View v){

        PopupMenu popup=new PopupMenu(this,v);
        // The menu offers edit and delete, matched by ID below.
        popup.getMenuInflater().inflate(R.menu.menu_blackboard,popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_edit:
                        Bundle b1 = new Bundle();
                        b1.putString("type", "edit");
                        b1.putSerializable("forumTopic", forumBean);
                        // The editor gets the current bean; request code 7899 is matched in
                        // onActivityResult.
                        IntentUtil.startActivityWithBundleForResult(ForumDetails.this, CreateForumTopicActivity.class,b1,7899);
                        return true;
                    case R.id.menu_delete:
                        confirm_delete_forumTopic();
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from the editor reloads the topic, without counting a view.
        if (requestCode == 7899 ) {
            getForumComment(false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Has the signature of a layout onClick handler and opens the poster's profile.
     */
    public void user_info(View v) {
        Bundle b = new Bundle();
        b.putString("userID", forumBean.getUserID());
        IntentUtil.startActivityWithBundle(this, UserInfo.class, b);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // A finger lifted anywhere outside the input, send button and emoji button closes the
            // keyboard and resets the emoji icon; taps on those three leave the keyboard alone.
            if (ev.getAction() == MotionEvent.ACTION_UP &&  !ViewUtil.isPointInsideView(ev.getRawX(), ev.getRawY(),et_comment) && !ViewUtil.isPointInsideView(ev.getRawX(), ev.getRawY(),btn_send) && !ViewUtil.isPointInsideView(ev.getRawX(), ev.getRawY(),iv_emoji)) {
                iv_emoji.setImageResource(R.drawable.emoji);
                ViewUtil.showKeyboard(ForumDetails.this, null, false);
                // An empty input also loses its reply target.
                if(et_comment.getText().toString().equals("")){
                    resetReply();
                }
            }
            // The event then continues through normal dispatch.
            return super.dispatchTouchEvent(ev);
        }catch (Exception e){
            // Any exception from the check or from dispatch is swallowed, and the event is
            // reported as handled.
            return true;
        }
    }

    public void scrollToBottom(){
        // The 350 ms delay lets pending layout changes, such as the keyboard opening or an adapter
        // refresh, land before the scroll.
        listview.postDelayed(new Runnable() {
            @Override
            public void run() {
                // getCount includes the header row, so count - 1 is the newest comment, or the
                // header itself when there are no comments.
                listview.smoothScrollToPosition(listview.getCount() - 1);
            }
        }, 350);
    }
    public void resetReply(){
        // Restores the default hint and clears the target, so the next comment is not a reply.
        et_comment.setHint("留言");
        replyUser = null;
    }

    public void hiddenKeyboard(View v){
        ViewUtil.showKeyboard(this,et_comment,false);
    }

    public void back(View v) {
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every pending request tagged with this activity, so none of their callbacks run
        // after the screen stops.
        this.mQueue.cancelAll(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts analytics tracking for this page; onPause ends it under the same page name.
        MobclickAgent.onPageStart("同学说评论"); //手动统计页面
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("同学说评论");
        MobclickAgent.onPause(this);
    }
}
