/*
 * Shows a fixed about page and reports the page view and session time to analytics between
 * onResume and onPause.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.raldedex.nightcat.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 关于我们（文字在 strings_screens_a.xml）
 */
public class AboutUsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
    }

    public void back(View v) {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("关于我们");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the same page name as onPageStart in onResume, so the two calls pair up.
        MobclickAgent.onPageEnd("关于我们");
        MobclickAgent.onPause(this);
    }
}
