/*
 * Shows one blackboard post's comment thread and lets the user add comments, with an emoji picker
 * and an optional reply target, or delete a comment after confirming. onCreate wires the views,
 * reads the post id from the launching intent, then fetches the post. Each fetch empties
 * comment_list and refills it from the response's "commentList" array, then notifies the adapter.
 * A successful delete, and any non-null reply to a submit, starts a new fetch so the list matches
 * the server. replyUser carries the reply target from reply_user to submit_comment until
 * resetReply clears it, and every request is tagged with the activity so onDestroy can cancel it.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.adapter.BlackboardCommentAdapter;
import com.raldedex.nightcat.bean.BlackboardBean;
import com.raldedex.nightcat.bean.BlackboardCommentBean;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.util.StringUtil;
import com.raldedex.nightcat.util.ViewUtil;
import com.raldedex.nightcat.widget.ConnectionFailDialog;
import com.raldedex.nightcat.widget.HttpRequest;
import com.raldedex.nightcat.widget.LoadingDialog;
import com.raldedex.nightcat.widget.PDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlackboardCommentActivity extends Activity {
    private RequestQueue mQueue;
    private PDialog pDialog;
    private LoadingDialog loadingDialog;
    private BlackboardCommentAdapter adapter;
    private ListView listview;
    private EmojiconsPopup popup;
    private EmojiconEditText et_comment;
    private Button btn_send;
    private ImageView iv_emoji;
    /**
     * The adapter holds this same list instance, so it is only changed in place (clear, addAll)
     * and never reassigned; otherwise the adapter would keep showing the old rows.
     */
    private ArrayList<BlackboardCommentBean> comment_list = new ArrayList<>();
    /**
     * Kept so a second long press cannot stack another delete dialog while one is still showing.
     */
    private android.app.AlertDialog confirmDialog;

    /**
     * Read from the intent extras and sent with every fetch and every submit.
     */
    private String userPostID;

    /**
     * Null means a plain comment; in reply mode it holds "username:id" of the target and is sent
     * as the "replyUser" form field.
     */
    private String replyUser;

    /**
     * Null until the first successful fetch; both long-press delete handlers read its user id.
     */
    private BlackboardBean blackboardBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_blackboard_comment);


        registerID();

        // Must run before getUserPost, which puts userPostID in the request URL.
        getPassData();
        // Dismissed by either fetch callback, whichever runs.
        loadingDialog.show();
        getUserPost();
    }

    public void registerID() {
        mQueue = Volley.newRequestQueue(this);
        pDialog = new PDialog(this);
        loadingDialog = new LoadingDialog(this);
        listview = (ListView) findViewById(R.id.listview_blackboard_comment);
        adapter = new BlackboardCommentAdapter(this, comment_list);
        listview.setAdapter(adapter);
        // Long-pressing a row offers deletion, subject to the ownership check below.
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final BlackboardCommentBean cb = comment_list.get(position);

                // Deletion is offered only when the current user owns the post or the comment's id
                // equals the stored user id; otherwise the press does nothing.
                if (blackboardBean.getUserID().equals(SharedPreferencesUtil.getUserID().toString()) || cb.getId().equals(SharedPreferencesUtil.getUserID().toString())) {
                    if (confirmDialog == null || !confirmDialog.isShowing()) {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(BlackboardCommentActivity.this);
                        builder.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_delete_comment));
                        builder.setCancelable(false);
                        builder.setPositiveButton(ResourceUtil.get_str(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The comment id is parsed to an int before the request, so a
                                // non-numeric id throws here.
                                delete_comment(Integer.parseInt(cb.getCommentID()));
                            }
                        });
                        builder.setNegativeButton(ResourceUtil.get_str(R.string.no), null);
                        confirmDialog = builder.create();
                        confirmDialog.show();
                    }
                }

                // Returns false, leaving the long press unconsumed.
                return false;
            }
        });
        // The same delete flow, started by long-pressing a username inside a row; this one returns
        // true to consume the press.
        adapter.setOnUsernameLongClickListener(new BlackboardCommentAdapter.OnUsernameLongClickListener() {
            @Override
            public boolean onLongClick(int position) {
                final BlackboardCommentBean cb = comment_list.get(position);

                if (blackboardBean.getUserID().equals(SharedPreferencesUtil.getUserID().toString()) || cb.getId().equals(SharedPreferencesUtil.getUserID().toString())) {
                    if (confirmDialog == null || !confirmDialog.isShowing()) {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(BlackboardCommentActivity.this);
                        builder.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_delete_comment));
                        builder.setCancelable(false);
                        builder.setPositiveButton(ResourceUtil.get_str(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                delete_comment(Integer.parseInt(cb.getCommentID()));
                            }
                        });
                        builder.setNegativeButton(ResourceUtil.get_str(R.string.no), null);
                        confirmDialog = builder.create();
                        confirmDialog.show();
                    }
                }
                return true;
            }
        });

        et_comment = (EmojiconEditText) findViewById(R.id.et_comment);
        et_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
            }
        });
        // onKey runs for both key down and key up, which is harmless because resetReply only
        // resets the hint and the reply target.
        et_comment.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back with an empty field leaves reply mode; returning false still lets the key
                // close the keyboard or activity as usual.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (et_comment.getText().toString().equals("")) {
                        resetReply();
                    }
                }
                return false;
            }
        });

        iv_emoji = (ImageView) findViewById(R.id.iv_emoji);
        iv_emoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the emoji panel and swaps the icon: the keyboard icon while the panel is
                // up, the emoji icon once it is closed.
                if (!popup.isShowing()) {
                    iv_emoji.setImageResource(R.drawable.keyboard);
                    //If keyboard is visible, simply show the emoji popup
                    if (popup.isKeyBoardOpen()) {
                        popup.showAtBottom();
                    }

                    //else, open the text keyboard first and immediately after that show the emoji popup
                    else {
                        et_comment.setFocusableInTouchMode(true);
                        et_comment.requestFocus();
                        // Defers showing the panel until the soft keyboard opens, because the
                        // panel is sized from the keyboard.
                        popup.showAtBottomPending();
                        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(et_comment, InputMethodManager.SHOW_IMPLICIT);
                    }
                } else {
                    iv_emoji.setImageResource(R.drawable.emoji);
                    popup.dismiss();
                }

                scrollToTop();
            }
        });

        // Built after the click listener above is registered, but that listener only runs on a
        // later click, when popup is already set.
        popup = new EmojiconsPopup(findViewById(android.R.id.content), this);
        popup.setSizeForSoftKeyboard();
        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // Sends a synthetic DEL key so the field deletes backwards exactly as a real
                // keyboard backspace would.
                KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                et_comment.dispatchKeyEvent(event);
            }
        });


        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                if (et_comment == null || emojicon == null) {
                    return;
                }

                // A negative start means the field has no cursor, so the emoji is appended.
                // Otherwise it replaces the selected range, with min/max covering a backwards
                // selection. For example, selection 5..2 replaces characters 2 to 5, and a bare
                // cursor at 3 inserts at 3.
                int start = et_comment.getSelectionStart();
                int end = et_comment.getSelectionEnd();
                if (start < 0) {
                    et_comment.append(emojicon.getEmoji());
                } else {
                    et_comment.getText().replace(Math.min(start, end),
                            Math.max(start, end),
                            emojicon.getEmoji(),
                            0,
                            emojicon.getEmoji().length());
                }
            }

        });

        popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
            @Override
            public void onKeyboardOpen(int keyBoardHeight) {

            }

            @Override
            public void onKeyboardClose() {
                // Closing the keyboard also closes the emoji panel, since the panel sits in the
                // keyboard's space.
                if (popup.isShowing()) {
                    popup.dismiss();
                    iv_emoji.setImageResource(R.drawable.emoji);
                }
            }
        });

        // Every dismissal, from any path, puts the emoji icon back.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                iv_emoji.setImageResource(R.drawable.emoji);
            }
        });

        btn_send = (Button) findViewById(R.id.btn_send);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent when StringUtil reports the field empty.
                if (!StringUtil.is_et_empty(et_comment)) {
                    submit_comment(et_comment.getText().toString());
                }
            }
        });
    }

    public void getPassData() {
        // Expects the launching intent to carry a "userPostID" string extra.
        userPostID = this.getIntent().getExtras().getString("userPostID");
    }

    public void getUserPost() {

        String link = StringUtil.server() + "/api/UserPost/getUserPost";

        // GET request that identifies both the post and the current user in the query string.
        HttpRequest request = new HttpRequest(this, link + "?userPostID=" + userPostID + "&userID=" + SharedPreferencesUtil.getUserID(), new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {

                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                try {

                    // A literal "null" body means the post no longer exists; the dialog's only
                    // button finishes the activity and cannot be cancelled.
                    if (result.equals("null")) {
                        android.app.AlertDialog.Builder deletedDialog = new android.app.AlertDialog.Builder(BlackboardCommentActivity.this);
                        deletedDialog.setTitle(ResourceUtil.get_str(R.string.alert_dialog_title_error_error));
                        deletedDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_error_post_not_found));
                        deletedDialog.setNegativeButton(ResourceUtil.get_str(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        deletedDialog.setCancelable(false);
                        deletedDialog.show();
                    } else {
                        // Emptied before parsing so repeated fetches, after a delete or submit,
                        // replace the rows instead of appending duplicates.
                        clearData();

                        Gson gson = new Gson();
                        JSONObject jsonData = new JSONObject(result);
                        // Gson maps the whole object onto the post bean; the comments are then
                        // parsed separately as a generic list through a TypeToken.
                        blackboardBean = gson.fromJson(jsonData.toString(), BlackboardBean.class);

                        JSONArray ja_comment_list = jsonData.getJSONArray("commentList");
                        Type type = new TypeToken<List<BlackboardCommentBean>>() {
                        }.getType();
                        ArrayList<BlackboardCommentBean> temp_comment_list = gson.fromJson(ja_comment_list.toString(), type);
                        comment_list.addAll(temp_comment_list);
                        adapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                // Without the post there is nothing to show, so confirming the connection error
                // closes the activity.
                new ConnectionFailDialog(BlackboardCommentActivity.this).setNegativeButton(ResourceUtil.get_str(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).show();
            }
        }, false);
        request.setTag(this);
        mQueue.add(request);
    }

    /**
     * Sends a POST with the comment id in the query. The body is read with Boolean.valueOf, which
     * is true only for "true" in any case; any other body dismisses the progress dialog with no
     * message.
     */
    public void delete_comment(int commentID) {
        pDialog.setMessage(ResourceUtil.get_str(R.string.progress_dialog_message_deleting));
        pDialog.show();

        String link = StringUtil.server() + "/api/UserPostComment/deleteComment";

        HttpRequest request = new HttpRequest(this, Request.Method.POST, link + "?commentID=" + commentID, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                pDialog.dismiss();
                Boolean success = Boolean.valueOf(result);
                if (success) {
                    Toast.makeText(BlackboardCommentActivity.this, ResourceUtil.get_str(R.string.toast_success_delete), Toast.LENGTH_SHORT).show();
                    // Refetches the whole post so the deleted row disappears.
                    getUserPost();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                pDialog.dismiss();
                new ConnectionFailDialog(BlackboardCommentActivity.this).show();
            }
        }, true);
        request.setTag(this);
        mQueue.add(request);
    }

    /**
     * POSTs a new comment as form fields built in getParams. The server's "true" counts as
     * success, while "false" is shown as posting too quickly.
     */
    public void submit_comment(final String comment) {
        pDialog.setTitle(ResourceUtil.get_str(R.string.progress_dialog_title_please_wait));
        pDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_sending));
        pDialog.show();

        String link = StringUtil.server() + "/api/UserPostComment/createComment";

        HttpRequest request = new HttpRequest(this, Request.Method.POST, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                pDialog.dismiss();
                if (result != null) {
                    // The refetch runs whether or not the comment was accepted.
                    getUserPost();

                    Boolean success = Boolean.valueOf(result);
                    if (success) {
                        MobclickAgent.onEvent(BlackboardCommentActivity.this, "blackboard_comment");
                        // Only an accepted comment clears the field and leaves reply mode; a
                        // rejected one keeps the text for retrying.
                        et_comment.setText("");
                        resetReply();
                    } else {
                        Toast.makeText(BlackboardCommentActivity.this, ResourceUtil.get_str(R.string.toast_fail_comment_too_fast), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                pDialog.dismiss();
                new ConnectionFailDialog(BlackboardCommentActivity.this).show();
            }
        }, true) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> values = new HashMap<>();
                values.put("userPostID", userPostID);
                values.put("userID", SharedPreferencesUtil.getUserID());
                values.put("comment", comment);
                if (replyUser != null) {
                    values.put("replyUser", replyUser);
                }
                return values;
            }
        };
        request.setTag(this);
        mQueue.add(request);

    }

    /**
     * The tapped view's tag holds the row position as a string; the comment's id is passed to
     * UserInfo as "userID".
     */
    public void user_info(View view) {
        final BlackboardCommentBean cb = comment_list.get(Integer.parseInt(view.getTag().toString()));

        Bundle bundle = new Bundle();
        bundle.putString("userID", cb.getId());
        IntentUtil.startActivityWithBundle(this, UserInfo.class, bundle);
    }

    /**
     * Tapping your own comment does nothing. For anyone else's, the keyboard opens, but reply mode
     * is entered only when the field is empty, so a draft in progress is never retargeted.
     */
    public void reply_user(View view) {
        BlackboardCommentBean cb = comment_list.get(Integer.parseInt(view.getTag().toString()));

        if (!cb.getId().equals(SharedPreferencesUtil.getUserID().toString())) {
            ViewUtil.showKeyboard(BlackboardCommentActivity.this, et_comment, true);
            if (et_comment.getText().toString().equals("")) {
                // The hint becomes the reply prefix followed by the tapped view's text.
                et_comment.setHint(ResourceUtil.get_str(R.string.hint_post_reply) + ((TextView) view).getText().toString());
                BlackboardCommentBean comment = comment_list.get(Integer.parseInt(view.getTag().toString()));
                // Stored as "username:id", the format the submit sends.
                replyUser = comment.getUsername() + ":" + comment.getId();
                et_comment.setText("");
                scrollToTop();
            }
        }
    }


    public void resetReply() {
        // Restores the default hint and returns to plain-comment mode.
        et_comment.setHint("留言");
        replyUser = null;
    }

    public void clearData() {
        comment_list.clear();
    }

    public void scrollToTop() {
        // Scrolls the list back to its first row after a 100 ms delay.
        listview.postDelayed(new Runnable() {
            @Override
            public void run() {
                listview.smoothScrollToPosition(0, 100);
            }
        }, 100);
    }

    public void back(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every request tagged with this activity so no callback touches its views after
        // destruction, then stops the queue.
        mQueue.cancelAll(this);
        mQueue.stop();
    }
}
