/*
 * Lists users for one of several contexts: who liked a post, or a user's followings, fans or
 * visitors, chosen by intent extras. getPassData reads either userPostID or userID (userPostID
 * wins when both are present) plus a type string that is also shown as the title; getList turns
 * these into one endpoint URL and loads UserBean JSON into a new adapter. Tapping a row opens
 * UserInfo for that user. Requests are tagged with the activity and cancelled in onStop.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.adapter.UserListAdapter;
import com.raldedex.nightcat.bean.UserBean;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.widget.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import com.raldedex.nightcat.util.StringUtil;

public class UserList extends Activity {
	ListView listview;
	TextView tv_type, tv_message_hint;
	/**
	 * Reassigned on each response; the click handler reads this field, so it indexes the same list
	 * as the current adapter.
	 */
	ArrayList<UserBean> user_list = new ArrayList<UserBean>();
    String userPostID = null, userID = null, type = null;
    private RequestQueue mQueue;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_list); 
		registerID();
		getPassData();
		getList();
	}

	public void registerID(){
		mQueue = Volley.newRequestQueue(this);
		
		tv_type = (TextView)findViewById(R.id.tv_type);
		listview = (ListView)findViewById(R.id.liked_listview);
		// An empty adapter is shown until the first response replaces it.
		UserListAdapter adapter = new UserListAdapter(UserList.this, user_list);
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				UserBean ub = user_list.get(position);
				Bundle b = new Bundle();
				// The tapped user's id becomes the userID extra that UserInfo's onCreate reads.
				b.putString("userID", ub.getId());
				IntentUtil.startActivityWithBundle(UserList.this, UserInfo.class, b);
			}
			
		});
		
		tv_message_hint = (TextView)findViewById(R.id.tv_message_hint);
	}
	
	public void getPassData(){
		Bundle b = getIntent().getExtras();
		if(b != null && b.containsKey("userPostID")){
			userPostID = b.getString("userPostID");
		}
		else if(b != null && b.containsKey("userID"))
		{
			userID = b.getString("userID");
		}
		
		// type drives both the title and getList's choice of endpoint when a userID was given.
		type = b.getString("type");
		tv_type.setText(type);
	}
	
	public void getList(){
		String link = null;
		// Example: extras with userID "5" and the fans title as type build
		// getUserFansList?userID=5 plus the stored id as myID; a type matching none of the three
		// branches leaves link null.
		if(userPostID != null){
			link = StringUtil.server() + "/api/UserPostLike/getUserPostLikeList?userPostID=" + userPostID + "&userID="+SharedPreferencesUtil.getUserID();
		}
		else if(userID != null)
		{
			// The followings case compares against a string literal, while the other two compare
			// against string resources, so callers must pass exactly the matching text.
			if(type.equals("好友")){
				link = StringUtil.server() + "/api/UserFollow/getFollowingUserList?userID=" + userID + "&myID=" + SharedPreferencesUtil.getUserID();
			}
			
			else if(type.equals(ResourceUtil.get_str(R.string.action_bar_title_fans))){
				link = StringUtil.server() + "/api/UserFollow/getUserFansList?userID=" + userID + "&myID=" + SharedPreferencesUtil.getUserID();
			}
			else if(type.equals(ResourceUtil.get_str(R.string.action_bar_title_user_visit))){
				link = StringUtil.server() + "/api/UserVisitRecord/getUserVisitRecordList?userID=" + userID + "&myID=" + SharedPreferencesUtil.getUserID();
			}
		}

		HttpRequest request = new HttpRequest(this, link, new Response.Listener<String>(){
			@Override
			public void onResponse(String response) {
				Gson gson = new Gson();
				Type collectionType = new TypeToken<List<UserBean>>(){}.getType();
				// Replaces the field with the parsed list, so the new adapter and the click
				// handler share it.
				user_list = gson.fromJson(response, collectionType);
				UserListAdapter adapter = new UserListAdapter(UserList.this, user_list);
				listview.setAdapter(adapter);
				
				// The empty-list hint appears only for the followings type and is not hidden again
				// here.
				if(type.equals("好友")&&user_list.size() == 0){
					tv_message_hint.setVisibility(View.VISIBLE);
				}
			}
			
		}, new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
			}
			
		}, false);
		request.setTag(this);
		mQueue.add(request);
	}
	
	public void back(View v){
		finish();
	}
	
	@Override
	public void onStop(){
		super.onStop();  
		// getList runs only from onCreate, so after this cancellation returning from UserInfo does
		// not reload the list.
		mQueue.cancelAll(this);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Stops the queue's dispatch threads once the activity is gone.
		mQueue.stop();
	}
}
