/*
 * Shows the forum topics for one topic type, fetched as JSON from the server and drawn through an
 * adapter. onCreate sets up the views, reads the type index from the launching intent, then starts
 * the fetch. The Volley response refills the shared forum_list in place, so the adapter, which
 * holds that same list, redraws it. Opening a topic or the create screen uses request code 4561,
 * and any return with that code fetches the list again. Requests are tagged with the activity and
 * cancelled in onStop.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.adapter.ForumAdapter;
import com.raldedex.nightcat.bean.ForumBean;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.widget.HttpRequest;
import com.raldedex.nightcat.widget.LoadingDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import com.raldedex.nightcat.util.StringUtil;

public class ForumActivity extends Activity {

    private ListView listview;
    private ArrayList<ForumBean> forum_list;
    private ForumAdapter adapter;
    private LoadingDialog loadingDialog;
    private RequestQueue mQueue;
    /**
     * typeIndex is 1-based. It picks the header icon at typeIndex-1 and is sent to the server as
     * the type parameter.
     */
    private int typeIndex;
    private ImageView iv_create,iv_type;
    /**
     * The order must match the 1-based type index: index 1 maps to forum_topic_fight and index 5
     * to forum_topic_question.
     */
    int[] topic_type_img={
            R.drawable.forum_topic_fight,
            R.drawable.forum_topic_emotion,
            R.drawable.forum_topic_private,
            R.drawable.forum_topic_sex,
            R.drawable.forum_topic_question
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_forum);
        registerID();
        // getPassData must run after registerID, because it sets the image on iv_type, which
        // registerID looks up.
        getPassData();
        getForumTopic();
    }
    /**
     * Bind the views and set up the list and click listeners
     */
    public void registerID(){
        forum_list=new ArrayList<ForumBean>();
        mQueue = Volley.newRequestQueue(this);
        loadingDialog = new LoadingDialog(this);
        listview = (ListView)this.findViewById(R.id.forum_listview);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The position indexes forum_list directly, which matches because the adapter was
                // built on that same list.
                ForumBean fb=forum_list.get(position);
                Bundle b=new Bundle();
                b.putString("forumTopicID",fb.getId());
                IntentUtil.startActivityWithBundleForResult(ForumActivity.this, ForumDetails.class, b, 4561);

            }
        });

        // The adapter receives forum_list itself, so a later clear and addAll on it, followed by
        // notifyDataSetChanged, updates the view.
        adapter=new ForumAdapter(this,forum_list,true);
        listview.setAdapter(adapter);
        iv_create=(ImageView) findViewById(R.id.iv_create);
        iv_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle b=new Bundle();
                b.putString("type","create");
                // The create screen gets the 0-based index as a string; for example, typeIndex 3
                // sends "2".
                b.putString("index",(typeIndex-1)+"");
                IntentUtil.startActivityWithBundleForResult(ForumActivity.this,CreateForumTopicActivity.class,b,4561);
            }
        });
        iv_type=(ImageView) findViewById(R.id.iv_type);
    }

    public void getPassData(){
        typeIndex=this.getIntent().getExtras().getInt("index");
        iv_type.setImageResource(topic_type_img[typeIndex-1]);
    }

    /**
     * get forum topic from online according to type
     */
    public void getForumTopic() {


        String link=StringUtil.server() + "/api/ForumTopic/getForumTopicListByForumType?type="+typeIndex;
        Log.d("", link);
        HttpRequest request = new HttpRequest(this, link,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        // Clearing and refilling the same list object, rather than assigning a new
                        // one, keeps the adapter's reference valid.
                        forum_list.clear();
                        Gson gson=new Gson();
                        // TypeToken captures the generic List<ForumBean> type so Gson can build
                        // typed elements from a JSON array.
                        Type collectionType = new TypeToken<List<ForumBean>>() {}.getType();
                        ArrayList<ForumBean> forum_list1 = gson.fromJson(response, collectionType);
                        forum_list.addAll(forum_list1);
                        adapter.notifyDataSetChanged();
                        // Scrolls back to the top after each reload.
                        listview.setSelection(0);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

            }
        }, false);
        // The tag lets onStop cancel this request through cancelAll(this).
        request.setTag(this);
        mQueue.add(request);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Both the details and create screens are started with 4561, so returning from either
        // reloads the list whatever the resultCode is.
        if (requestCode == 4561) {
            getForumTopic();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Back function,close this page
     */
    public void back(View v){
        this.finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Volley delivers no callback for cancelled requests, so the response handler will not
        // touch the list after the activity stops.
        mQueue.cancelAll(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause to mark the start and end of the page view for Umeng
        // analytics.
        MobclickAgent.onPageStart("同学说主页");
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("同学说主页");
    }
}
