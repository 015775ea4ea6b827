/*
 * Shows a paged grid of posts that carry one tag, reached from the search screen with the tag's
 * type and description passed in the intent. On start it reads those extras and loads page 1. Each
 * time the grid asks for more, it increments `page` and appends the next page to the same list the
 * adapter displays. An empty page marks the grid as having no more items. Tapping a post opens its
 * comment screen.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.adapter.SearchTagAdapter;
import com.raldedex.nightcat.bean.BlackboardBean;
import com.raldedex.nightcat.pullToRefresh.LoadMoreGridView;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.util.StringUtil;
import com.raldedex.nightcat.widget.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SearchTag extends Activity implements LoadMoreGridView.LoadMoreGridViewListener{

    ArrayList<BlackboardBean> userPost_list = new ArrayList<BlackboardBean>();
    LoadMoreGridView gridview;
    SearchTagAdapter adapter;

    RequestQueue mQueue;
    TextView tv_tagDescription;
    String type;
    String tagDescription;
    /**
     * This is a 1-based page counter. It is incremented before each load-more request, so the
     * first request asks for page 1 and the next for page 2.
     */
    int page = 1;

    /**
     * The order matters: views are looked up before getPassData writes the tag label, and the
     * extras are read before getUserPost builds its URL from them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_tag);
        registerID();
        getPassData();
        getUserPost();
    }

    public void registerID(){
        mQueue = Volley.newRequestQueue(this);
        gridview = (LoadMoreGridView) findViewById(R.id.gv_userPost);
        adapter = new SearchTagAdapter(this,userPost_list);
        gridview.setAdapter(adapter);
        gridview.setOnMoreListener(this);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                try{
                    // The post is looked up by grid position in the accumulated list, and any
                    // failure is only logged.
                    BlackboardBean hb = userPost_list.get(position);
                    Bundle b = new Bundle();
                    b.putString("userPostID", hb.getId());
                    IntentUtil.startActivityWithBundle(SearchTag.this, BlackboardCommentActivity.class, b);
                }catch(Exception e){
                    e.printStackTrace();
                }

            }
        });

        tv_tagDescription = (TextView) findViewById(R.id.tv_tagDescription);
    }

    public void getPassData(){
        Bundle b = getIntent().getExtras();
        // Both values come from the extras that the search screen puts in.
        type = b.getString("type");
        tagDescription = b.getString("tagDescription");
        tv_tagDescription.setText(tagDescription);
    }


    public void getUserPost(){
        // Unlike the search screen, this method encodes the tag description itself, because the
        // extra holds the raw text.
        String link = StringUtil.server() + "/api/UserPost/getUserPostByTag?tagDescription=" + StringUtil.encode_str(tagDescription)
                + "&type=" + type + "&myID=" + SharedPreferencesUtil.getUserID() + "&page=" + page;
        HttpRequest request = new HttpRequest(this, link,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        if(response != null){
                            Gson gson = new Gson();
                            Type collectionType = new TypeToken<List<BlackboardBean>>(){}.getType();
                            // The local list shadows the field. Each page is appended, so the grid
                            // grows across loads instead of being replaced.
                            ArrayList<BlackboardBean> userPost_list = gson.fromJson(response, collectionType);
                            SearchTag.this.userPost_list.addAll(userPost_list);
                            adapter.notifyDataSetChanged();
                            // doneMore ends the grid's loading state so a later scroll can ask for
                            // the next page.
                            gridview.doneMore();
                            // An empty page, for example [] on page 3, tells the grid there are no
                            // further items.
                            if(userPost_list.size() == 0)
                                gridview.setIsNoItem(true);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {}
            }, false);
        request.setTag(this);
        mQueue.add(request);
    }

    @Override
    public boolean onMore(LoadMoreGridView dynamicGridView) {
        // The counter advances before the request. For example, a first scroll moves from page 1
        // to 2 and fetches page 2.
        page++;
        getUserPost();
        return false;
    }

    public void back(View v){
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("查看标签");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("查看标签");
        MobclickAgent.onPause(this);
    }
}
