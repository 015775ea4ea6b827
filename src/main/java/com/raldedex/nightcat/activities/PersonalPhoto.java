/*
 * Displays a user's photo, loaded by Glide from the server's user image path named by the
 * "userPhoto" extra, with a placeholder and fade-in. Any touch closes the screen.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.util.ImageUtil;
import com.raldedex.nightcat.util.StringUtil;

public class PersonalPhoto extends Activity{
	ImageView iv_userPhoto;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.personal_photo);
		registerID();
		getPassData();
		
	}
	
	public void registerID(){
		iv_userPhoto=(ImageView)findViewById(R.id.iv_userPhoto);
		ImageUtil.resizeImage(this, iv_userPhoto, 0);
	}
	
	public void getPassData(){
		// Expects the "userPhoto" extra; the loaded result is disk-cached.
		Bundle b = getIntent().getExtras();
		String userPhoto = b.getString("userPhoto");
		Glide.with(this)
			.load(StringUtil.server() + "/image/user/"+userPhoto)
			.placeholder(R.drawable.icon)
			.diskCacheStrategy(DiskCacheStrategy.RESULT)
			.animate(R.anim.fadein_animation)
			.into(iv_userPhoto);
	}
	
	// any touch closes the photo view
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	try{
            // The activity finishes on the first touch event of any kind, while the event is still
            // dispatched.
            finish();
	        return super.dispatchTouchEvent(ev);
    	}catch(Exception e){
    		return true;
    	}
    }
}
