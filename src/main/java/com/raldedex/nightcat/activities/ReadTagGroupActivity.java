/*
 * Displays a user's tags, passed as one comma-separated "tag" extra, in a TagGroup. Tag clicks do
 * nothing, and analytics page tracking starts in onResume and ends in onPause.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.raldedex.nightcat.R;
import com.umeng.analytics.MobclickAgent;

import me.gujun.android.taggroup.TagGroup;

public class ReadTagGroupActivity extends Activity{
    private TagGroup tag_group;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_tag_group);
		registerID() ;
		getPassData();
	}
	
    public void registerID(){
    	tag_group=(TagGroup)findViewById(R.id.tag_group);
    	tag_group.setOnTagClickListener(new TagGroup.OnTagClickListener() {
			
			@Override
			public void onTagClick(String tag) {
								
			}
		});
    }
    
    public void getPassData(){
		Bundle b = getIntent().getExtras();
		String tag = b.getString("tag");
		if(tag!=null){
			// Example: "music,travel" becomes two tags; a missing extra leaves the group empty.
			String[] tags=tag.split(",");
			tag_group.setTags(tags);
		}
    }
    
	public void back(View view){
		finish();
	}
	
    @Override
	public void onResume() {
		super.onResume();
		// The same page name is used in onPause so the start and end calls pair up.
		MobclickAgent.onPageStart("查看用户标签");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("查看用户标签");
		MobclickAgent.onPause(this);
	}
}
