/*
 * Drives a two-tab search screen that queries the server as the user types, either for users by
 * name or for distinct post tags. Each text change empties both result lists, cancels any request
 * still pending for this screen, and sends one new request for the active tab. The response fills
 * the shared list behind that tab's adapter. The field `type` holds the active tab and decides
 * which request the watcher sends, which list is shown, and whether taps outside the search field
 * hide the keyboard. Tapping a user row opens that user's profile, and tapping a tag row opens the
 * tag's post grid.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.adapter.SearchDistinctTagAdapter;
import com.raldedex.nightcat.adapter.SearchPageAdapter;
import com.raldedex.nightcat.bean.DistinctTagBean;
import com.raldedex.nightcat.bean.UserBean;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.util.StringUtil;
import com.raldedex.nightcat.util.ViewUtil;
import com.raldedex.nightcat.widget.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import github.ankushsachdeva.emojicon.EmojiconEditText;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 搜索页面
 * 有监听事件
 */
public class SearchPageActivity extends Activity{

    /**
     * `type` is always "username" or "tag", switched only by the two tab labels. `condition` holds
     * the encoded query for the request URL.
     */
    String type = "username", condition = null;
    /**
     * These lists are owned by the adapters created in registerID. Search callbacks append to them
     * in place and then notify the adapter, so they must never be replaced by new list objects.
     */
    ArrayList<UserBean> user_list = new ArrayList<UserBean>();
    ArrayList<DistinctTagBean> tag_list = new ArrayList<DistinctTagBean>();
    ListView listview_search_user, listview_search_tag;
    ProgressBar pb_searching;
    ImageView iv_search_bg;
    EmojiconEditText et_search;
    SearchPageAdapter user_adapter;
    SearchDistinctTagAdapter tag_adapter;
    RequestQueue mQueue;
    TextWatcher watcher;
    TextView tv_username, tv_tag, tv_searching;
    /**
     * Raw, unencoded query text, used only for the "searching" label. `condition` carries the
     * URL-encoded form.
     */
    String showText;

    /**
     * registerID must run before setTag, because setTag writes to the search field and tab labels
     * that registerID looks up.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_page);
        registerID();
        setTag();
    }


    //注册各模件
    public void registerID() {
        // One queue serves every search request from this screen. Requests are tagged with the
        // activity, so cancelAll(this) drops any pending one.
        mQueue = Volley.newRequestQueue(this);
        listview_search_user = (ListView) findViewById(R.id.search_user_listview);
        user_adapter = new SearchPageAdapter(SearchPageActivity.this, user_list);
        listview_search_user.setAdapter(user_adapter);
        listview_search_user.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The position indexes straight into user_list, which only holds results of the
                // current query because clearData runs on every keystroke.
                UserBean ub = user_list.get(position);
                Bundle b = new Bundle();
                b.putString("userID", ub.getId());
                IntentUtil.startActivityWithBundle(SearchPageActivity.this, UserInfo.class,b);
            }
        });

        listview_search_tag = (ListView) findViewById(R.id.search_tag_listview);
        tag_adapter = new SearchDistinctTagAdapter(SearchPageActivity.this,tag_list);
        listview_search_tag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tag's type and description are passed along, and SearchTag uses both to
                // build its own query.
                String tagDescription = tag_list.get(i).getTagDescription();
                String type = tag_list.get(i).getType();
                Bundle b = new Bundle();
                b.putString("type",type);
                b.putString("tagDescription",tagDescription);
                IntentUtil.startActivityWithBundle(SearchPageActivity.this,SearchTag.class,b);
            }
        });
        listview_search_tag.setAdapter(tag_adapter);

        et_search = (EmojiconEditText) findViewById(R.id.et_search);
        // Runs on every edit. The results are cleared first so rows from the previous query never
        // mix with the new ones, and an empty field shows the background image instead of
        // searching.
        watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearData();

                if (StringUtil.is_et_empty(et_search)) {
                    // iv_search_bg is looked up only after this watcher is registered. That works
                    // because the field is used only when the text changes, not while the watcher
                    // is being set up.
                    iv_search_bg.setVisibility(View.VISIBLE);
                    showSearchingBar(false);
                } else {
                    iv_search_bg.setVisibility(View.GONE);
                    condition = StringUtil.get_tv_encode_text(et_search);
                    showText = et_search.getText().toString();
                    // Only the active tab's search runs. The other tab's list stays empty until
                    // the user switches tabs and types again.
                    if (type.equals("username")) {
                        searchUser();
                    }else if(type.equals("tag")){
                        searchDistinctTag();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        et_search.addTextChangedListener(watcher);
        iv_search_bg = (ImageView) findViewById(R.id.iv_search_bg);
        pb_searching = (ProgressBar) findViewById(R.id.pb_searching);
        tv_searching = (TextView) findViewById(R.id.tv_searching);
        tv_username = (TextView) findViewById(R.id.tv_username);
        tv_username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the tab that is already active does nothing, so the current query and
                // results survive.
                if (!type.equals("username")) {
                    listview_search_user.setVisibility(View.VISIBLE);
                    listview_search_tag.setVisibility(View.GONE);
                    type = "username";
                    iv_search_bg.setVisibility(View.VISIBLE);
                    // setTag also clears the search field. When it held a query, the watcher then
                    // empties both lists, so the new tab starts blank.
                    setTag();
                }
            }
        });
        tv_tag = (TextView) findViewById(R.id.tv_tag);
        tv_tag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!type.equals("tag")) {
                    listview_search_tag.setVisibility(View.VISIBLE);
                    listview_search_user.setVisibility(View.GONE);
                    type = "tag";
                    iv_search_bg.setVisibility(View.VISIBLE);
                    setTag();
                }
            }
        });
    }


    //设定标签
    public void setTag() {
        // Clearing the text goes through the text watcher like any other edit, which resets
        // results and hides the searching bar.
        et_search.setText("");

        // The active tab gets yellow text with an underline drawable below it, and the other tab
        // is greyed with no drawable.
        if (type.equals("username")) {
            tv_username.setTextColor(ResourceUtil.get_color(R.color.yellow));
            tv_username.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.yellow_line);
            tv_tag.setTextColor(ResourceUtil.get_color(R.color.grey_text));
            tv_tag.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            et_search.setVisibility(View.VISIBLE);
        } else if (type.equals("tag")) {
            tv_username.setTextColor(ResourceUtil.get_color(R.color.grey_text));
            tv_username.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            tv_tag.setTextColor(ResourceUtil.get_color(R.color.yellow));
            tv_tag.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.yellow_line);
        }
    }

    //设定 searching 动画
    public void showSearchingBar(Boolean isShow){
        // The label quotes the raw query text, for example searching 「cat」 when showText is "cat".
        if(isShow) {
            pb_searching.setVisibility(View.VISIBLE);
            tv_searching.setVisibility(View.VISIBLE);
            tv_searching.setText(ResourceUtil.get_str(R.string.searching) + " 「" + showText + "」");
        }else{
            pb_searching.setVisibility(View.GONE);
            tv_searching.setVisibility(View.GONE);
        }
    }

    /**
     * Only the spinner is hidden. The label stays visible because showSearchingBar(true) already
     * showed it, and its text becomes the no-result message.
     */
    public void showNoResult(){
        pb_searching.setVisibility(View.GONE);
        tv_searching.setText(ResourceUtil.get_str(R.string.no_result));
    }


    /**
     * Both lists are emptied whatever tab is active, and both adapters are notified so neither
     * ListView keeps rows pointing at cleared data.
     */
    public void clearData(){
        tv_searching.setVisibility(View.GONE);
        user_list.clear();
        tag_list.clear();
        tag_adapter.notifyDataSetChanged();
        user_adapter.notifyDataSetChanged();
    }


    //搜寻用户
    public void searchUser() {
        // Cancelling first means that when several keystrokes arrive quickly, only the request for
        // the latest text can still deliver results.
        mQueue.cancelAll(this);
        showSearchingBar(true);

        // `type` is sent with the request and is always "username" here, because the watcher calls
        // this method only in that tab.
        String link = StringUtil.server() + "/api/User/searchUser?type=" + type + "&condition=" + condition;
        HttpRequest request = new HttpRequest(this, link,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Gson gson = new Gson();
                        Type collectionType = new TypeToken<List<UserBean>>(){}.getType();
                        // The local list shadows the field. Parsed rows are appended to the field
                        // so the adapter keeps its list.
                        ArrayList<UserBean> user_list = gson.fromJson(response, collectionType);
                        SearchPageActivity.this.user_list.addAll(user_list);
                        user_adapter.notifyDataSetChanged();

                        // The empty check uses the parsed page. For example, a response of []
                        // appends nothing and shows the no-result text.
                        if(user_list.size() > 0){
                            showSearchingBar(false);
                        }else{
                            showNoResult();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On failure the spinner stops and the label, still visible, switches to
                        // the connection-failure message.
                        pb_searching.setVisibility(View.GONE);
                        tv_searching.setText(ResourceUtil.get_str(R.string.alert_dialog_message_error_connection_fail));
                    }
                }, false);
        request.setTag(this);
        mQueue.add(request);
    }

    public void searchDistinctTag(){
        mQueue.cancelAll(this);
        showSearchingBar(true);

        // The current user's ID is sent with the tag query. `condition` is already encoded by the
        // watcher.
        String link = StringUtil.server() + "/api//UserPost/searchDistinctUserPostByTagDescription?tagDescription=" + condition
                + "&myID=" + SharedPreferencesUtil.getUserID();
        HttpRequest request = new HttpRequest(this, link,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Gson gson = new Gson();
                        Type collectionType = new TypeToken<List<DistinctTagBean>>(){}.getType();
                        // This is handled the same way as searchUser: parse, append into the
                        // adapter's list, and then pick the finished or no-result state from the
                        // parsed size.
                        ArrayList<DistinctTagBean> tag_list = gson.fromJson(response, collectionType);
                        SearchPageActivity.this.tag_list.addAll(tag_list);
                        tag_adapter.notifyDataSetChanged();

                        if(tag_list.size() > 0){
                            showSearchingBar(false);
                        }else{
                            showNoResult();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        pb_searching.setVisibility(View.GONE);
                        tv_searching.setText(ResourceUtil.get_str(R.string.alert_dialog_message_error_connection_fail));
                    }
                }, false);
        request.setTag(this);
        mQueue.add(request);
    }



    //返回按键
    public void back(View v) {
        finish();
    }


    @Override
    public void onStop(){
        super.onStop();
        // Pending searches are dropped when the screen is no longer visible, so their callbacks
        // don't touch its views.
        mQueue.cancelAll(this);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stops this screen's queue and also the separate queue held by the tag adapter.
        mQueue.stop();
        tag_adapter.mQueue.stop();
    }


    //按下空白键，收起键盘
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        try {
            // The check runs only on finger-up and only in the username tab. Raw screen
            // coordinates are compared with the search field's bounds.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                if (type.equals("username")) {
                    if (!ViewUtil.isPointInsideView(ev.getRawX(), ev.getRawY(), et_search)) {
                        ViewUtil.showKeyboard(this, null, false);
                    }
                }
            }
            // The event is still passed on normally. If dispatch throws, the exception is
            // swallowed and the event is reported as consumed.
            return super.dispatchTouchEvent(ev);
        }catch (Exception e){}
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The page name passed to onPageStart must match the one passed to onPageEnd in onPause so
        // the analytics session pairs up.
        MobclickAgent.onPageStart("搜索页面");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("搜索页面");
        MobclickAgent.onPause(this);
    }

}
