/*
 * Shows the signed-in user's following list, narrows it by the typed text through the adapter, and
 * returns the tapped user's ID and username to the caller as an activity result. onCreate runs
 * registerID before getUserList, because the fetch callback writes into user_list and notifies the
 * adapter that registerID builds. The adapter and the fetch share that one list object, and the
 * fetch refills it in place. Requests carry the activity as their tag so onDestroy can cancel
 * them.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.adapter.TagPeopleAdapter;
import com.raldedex.nightcat.bean.UserBean;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.widget.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import com.raldedex.nightcat.util.StringUtil;

/**
 *
 * Tag people to the user post or moving.
 * Intent information: userID(String), username(String)
 *
 * <p>There is 1 adapter.</p>
 *
 * <ul>
 * 	<li>TagPeopleAdapter: Displays following users list</li>
 * </ul>
 *
 **/
public class TagPeople extends Activity {
	private RequestQueue mQueue;
	private TagPeopleAdapter adapter;
	
	private EditText et_username;
	
	private ListView listview;
	
	/**
	 * Created once and never reassigned, because the adapter holds this same list; a refill must
	 * clear and add to it rather than replace it.
	 */
	private ArrayList<UserBean> user_list=new ArrayList<UserBean>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_people);
		
		registerID();
		getUserList();
	}
	
	public void registerID(){
		mQueue = Volley.newRequestQueue(this);
		
		listview=(ListView) findViewById(R.id.following_user_litsview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// Reads the row by click position, then puts the extras on the launching intent
				// with RESULT_OK, so the caller reads "userID" and "username" from the returned
				// data.
				UserBean userBean=user_list.get(position);
				String userID = userBean.getId();
				String username = userBean.getUsername();
				
				Bundle b=new Bundle();
				b.putString("userID",userID);
				b.putString("username", username);
				Intent intent=getIntent();
				intent.putExtras(b);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		adapter = new TagPeopleAdapter(this, user_list);
		listview.setAdapter(adapter);
		
		et_username=(EditText) findViewById(R.id.et_username);
		et_username.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// Lowercased on every keystroke before it goes to the adapter's filter, so typing
				// "Ab" filters with "ab".
				String u_name=et_username.getText().toString().toLowerCase();
				adapter.filter(u_name);
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});		
	}
	public void getUserList() {
		// The same stored user ID fills both userID and myID, so the request asks for the current
		// user's own following list.
		String link = StringUtil.server() + "/api/UserFollow/getFollowingUserList?userID="+SharedPreferencesUtil.getUserID()+"&myID="+SharedPreferencesUtil.getUserID();
		Response.Listener<String> responseLister=new  Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Gson gson = new Gson();
				// TypeToken keeps the List<UserBean> element type that generics erase, so Gson
				// builds UserBean objects instead of maps.
				Type collectionType = new TypeToken<List<UserBean>>(){}.getType();
				ArrayList<UserBean> userBeans = gson.fromJson(response, collectionType);
				user_list.clear();
				user_list.addAll(userBeans);
				adapter.notifyDataSetChanged();
			}};
		HttpRequest jsonRequest=new HttpRequest(this, link, responseLister, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {}}, false);
		jsonRequest.setTag(this);
		mQueue.add(jsonRequest);
	}
	
	public void back(View view){
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancelAll(this) matches the tag set by setTag(this) in getUserList; stop then halts the
		// queue's workers.
		mQueue.cancelAll(this);
		mQueue.stop();
	}
}
