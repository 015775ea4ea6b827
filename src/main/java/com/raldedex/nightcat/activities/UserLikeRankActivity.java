/*
 * Shows a leaderboard of users ranked by likes over a day, week or month, with three tabs to
 * switch between periods. current_index picks both the highlighted tab and the type query
 * parameter; setTag recolors the tabs and always refetches, making it the single entry point for
 * loading. Each response clears rank_list, fills it from "ranking_list", reads the current user's
 * rank and entry, and builds a fresh adapter with all of them. Requests tagged with the activity
 * are cancelled in onStop, and the queue is stopped in onDestroy.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.adapter.UserLikedRankAdapter;
import com.raldedex.nightcat.bean.UserLikeRankBean;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.widget.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import com.raldedex.nightcat.util.StringUtil;

public class UserLikeRankActivity extends Activity implements View.OnClickListener {

	private ImageView iv_gender, iv_rank, iv_userPhoto;
	private TextView tv_username, tv_rank, tv_day, tv_week, tv_month, tv_userLiked;
	/**
	 * Indexed like type: 0 is day, 1 week, 2 month.
	 */
	private TextView[] tv_list = new TextView[3];
	private int current_index = 0;
	private String[] type = {"day","week","month"};
	private int[] rank_img = {R.drawable.rank_gold, R.drawable.rank_silver, R.drawable.rank_bronze};
	RequestQueue mQueue;	
	
	UserLikedRankAdapter adapter;
	ListView listview;
	private int myRank = 0;
	private UserLikeRankBean myRanking;
	ArrayList<UserLikeRankBean> rank_list = new ArrayList<UserLikeRankBean>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_like_rank);
		registerID();
		// The first load uses index 0, the day ranking.
		setTag(current_index);
	}
	 
	 public void registerID(){
		 mQueue = Volley.newRequestQueue(this);
		 
		 listview = (ListView)findViewById(R.id.listview_rank);
		 tv_rank = (TextView) findViewById(R.id.tv_rank);
		 iv_rank = (ImageView) findViewById(R.id.iv_rank);
		 
		 iv_userPhoto = (ImageView) findViewById(R.id.iv_userPhoto);
		 iv_gender = (ImageView) findViewById(R.id.iv_gender);
		 tv_username = (TextView) findViewById(R.id.tv_username);
		 tv_userLiked = (TextView) findViewById(R.id.tv_userLiked);
		 
		 tv_day = (TextView) findViewById(R.id.tv_day);
		 tv_week = (TextView) findViewById(R.id.tv_week);
		 tv_month = (TextView) findViewById(R.id.tv_month);
		 
		 tv_list[0] = tv_day;
		 tv_list[1] = tv_week;
		 tv_list[2] = tv_month;
		 
		 tv_day.setOnClickListener(this);
		 tv_week.setOnClickListener(this);
		 tv_month.setOnClickListener(this);
	 }
	 
	 public void getRank(){
		 // Example: with current_index 1 the query carries type=week.
		 String link = StringUtil.server() + "/api/UserPostLike/getUserRanking?type="+type[current_index]+"&userID="+SharedPreferencesUtil.getUserID();
		 HttpRequest request = new HttpRequest(this, link, new Response.Listener<String>(){

			@Override
			public void onResponse(String response) {
				Gson gson = new Gson();
				Type collectionType = new TypeToken<List<UserLikeRankBean>>(){}.getType();
				// Cleared before parsing, so a failed parse leaves an empty list rather than
				// entries from the previous period.
				clearData();
				try {
					JSONObject result = new JSONObject(response);
					// The response must be an object with a ranking_list array, an int myRank and
					// a myRanking object; a missing key throws JSONException and skips the
					// remaining steps.
					ArrayList<UserLikeRankBean> rank_list = gson.fromJson(result.getJSONArray("ranking_list").toString(), collectionType);
					UserLikeRankActivity.this.rank_list.addAll(rank_list);
					myRank = result.getInt("myRank");
					myRanking = gson.fromJson(result.getJSONObject("myRanking").toString(), UserLikeRankBean.class);
					// A new adapter is built each time because myRank and myRanking are handed
					// over only through its constructor.
					adapter = new UserLikedRankAdapter(UserLikeRankActivity.this, UserLikeRankActivity.this.rank_list, myRank, myRanking);
					listview.setAdapter(adapter);
				} catch (JSONException e) {
					e.printStackTrace();
					if (adapter != null) adapter.notifyDataSetChanged();	// the list was cleared
				}
			}
		 	}, new Response.ErrorListener(){

				@Override
				public void onErrorResponse(VolleyError error) {
				}
		 		
		 	}, true);
		 request.setTag(this);
		 mQueue.add(request);
	 }
	 
	 public void clearData(){
		 rank_list.clear();
	 }

	@Override
	public void onClick(View view) {
		// the view tag holds the index of the selected period
		int index = Integer.parseInt(view.getTag().toString());
		// Tapping the already active tab does nothing, so no request is repeated.
		if(index != current_index){
			current_index = index;
			setTag(current_index);
		}
	}
	
	/**
	 * The argument is a period index used to color the tabs, not a view tag.
	 */
	public void setTag(int tag){
		for(int i=0;i<tv_list.length;i++){
			if(i == tag){
				tv_list[i].setTextColor(ResourceUtil.get_color(R.color.yellow));
			}
			else{
				tv_list[i].setTextColor(ResourceUtil.get_color(R.color.grey_text));
			}
		}
		getRank();
	}
	
	public void back(View v){
		finish();
	}
	
	@Override
	public void onStop(){
		// Cancelling here drops responses while stopped; nothing refetches on return, since setTag
		// runs only from onCreate and tab clicks.
		mQueue.cancelAll(this);
		super.onStop();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Stops the queue's dispatch threads once the activity is gone.
		mQueue.stop();
	}
}
