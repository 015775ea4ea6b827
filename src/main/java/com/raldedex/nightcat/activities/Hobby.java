/*
 * Shows a list of hobbies that slides up into view; tapping a row toggles its tick and adds or
 * removes that row's stored key. onCreate wires the views and animations, plays the slide-up,
 * seeds the selection from the incoming "hobby" extra, and then binds the adapter. The click
 * listener, the adapter and the slide-down end callback all share selected_hobby_list. Both the
 * back key and finish(View) play the slide-down, and only its end callback returns the result and
 * closes the activity.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raldedex.nightcat.R;
import com.raldedex.nightcat.util.ResourceUtil;

import java.util.ArrayList;

public class Hobby extends Activity{
	ListView listview;
	/**
	 * Parallel arrays read by list position: this one gives the shown labels and db_hobby_list
	 * gives the stored keys, so index i must match in both.
	 */
	String[] hobby_list = ResourceUtil.get_str_array(R.array.hobby);
	String[] db_hobby_list = ResourceUtil.get_str_array(R.array.db_hobby);
	/**
	 * Holds stored keys, not labels, in the order they were added.
	 */
	ArrayList<String> selected_hobby_list = new ArrayList<String>();
	Animation slide_up_animation, slide_down_animation;
	LinearLayout content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hobby);
		registerID();
		slideUp();
		getPassData();
		initListview();
	}

	public void registerID(){
		listview = (ListView) findViewById(R.id.hobby_listview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The tick's current visibility decides whether this tap selects or deselects the
				// row.
				ImageView iv = (ImageView) view.findViewById(R.id.iv_tick);
				if(iv.getVisibility() == View.VISIBLE){
					iv.setVisibility(View.GONE);
					selected_hobby_list.remove(db_hobby_list[position]);
				}else{
					iv.setVisibility(View.VISIBLE);
					selected_hobby_list.add(db_hobby_list[position]);
				}
			}
		});
		slide_up_animation = AnimationUtils.loadAnimation(this, R.anim.slide_up_animation);
	    slide_down_animation = AnimationUtils.loadAnimation(this, R.anim.slide_down_animation);
	    slide_down_animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				Intent intent = getIntent();
				Bundle bundle = new Bundle();
				// ArrayList.toString gives "[a, b]"; trimming the brackets and deleting spaces
				// sends "a,b", which also deletes any space inside a key.
				String hobby = selected_hobby_list.toString();
				if(selected_hobby_list.size() == 0){
					// An empty selection is sent as the literal text "null".
					bundle.putString("hobby", "null");
				}else{
					bundle.putString("hobby", hobby.substring(1, hobby.length()-1).replace(" ", ""));
				}
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
	    content = (LinearLayout) findViewById(R.id.ll_content);
	}

	public void slideUp(){
		content.startAnimation(slide_up_animation);
	}

	public void getPassData(){
		// The launching intent must carry extras, since getExtras() is dereferenced directly; a
		// comma-joined value like "a,b" seeds two keys.
		String hobby = getIntent().getExtras().getString("hobby");
		if(hobby != null){
			String[] split_hobby = hobby.split(",");
			for(int i=0; i<split_hobby.length; i++){
				selected_hobby_list.add(split_hobby[i]);
			}
		}
	}

	public void initListview(){
		HobbyAdapter adapter = new HobbyAdapter(this, hobby_list);
		listview.setAdapter(adapter);
	}

	/**
	 * Takes a View so it can act as a click handler; it only starts the slide-down, and the
	 * listener finishes the activity.
	 */
	public void finish(View v){
		content.startAnimation(slide_down_animation);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Returns false after starting the animation instead of passing the key on, so closing
			// waits for the slide-down end callback.
			result = false;
			content.startAnimation(slide_down_animation);
		}else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public class HobbyAdapter extends ArrayAdapter<String>{
		private LayoutInflater inflater;
		private ViewHolder holder;

		public HobbyAdapter(Context ctx, String[] hobby_list) {
			super(ctx, R.layout.item_hobby, hobby_list);
			inflater = LayoutInflater.from(ctx);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = inflater.inflate(R.layout.item_hobby, parent, false);
			}
			// The holder is cached in the row's tag, so findViewById runs only once per inflated
			// row.
			holder = (ViewHolder) convertView.getTag();
			if(holder == null){
				holder = new ViewHolder();
				holder.tv_hobby = (TextView)convertView.findViewById(R.id.tv_hobby);
				holder.iv_tick = (ImageView) convertView.findViewById(R.id.iv_tick);
				convertView.setTag(holder);
			}
			holder.tv_hobby.setText(hobby_list[position]);
			// The tick is set on every bind because recycled rows would otherwise keep the
			// previous row's tick.
			if(selected_hobby_list.contains(db_hobby_list[position])){
				holder.iv_tick.setVisibility(View.VISIBLE);
			}else{
				holder.iv_tick.setVisibility(View.GONE);
			}
			return convertView;
		}

		private class ViewHolder{
			TextView tv_hobby;
			ImageView iv_tick;
		}
	}
}
