/*
 * Reuses the sign-up screen from CreateEventPostActivity to replace the photos of an existing
 * entry. onCreate hides the personal-detail inputs, and the overridden create_event_post collects
 * the chosen files from the picture grid and uploads only those, with the entry id and user id. A
 * true answer shows a success toast, any non-null answer closes the screen, and a network error
 * shows the connection dialog.
 */
package com.raldedex.nightcat.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.bean.EventVoteBean;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.util.StringUtil;
import com.raldedex.nightcat.widget.ConnectionFailDialog;
import com.raldedex.nightcat.widget.LoadingDialog;
import com.raldedex.nightcat.widget.MultipartRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 更换参选照片：沿用报名页的选图与裁剪，只上传新照片
 * Intent information: myEventVote(EventVoteBean)
 **/
public class EditEventPostActivity extends CreateEventPostActivity {

    /**
     * Created after super.onCreate; onStop cancels the requests tagged with this activity.
     */
    RequestQueue mQueue;
    LoadingDialog loadingDialog;
    EventVoteBean myEventVote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mQueue = Volley.newRequestQueue(this);
        loadingDialog = new LoadingDialog(this);
        // The extras must hold myEventVote, whose id is sent as eventPostID.
        myEventVote = (EventVoteBean) getIntent().getExtras().getSerializable("myEventVote");
        // only the photos change
        for (int id : new int[]{R.id.et_username, R.id.et_school, R.id.et_phone, R.id.et_introduction, R.id.rb_female, R.id.rb_male}) {
            // Each of these ids must exist in the inherited layout, because findViewById is used
            // on it directly.
            findViewById(id).setVisibility(View.GONE);
        }
    }

    @Override
    public void create_event_post(View v) {
        // the grid holds the chosen photos, then the "add" item
        Adapter adapter = ((GridView) findViewById(R.id.gv_picture)).getAdapter();
        ArrayList<File> file_list = new ArrayList<File>();
        for (int i = 0; i < adapter.getCount(); i++) {
            File f = (File) adapter.getItem(i);
            // Items whose path is add are the placeholder and are skipped; for example, two photos
            // plus the add item give two files.
            if (!f.getPath().equals("add")) {
                file_list.add(f);
            }
        }
        // At least one photo is required before anything is sent or the loading dialog appears.
        if (file_list.size() == 0) {
            Toast.makeText(this, ResourceUtil.get_str(R.string.edit_event_post_no_picture), Toast.LENGTH_SHORT).show();
            return;
        }
        loadingDialog.show();
        Map<String, String> map = new HashMap<String, String>();
        map.put("eventPostID", myEventVote.getId());
        map.put("userID", SharedPreferencesUtil.getUserID());
        String link = StringUtil.server() + "/api/Event/editEventPost";
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                new ConnectionFailDialog(EditEventPostActivity.this).show();
            }
        };
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                if (response != null) {
                    if (Boolean.valueOf(response)) {
                        Toast.makeText(EditEventPostActivity.this, ResourceUtil.get_str(R.string.toast_success_edit), Toast.LENGTH_SHORT).show();
                    }
                    finish();
                }
            }
        };
        // The list is copied into an array of exactly its size for the multipart request.
        MultipartRequest request = new MultipartRequest(this, Request.Method.POST, link, errorListener, responseListener, file_list.toArray(new File[file_list.size()]), map, true);
        request.setTag(this);
        mQueue.add(request);
    }

    @Override
    public void onStop() {
        // Pending uploads are cancelled before the activity stops, so their callbacks do not touch
        // a stopped screen.
        mQueue.cancelAll(this);
        super.onStop();
    }
}
