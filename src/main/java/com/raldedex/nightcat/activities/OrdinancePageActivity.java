/*
 * Shows the static usage-terms screen from its layout and reports it to Umeng analytics as a named
 * page; the back handler only closes the activity.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.raldedex.nightcat.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 使用条例（文字在 strings_screens_a.xml）
 */
public class OrdinancePageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ordinance_page);
    }

    /**
     * The public void method taking a single View is the form the Android XML onClick attribute
     * requires.
     */
    public void back(View v) {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This page name has to match the one given to onPageEnd in onPause so the analytics
        // library pairs the two calls into one page visit.
        MobclickAgent.onPageStart("使用条例");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("使用条例");
        MobclickAgent.onPause(this);
    }
}
