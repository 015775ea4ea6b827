/*
 * Serves both creating and editing a forum topic; the "type" extra picks the mode. In "create"
 * mode the publish button is shown and a spinner position may be preselected; in "edit" mode the
 * fields are filled from a passed ForumBean and the save button is shown. Both modes POST the
 * title, description, userID, a 1-based topic type and a privacy flag, and edit also sends the
 * topic id. Requests are tagged with the activity and cancelled in onStop. Analytics events and
 * page tracking are recorded, and a touch outside the text fields hides the keyboard.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.bean.ForumBean;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.util.StringUtil;
import com.raldedex.nightcat.util.ViewUtil;
import com.raldedex.nightcat.widget.HttpRequest;
import com.raldedex.nightcat.widget.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class CreateForumTopicActivity extends Activity {

    // request queue
    RequestQueue mQueue;
    // a loading dialog
    LoadingDialog loadingDialog;

    EditText et_title, et_description;
    TextView tv_publish, tv_save;
    Spinner spi_topic_type;
    Switch switch_anonymous;

    /**
     * Filled when the activity object is built, before onCreate. Spinner position p corresponds to
     * topic type p + 1 on the server.
     */
    String[] topic_type_list = ResourceUtil.get_str_array(R.array.forum_type);

    ArrayAdapter adapter_topic_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_forum_topic);

        registerID();

        getPassData();
    }

    public void registerID() {
        mQueue = Volley.newRequestQueue(this);
        loadingDialog = new LoadingDialog(this);

        et_title = (EditText) findViewById(R.id.et_title);
        et_description = (EditText) findViewById(R.id.et_description);
        tv_publish = (TextView) findViewById(R.id.tv_publish);
        tv_save = (TextView) findViewById(R.id.tv_save);
        spi_topic_type = (Spinner) findViewById(R.id.spi_topic_type);
        adapter_topic_type = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, topic_type_list);

        spi_topic_type.setAdapter(adapter_topic_type);

        switch_anonymous = (Switch) findViewById(R.id.switch_anonymous);
    }

    /**
     * Set only in edit mode. save reads its id, so save depends on the edit branch having run.
     */
    ForumBean forumBean;

    public void getPassData() {
        Bundle b = this.getIntent().getExtras();
        // Expects extras with "type" set to "create" or "edit"; for any other value neither branch
        // runs and no button is made visible.
        String type = b.getString("type");
        if (type.equals("create")) {
            tv_publish.setVisibility(View.VISIBLE);
            if (b.getString("index") != null) {
                // The optional "index" extra is a 0-based spinner position passed as a string.
                spi_topic_type.setSelection(Integer.parseInt(b.getString("index")));
            }
        } else if (type.equals("edit")) {
            forumBean = (ForumBean) b.getSerializable("forumTopic");
            et_title.setText(forumBean.getTitle());
            et_description.setText(forumBean.getDescription());
            // Stored types are 1-based; for example, type 3 selects spinner position 2.
            spi_topic_type.setSelection(forumBean.getType() - 1);
            tv_save.setVisibility(View.VISIBLE);
            String privacy = forumBean.getPrivacy();
            // Only the exact value "anonymous" turns the switch on; null or any other value leaves
            // it off.
            if (privacy != null && privacy.equals("anonymous")) {
                switch_anonymous.setChecked(true);
            } else {
                switch_anonymous.setChecked(false);
            }
        }
    }

    public void publish(View v) {
        // If either field is empty, nothing happens and no message is shown.
        if (!(StringUtil.is_et_empty(et_title) || StringUtil.is_et_empty(et_description))) {
            loadingDialog.show();
            String link = StringUtil.server() + "/api/ForumTopic/createForumTopic";
            Response.Listener listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    loadingDialog.dismiss();
                    if (response != null) {

                        // Boolean.valueOf is true only for "true" in any letter case; any other
                        // body shows the failure toast. In both cases the screen then closes.
                        if (Boolean.valueOf(response)) {
                            MobclickAgent.onEvent(CreateForumTopicActivity.this, "new_forum");
                            Toast.makeText(CreateForumTopicActivity.this, ResourceUtil.get_str(R.string.toast_success_publish), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(CreateForumTopicActivity.this, ResourceUtil.get_str(R.string.toast_fail_publish), Toast.LENGTH_SHORT).show();
                        }

                        finish();
                    }
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // An error only closes the loading dialog, so the user can publish again.
                    loadingDialog.dismiss();
                }
            };

            HttpRequest request = new HttpRequest(this, Request.Method.POST, link, listener, errorListener, true) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("title", et_title.getText().toString());
                    map.put("description", et_description.getText().toString());
                    map.put("userID", SharedPreferencesUtil.getUserID());
                    // Converts the 0-based spinner position to the 1-based type; for example,
                    // position 0 sends "1".
                    map.put("type", (spi_topic_type.getSelectedItemPosition() + 1) + "");
                    if (switch_anonymous.isChecked()) {
                        map.put("privacy", "anonymous");
                    } else {
                        map.put("privacy", "public");
                    }
                    return map;
                }
            };
            request.setTag(this);
            mQueue.add(request);
        }
    }

    public void save(View v) {
        // Unlike publish, save shows no loading dialog while the request runs.
        if (!(StringUtil.is_et_empty(et_title) || StringUtil.is_et_empty(et_description))) {
            String link = StringUtil.server() + "/api/ForumTopic/editForumTopic";
            Response.Listener listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (response != null) {
                        // A true reply closes the screen. Any other non-null reply shows the
                        // failure toast and returns before finish.
                        if (Boolean.valueOf(response)) {
                            MobclickAgent.onEvent(CreateForumTopicActivity.this, "edit_forum");
                            Toast.makeText(CreateForumTopicActivity.this, ResourceUtil.get_str(R.string.toast_success_edit), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(CreateForumTopicActivity.this, ResourceUtil.get_str(R.string.toast_fail_edit), Toast.LENGTH_SHORT).show();
                            return;     // the edits stay on screen
                        }
                        finish();
                    }
                }
            };
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            };
            HttpRequest request = new HttpRequest(this, Request.Method.POST, link, listener, errorListener, true) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> map = new HashMap<String, String>();
                    // Relies on forumBean from edit mode; in create mode it is null.
                    map.put("id", forumBean.getId());
                    map.put("title", et_title.getText().toString());
                    map.put("description", et_description.getText().toString());
                    map.put("userID", SharedPreferencesUtil.getUserID());
                    map.put("type", (spi_topic_type.getSelectedItemPosition() + 1) + "");
                    if (switch_anonymous.isChecked()) {
                        map.put("privacy", "anonymous");
                    } else {
                        map.put("privacy", "public");
                    }
                    return map;
                }
            };
            request.setTag(this);
            mQueue.add(request);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // On each finger lift that lands outside both text fields, the keyboard is hidden
            // before the event is passed on.
            if (ev.getAction() == MotionEvent.ACTION_UP &&
                    !ViewUtil.isPointInsideView(ev.getRawX(), ev.getRawY(), et_description) &&
                    !ViewUtil.isPointInsideView(ev.getRawX(), ev.getRawY(), et_title)) {
                // hide the soft keyboard when touching outside the edit texts
                ViewUtil.showKeyboard(this, null, false);
            }
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            return true;
        }
    }

    public void back(View v) {
        // Leaves at once when both fields are empty; otherwise asks for confirmation, and only
        // "yes" closes the screen.
        if (StringUtil.is_et_empty(et_title) && StringUtil.is_et_empty(et_description)) {
            finish();
        } else {
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
            confirmDialog.setTitle(ResourceUtil.get_str(R.string.alert_dialog_title_notice));
            confirmDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_forum_confirm_back));
            confirmDialog.setCancelable(false);
            confirmDialog.setPositiveButton(ResourceUtil.get_str(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            confirmDialog.setNegativeButton(ResourceUtil.get_str(R.string.no), null);
            confirmDialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every request tagged with this activity, so Volley delivers no response to
        // listeners after the screen is stopped.
        mQueue.cancelAll(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking starts here and ends in onPause under the same page name.
        MobclickAgent.onPageStart("新增同学说");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("新增同学说");
        MobclickAgent.onPause(this);
    }
}
