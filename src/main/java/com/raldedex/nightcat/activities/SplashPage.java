/*
 * Marks the start-up check as running and makes sure a push ID is stored. It then starts
 * CheckAllOnStart with that ID in a bundle under "regId" and finishes itself, so back navigation
 * does not return to the splash.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.os.Bundle;

import com.raldedex.nightcat.R;
import com.raldedex.nightcat.util.DeviceUtil;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;

/**
 * 启动页：把推送ID交给 CheckAllOnStart
 */
public class SplashPage extends Activity {

    // 启动检查进行中；CheckAllOnStart 离开启动流程时设为 false
    public static boolean isRun = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_page);
        isRun = true;

        // 还没有推送ID时，用设备ID生成并保存
        String regId = SharedPreferencesUtil.getPushID();
        // The device ID is stored as the push ID only when none is saved yet, and every later
        // start reuses the stored value.
        if (regId == null) {
            regId = DeviceUtil.getDeviceID(this);
            SharedPreferencesUtil.setPushID(regId);
        }
        Bundle b = new Bundle();
        b.putString("regId", regId);
        IntentUtil.startActivityWithBundle(this, CheckAllOnStart.class, b);
        finish();
    }
}
