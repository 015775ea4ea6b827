/*
 * Lists the entries of an event vote in a grid below a header that shows the event's description
 * and banner. onCreate reads the passed EventBean, builds the views and the adapter, adds the
 * header and then fetches the list. Each response replaces the contents of the shared
 * eventVote_list that the adapter reads. The header button appears after a response and opens
 * either the create screen or, if an entry belongs to the current user, the edit screen for that
 * entry. A create round trip reloads the list, and onStop cancels the requests tagged with this
 * activity.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.adapter.EventVoteListAdapter;
import com.raldedex.nightcat.bean.EventBean;
import com.raldedex.nightcat.bean.EventVoteBean;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.util.ViewUtil;
import com.raldedex.nightcat.widget.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import com.raldedex.nightcat.util.StringUtil;

public class EventVoteListActivity extends Activity {

    /**
     * onActivityResult compares against this code to decide whether to reload the list after the
     * create screen returns.
     */
    private static int REQUEST_CODE_CREATE_VOTE = 4810;

    RequestQueue mQueue;
    GridViewWithHeaderAndFooter gv_event_vote_list;
    View header_view;
    Button btn_createEdit;

    EventVoteListAdapter adapter;
    EventBean event;
    /**
     * The adapter keeps this same list object. Responses clear and refill it in place instead of
     * replacing it, so the adapter always sees the current entries.
     */
    ArrayList<EventVoteBean> eventVote_list = new ArrayList<EventVoteBean>();

    /**
     * Holds the current user's own entry, set while a response is scanned, and passes it to the
     * edit screen.
     */
    EventVoteBean myEventVote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_vote_list);

        // The order matters. initHeaderView reads event and needs the grid and the adapter that
        // registerID creates.
        getPassData();
        registerID();
        initHeaderView();
        getVoteList();
    }

    public void getPassData() {
        event = (EventBean) getIntent().getExtras().getSerializable("event");
    }

    public void registerID() {
        gv_event_vote_list = (GridViewWithHeaderAndFooter) findViewById(R.id.gv_event_vote_list);
        gv_event_vote_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                EventVoteBean eventVote = eventVote_list.get(position);
                Bundle b = new Bundle();
                // The details screen reads this entry's id as "eventPostID".
                b.putSerializable("eventPostID", eventVote.getId());
                IntentUtil.startActivityWithBundle(EventVoteListActivity.this, EventVoteUserDetailsActivity.class, b);
            }
        });
        adapter = new EventVoteListAdapter(this, eventVote_list);
        mQueue = Volley.newRequestQueue(this);
    }

    public void initHeaderView(){
        header_view = LayoutInflater.from(this).inflate(R.layout.header_event_vote_list, null);
        TextView tv_description = (TextView) header_view.findViewById(R.id.tv_description);
        tv_description.setText(event.getDescription());
        ImageView iv_banner = (ImageView) header_view.findViewById(R.id.iv_banner);
        ViewGroup.LayoutParams lp = iv_banner.getLayoutParams();
        // The banner is a third of the screen width tall, so a 1080 px wide screen gives a 360 px
        // banner.
        lp.height = ViewUtil.screenSize(this).widthPixels / 3;
        iv_banner.setLayoutParams(lp);
        Glide.with(this)
                .load(StringUtil.server() + "/image/event/" + event.getPicture())
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(iv_banner);
        btn_createEdit = (Button) header_view.findViewById(R.id.btn_createEdit);
        gv_event_vote_list.addHeaderView(header_view);
        gv_event_vote_list.setAdapter(adapter);
    }

    public void getVoteList() {
        String link = StringUtil.server() + "/api/Event/getEventVoteList";
        HttpRequest request = new HttpRequest(this, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                Type collectionType = new TypeToken<List<EventVoteBean>>() {
                }.getType();
                // This local list has the same name as the field. Its contents are copied into the
                // field so the adapter's reference stays valid.
                ArrayList<EventVoteBean> eventVote_list = gson.fromJson(response, collectionType);
                EventVoteListActivity.this.eventVote_list.clear();
                EventVoteListActivity.this.eventVote_list.addAll(eventVote_list);
                adapter.notifyDataSetChanged();
                // The button is made visible only after a response arrives. Its first listener
                // opens the create flow.
                btn_createEdit.setVisibility(View.VISIBLE);
                btn_createEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A null IM id counts as not logged in. In that case a message dialog
                        // appears instead of the create screen.
                        if (SharedPreferencesUtil.getImID() == null) {
                            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(EventVoteListActivity.this);
                            TextView tv_msg = new TextView(EventVoteListActivity.this);
                            tv_msg.setTextSize(20);
                            tv_msg.setGravity(Gravity.CENTER);
                            tv_msg.setText("\n访客身份无法报名，请登陆APP后再来报名\n");
                            tv_msg.setPadding(10, 0, 10, 0);
                            dialog.setView(tv_msg);
                            dialog.setNegativeButton("确定", null);
                            dialog.show();
                        } else {
                            // The result comes back to onActivityResult under
                            // REQUEST_CODE_CREATE_VOTE, which triggers a reload.
                            IntentUtil.startActivityForResult(EventVoteListActivity.this, CreateEventPostActivity.class, REQUEST_CODE_CREATE_VOTE);
                        }
                    }
                });
                // Scans for an entry whose userID equals the stored user id. The first match
                // replaces the button's text and listener with the edit flow and ends the scan, so
                // with no match the create flow stays in place.
                for (int i = 0; i < eventVote_list.size(); i++) {
                    EventVoteBean eventVote = eventVote_list.get(i);
                    if (eventVote.getUserID().equals(SharedPreferencesUtil.getUserID())) {
                        myEventVote = eventVote;
                        btn_createEdit.setText("更换参选照片");
                        btn_createEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Uses the same not-logged-in check as the create flow, because
                                // the stored ids can change between loading the list and tapping
                                // the button.
                                if (SharedPreferencesUtil.getImID() == null) {
                                    android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(EventVoteListActivity.this);
                                    TextView tv_msg = new TextView(EventVoteListActivity.this);
                                    tv_msg.setTextSize(20);
                                    tv_msg.setGravity(Gravity.CENTER);
                                    tv_msg.setText("\n访客身份无法报名，请登陆APP后再来报名\n");
                                    tv_msg.setPadding(10, 0, 10, 0);
                                    dialog.setView(tv_msg);
                                    dialog.setNegativeButton("确定", null);
                                    dialog.show();
                                } else {
                                    Bundle b = new Bundle();
                                    b.putSerializable("myEventVote", myEventVote);
                                    // The edit screen is started without a request code, so
                                    // returning from it does not reload the list.
                                    IntentUtil.startActivityWithBundle(EventVoteListActivity.this, EditEventPostActivity.class, b);
                                }
                            }
                        });
                        break;
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, true);
        // Tagging the request with this activity lets onStop remove it with cancelAll(this).
        request.setTag(this);
        mQueue.add(request);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list reloads for any resultCode, including a cancelled create.
        if (requestCode == REQUEST_CODE_CREATE_VOTE) {
            getVoteList();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void back(View v) {
        finish();
    }

    @Override
    public void onStop() {
        // Cancels the pending requests so that their callbacks do not update the views after the
        // activity has stopped.
        mQueue.cancelAll(this);
        super.onStop();
    }

}
