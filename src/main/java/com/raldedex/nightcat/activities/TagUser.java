/*
 * Lets the user pick up to ten of the accounts they follow to tag, starting from a selection
 * passed in the launching intent and handing the edited selection back as the activity result.
 * onCreate wires the views, copies the incoming selection, then fetches the following list. The
 * response swaps each selected entry for the loaded object with the same id, so the click
 * handler's contains() and remove() match objects taken from user_list. The adapter is built over
 * both lists, and every change to either is followed by notifyDataSetChanged. Save returns the
 * selection; back and the back key finish without setting a result.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.adapter.TagUserAdapter;
import com.raldedex.nightcat.bean.UserBean;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.widget.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import com.raldedex.nightcat.util.StringUtil;

public class TagUser extends Activity {
	private RequestQueue mQueue;
	/**
	 * Passed to the adapter at creation and afterwards only cleared and refilled, never
	 * reassigned.
	 */
	private ArrayList<UserBean> user_list = new ArrayList<UserBean>();
	/**
	 * Starts as the passed-in selection and is capped at 10 entries by the click handler.
	 */
	private ArrayList<UserBean> selected_user_list = new ArrayList<UserBean>();
	private TagUserAdapter adapter;
	private ListView listview;
	private EditText et_username;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_user);
		registerID();
		getPassData();
		getUserList();
	}
	
	public void registerID(){
		mQueue = Volley.newRequestQueue(this);
		
		listview = (ListView)findViewById(R.id.following_user_litsview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				ImageView iv = (ImageView)view.findViewById(R.id.iv_tick);
				UserBean user = user_list.get(position);
				if(selected_user_list.contains(user)){
					iv.setVisibility(View.INVISIBLE);
					selected_user_list.remove(user);
				}
				else{
					// at most 10 users can be tagged
					if(selected_user_list.size() == 10){
						return;
					}
					iv.setVisibility(View.VISIBLE);
					selected_user_list.add(user);
				}
				adapter.notifyDataSetChanged();
			}
		});
		adapter = new TagUserAdapter(this, user_list, selected_user_list);
		listview.setAdapter(adapter);
		
		et_username = (EditText)findViewById(R.id.et_username);
		et_username.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Reads the whole field, lowercased, rather than the changed span, so each
				// keystroke refilters from the full current text.
				String text = et_username.getText().toString().toLowerCase();
				adapter.filter(text);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
			
		});
	}
	
	public void getPassData(){
		// The caller must supply extras holding a serializable list under this key, even if it is
		// empty.
		ArrayList<UserBean> list = (ArrayList<UserBean>) getIntent().getExtras().getSerializable("selected_user_list");
		selected_user_list.addAll(list);
	}
	
	public void getUserList(){
		// Both userID and myID are the stored user id, so this loads the current user's own
		// followings.
		String link = StringUtil.server() + "/api/UserFollow/getFollowingUserList?userID=" + SharedPreferencesUtil.getUserID() + "&myID=" + SharedPreferencesUtil.getUserID();	
		HttpRequest request = new HttpRequest(this, link, new Response.Listener<String>(){
				@Override
				public void onResponse(String response) {
				Gson gson = new Gson();
				Type collectionType = new TypeToken<List<UserBean>>(){}.getType();
				// This local shadows the field, which is why the field is reached through
				// TagUser.this below.
				ArrayList<UserBean> user_list = gson.fromJson(response, collectionType);
				TagUser.this.user_list.clear();
				TagUser.this.user_list.addAll(user_list);
				
				// replace the passed-in selections with the matching instances from the loaded list
				int selected_count = selected_user_list.size();
				// Example: if the intent passed a user with id 7 and the loaded list holds another
				// object with id 7 at index 3, slot i is replaced by that object; selections
				// absent from the loaded list keep their passed-in instance.
				for(int i=0;i<selected_count;i++){
					UserBean selected_user = selected_user_list.get(i);
					int count = TagUser.this.user_list.size();
					for(int j=0;j<count;j++){
						UserBean user = TagUser.this.user_list.get(j);
						if(user.getId().equals(selected_user.getId())){
							selected_user_list.set(i, user);
							break;
						}
					}
				}
				
				adapter.notifyDataSetChanged();
			};
		},new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error) {
			}
		}, false);
		// The activity tag lets onDestroy cancel this request with cancelAll(this).
		request.setTag(this);
		mQueue.add(request);
	}
	
	public void returnSelectedUser(){
		Bundle b = new Bundle();
		// Returned under the same key that getPassData reads, so the caller can pass it straight
		// back in next time.
		b.putSerializable("selected_user_list", selected_user_list);
		
		Intent i = getIntent();
		i.putExtras(b);
		
		setResult(RESULT_OK, i);
		finish();
	}
	
	public void back(View v){
		finish();
	}
	
	public void save(View v){
		returnSelectedUser();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishing here skips returnSelectedUser, so edits made on this screen are discarded.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		mQueue.cancelAll(this);
	}
}
