/*
 * Sets up process-wide state when the app starts: a static context and font, the saved or default
 * display language, a DemoHXSDKHelper, and the app's folders on external storage.
 * attachBaseContext runs before onCreate and installs MultiDex, so classes in secondary dex files
 * can load.
 */
package com.raldedex.nightcat.base;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.multidex.MultiDex;
import android.util.DisplayMetrics;

import com.raldedex.nightcat.DemoHXSDKHelper;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;

import java.io.File;
import java.util.Locale;

public class BaseApplication extends Application {
	/**
	 * Set first thing in onCreate, so it is null until then.
	 */
	public static Context applicationContext;
	public static Typeface fzTypeFace;

	@Override
	public void onCreate() {
		applicationContext = this;
		// Both helpers are built with the application before the preference reads below use them.
		new ResourceUtil(this);
		new SharedPreferencesUtil(this);
		try {
			// 语言：设定里选的，没选过则为中文（中国）
			Configuration config = getResources().getConfiguration();
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// A null language means none was saved yet. Language and country are stored together,
			// so the Locale below gets both.
			if (SharedPreferencesUtil.getLanguage() == null) {
				SharedPreferencesUtil.setLanguage("zh");
				SharedPreferencesUtil.setCountry("CN");
			}
			config.locale = new Locale(SharedPreferencesUtil.getLanguage(), SharedPreferencesUtil.getCountry());
			getResources().updateConfiguration(config, dm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		DemoHXSDKHelper hxSDKHelper = new DemoHXSDKHelper();
		hxSDKHelper.onInit(this);

		// Either branch ends with the download folder in place if mkdir succeeds. mkdir returns
		// false rather than throwing when it fails.
		File file = new File(Environment.getExternalStorageDirectory() + "/NightCat");

		if (!file.exists()) {

			file.mkdir();

			File download_file = new File(Environment.getExternalStorageDirectory() + "/NightCat/download");
			if (!download_file.exists()) {
				download_file.mkdir();
			}
		} else {
			File download_file = new File(Environment.getExternalStorageDirectory() + "/NightCat/download");
			if (!download_file.exists()) {
				download_file.mkdir();
			}
		}

		fzTypeFace = Typeface.createFromAsset(getAssets(), "fonts/FZZHYJW.ttf");
		super.onCreate();
	}

	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(base);
	}
}
