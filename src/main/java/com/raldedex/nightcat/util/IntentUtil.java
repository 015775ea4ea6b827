/*
 * Builds explicit Intents for a target Activity class and starts them from a Context, Activity or
 * Fragment, optionally adding a Bundle as extras, a request code for a result, or task-clearing
 * flags. The last helper instead hands a URL to whatever app can view it and then ends the
 * process. Each method is static and independent, and none keeps state between calls.
 */
package com.raldedex.nightcat.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 用于处理Activity之间的Intent方法
 */
public class IntentUtil {

    /** 通过class启动Activity */
    public static void startActivity(Context context,Class<?> cls){
        Intent intent=new Intent(context, cls);
        context.startActivity(intent);
    }

    /** 通过class启动Activity for Result */
    public static void startActivityForResult(Activity activity, Class<?> cls, int requestCode){
        Intent intent=new Intent(activity, cls);
        activity.startActivityForResult(intent, requestCode);
    }

    /** 携带Bundle对象启动Activity */
    public static void startActivityWithBundle(Context context,Class<?> cls,Bundle bundle) {
        Intent intent=new Intent(context, cls);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /** 携带Bundle对象启动Activity for Result */
    public static void startActivityWithBundleForResult(Activity activity,Class<?> cls,Bundle bundle, int requestCode) {
		Intent intent=new Intent(activity, cls);
		intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
	}

    /** 通过class启动Activity for Result */
    public static void startFragmentActivityForResult(Fragment fragment, Class<?> cls, int requestCode){
        // The Intent is built from the host Activity, but starting through the Fragment routes the
        // result back to that Fragment's onActivityResult with the given request code.
        Intent intent=new Intent(fragment.getActivity(), cls);
        fragment.startActivityForResult(intent, requestCode);
    }

    /** 携带Bundle对象启动Activity for Result */
    public static void startFragmentActivityWithBundleForResult(Fragment fragment,Class<?> cls,Bundle bundle, int requestCode) {
        Intent intent=new Intent(fragment.getActivity(), cls);
        intent.putExtras(bundle);
        fragment.startActivityForResult(intent, requestCode);
    }

    /** 通过class打开新Activity清空当前Task */
    public static void startNewActivity(Context context,Class<?> cls){
        Intent intent=new Intent(context,cls);
        // NEW_TASK with CLEAR_TASK finishes every activity in the target's task before it starts,
        // so the new activity becomes the root and Back does not return to the caller.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

	/** 携带Bundle对象打开新Activity清空当前Task */
	public static void startNewActivityWithBundle(Context context,Class<?> cls,Bundle bundle){
		Intent intent=new Intent(context,cls);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

    /** 打开系统浏览器Intent，随后退出应用 **/
    public static void startIntentUrl(Context context,String url){
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        // Ends the whole process right after handing off the view request, so code after this call
        // never runs.
        System.exit(0);
    }
}
