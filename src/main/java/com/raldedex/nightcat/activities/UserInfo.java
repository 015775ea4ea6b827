/*
 * Hosts a PersonalFragment for the user whose id arrives in the intent extras, passing that id and
 * an isContainer flag of true as fragment arguments and adding the fragment to frag_container.
 * Analytics session tracking follows resume and pause.
 */
package com.raldedex.nightcat.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.raldedex.nightcat.R;
import com.raldedex.nightcat.fragment.PersonalFragment;
import com.umeng.analytics.MobclickAgent;

public class UserInfo extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The launching intent must carry extras with a "userID" string, as UserList supplies.
		Bundle b = getIntent().getExtras();

		fm.beginTransaction();
		PersonalFragment f = new PersonalFragment();
		Bundle arguments = new Bundle();
		arguments.putBoolean("isContainer", true);
		arguments.putString("userID", b.getString("userID"));
		f.setArguments(arguments);

		ft.add(R.id.frag_container, f);
		ft.commit();
	}
	
	public void onResume() {
		super.onResume();
		// Paired with the onPause call so the analytics agent sees each visible session.
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
}
