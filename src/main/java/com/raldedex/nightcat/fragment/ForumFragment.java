/*
 * Shows a forum screen with two tabs: a list of essence topics fetched from the server as JSON,
 * and a panel of category entries. onCreateView inflates the layout, has registerID wire the views
 * and build the queue, dialog and adapter, then starts the fetch; registerID has to run first
 * because getForumTopic uses all of those. Opening a topic or the create screen uses request code
 * 4561, and any result with that code reloads the list. Swipes switch tabs through a listener that
 * is given to the hosting MainActivity only while the fragment is resumed.
 */
package com.raldedex.nightcat.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.activities.CreateForumTopicActivity;
import com.raldedex.nightcat.activities.ForumActivity;
import com.raldedex.nightcat.activities.ForumDetails;
import com.raldedex.nightcat.activities.MainActivity;
import com.raldedex.nightcat.adapter.ForumAdapter;
import com.raldedex.nightcat.bean.ForumBean;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.widget.HttpRequest;
import com.raldedex.nightcat.widget.LoadingDialog;
import com.raldedex.nightcat.widget.OnSwipeTouchListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import com.raldedex.nightcat.util.StringUtil;

public class ForumFragment extends Fragment implements View.OnClickListener{

    private View view;
    private LoadingDialog loadingDialog;
    private RequestQueue mQueue;
    private TextView tv_topic, tv_forum_type;
    private RelativeLayout rl_forum_type;
    private ListView listview;
    /**
     * Backing list shared with the adapter. It is refilled in place, so the adapter keeps the same
     * reference, and item clicks look up topics in it by position.
     */
    private ArrayList<ForumBean> forum_list = new ArrayList<>();
    private ForumAdapter adapter;
    private ImageView iv_create;
    private LinearLayout ll_emotion, ll_private, ll_sex, ll_fight, ll_question;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_forum, container, false);
        registerID();
        getForumTopic();

        // Swipes work by simulated clicks on the tab labels, so styling and visibility go through
        // the same code as a tap: right selects the topic list, left selects the category panel.
        myTouchListener = new OnSwipeTouchListener(getActivity()) {
            public void onSwipeRight() {
                tv_topic.performClick();
            }

            public void onSwipeLeft() {
                tv_forum_type.performClick();
            }
        };

        return view;
    }

    public void registerID()
    {
        // A new queue is made for each view, because onDestroyView stops the previous one.
        mQueue = Volley.newRequestQueue(getActivity());
        loadingDialog = new LoadingDialog(getActivity());
        tv_topic = (TextView) view.findViewById(R.id.tv_topic);
        // The listener reads tv_forum_type, listview and rl_forum_type, which are assigned further
        // down; this works because a click can only arrive after registerID has returned.
        tv_topic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_topic.setTextColor(ResourceUtil.get_color(R.color.yellow));
                tv_topic.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,R.drawable.yellow_line);
                tv_forum_type.setTextColor(ResourceUtil.get_color(R.color.grey_text));
                tv_forum_type.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                listview.setVisibility(View.VISIBLE);
                rl_forum_type.setVisibility(View.GONE);
            }
        });
        tv_forum_type = (TextView) view.findViewById(R.id.tv_forum_type);
        tv_forum_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tv_forum_type.setTextColor(ResourceUtil.get_color(R.color.yellow));
                tv_forum_type.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,R.drawable.yellow_line);
                tv_topic.setTextColor(ResourceUtil.get_color(R.color.grey_text));
                tv_topic.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                listview.setVisibility(View.GONE);
                rl_forum_type.setVisibility(View.VISIBLE);
            }
        });
        rl_forum_type = (RelativeLayout) view.findViewById(R.id.rl_forum_type);
        listview = (ListView) view.findViewById(R.id.forum_listview);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The clicked position indexes forum_list directly, and the topic's id is passed
                // on under "forumTopicID".
                ForumBean fb = forum_list.get(position);
                Bundle b = new Bundle();
                b.putString("forumTopicID",fb.getId());
                IntentUtil.startFragmentActivityWithBundleForResult(ForumFragment.this, ForumDetails.class, b, 4561);
            }
        });
        // The adapter receives forum_list itself, so notifyDataSetChanged after a refill is enough
        // to redraw.
        adapter = new ForumAdapter(getActivity(), forum_list, false);
        listview.setAdapter(adapter);
        iv_create = (ImageView) view.findViewById(R.id.iv_create);
        iv_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b = new Bundle();
                // The create screen uses the same request code 4561, so returning from it reloads
                // the topic list.
                b.putString("type","create");
                IntentUtil.startFragmentActivityWithBundleForResult(ForumFragment.this, CreateForumTopicActivity.class, b, 4561);
            }
        });

        ll_emotion = (LinearLayout) view.findViewById(R.id.ll_emotion);
        ll_private = (LinearLayout) view.findViewById(R.id.ll_private);
        ll_fight = (LinearLayout) view.findViewById(R.id.ll_fight);
        ll_sex = (LinearLayout) view.findViewById(R.id.ll_sex);
        ll_question = (LinearLayout) view.findViewById(R.id.ll_question);

        // All five category entries share this fragment's onClick, which reads the category index
        // from each view's tag.
        ll_emotion.setOnClickListener(this);
        ll_private.setOnClickListener(this);
        ll_fight.setOnClickListener(this);
        ll_sex.setOnClickListener(this);
        ll_question.setOnClickListener(this);
    }
    /**
     * Loads the essence topics. On success the list contents are replaced. On error, or a reply
     * that holds no list, the current list is kept and only the dialog is closed.
     */
    public void getForumTopic()
    {
        // Shown before the request is queued; the success and error listeners each close it.
        loadingDialog.show();
        String link = StringUtil.server() + "/api/ForumTopic/getForumTopicList?type=essence";
        HttpRequest request = new HttpRequest(getActivity(), link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(loadingDialog.isShowing())
                {
                    loadingDialog.dismiss();
                }
                Gson gson = new Gson();
                Type collectionType = new TypeToken<List<ForumBean>>(){}.getType();
                // This local shadows the field, which is why the field is reached through
                // ForumFragment.this below.
                ArrayList<ForumBean> forum_list = null;
                try {
                    // A malformed reply is caught here and leaves the local null, so it is handled
                    // like a reply without a list.
                    forum_list = gson.fromJson(response, collectionType);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                if (forum_list == null) {
                    return;     // no list in the reply: the current list stays, as on an error
                }
                ForumFragment.this.forum_list.clear();
                ForumFragment.this.forum_list.addAll(forum_list);
                adapter.notifyDataSetChanged();
                // Jumps back to the first topic after each reload.
                listview.setSelection(0);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(loadingDialog.isShowing())
                {
                    loadingDialog.dismiss();
                }

            }
        },false);
        // Tagging with the fragment lets onStop cancel every request this fragment still has
        // pending.
        request.setTag(this);
        mQueue.add(request);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads whatever the resultCode is, so backing out of a topic with a cancelled result
        // still refreshes the list.
        if(requestCode == 4561)
        {
            getForumTopic();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop() {
        super.onStop();
        // A request cancelled below never reaches either listener, so the dialog is closed here or
        // it would stay open.
        if(loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
        }
        mQueue.cancelAll(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mQueue.stop();      // the next view makes its own queue
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).registerMyTouchListener(myTouchListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity) getActivity()).unRegisterMyTouchListener(myTouchListener);
    }

    @Override
    public void onClick(View view) {
        // Each category view must carry a tag that parses as an integer; a tag of "2", for
        // example, opens ForumActivity with index 2.
        int index = Integer.parseInt(view.getTag().toString());
        Bundle b = new Bundle();
        b.putInt("index", index);
        IntentUtil.startActivityWithBundle(getActivity(), ForumActivity.class, b);
    }

    /**
     * Assigned in onCreateView, then registered and unregistered with MainActivity in onResume and
     * onPause.
     */
    OnSwipeTouchListener myTouchListener;
}
