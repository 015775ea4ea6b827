package com.raldedex.nightcat.base;

import android.support.v4.app.FragmentActivity;

/**
 * Activity的基类（支持Fragment）
 */
public class BaseActivity extends FragmentActivity {
}
