/*
 * Keeps a list of activities, newest first, that pushActivity fills without duplicates and
 * popActivity removes from.
 */
package com.raldedex.nightcat;

import android.app.Activity;

import com.raldedex.nightcat.controller.HXSDKHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 本应用的环信SDK助手：另记下前台的Activity（onResume 时 push，onStop 时 pop）
 */
public class DemoHXSDKHelper extends HXSDKHelper {
	private List<Activity> activityList = new ArrayList<Activity>();

	public void pushActivity(Activity activity) {
		if (!activityList.contains(activity)) {
			// Index 0 puts the most recently pushed activity at the front.
			activityList.add(0, activity);
		}
	}

	public void popActivity(Activity activity) {
		activityList.remove(activity);
	}
}
