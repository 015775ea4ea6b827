/*
 * Holds the settings screen. It shows the cache size and clears the cache, switches the app's
 * language, opens help, rules, tutorial and profile-editing screens, and logs the user out. The
 * cache lives in a NightCat folder on external storage. Clearing it deletes that folder's
 * top-level files, and the size label is then recalculated. A language choice is saved to
 * preferences and applied to the resource configuration, and then the activity restarts itself so
 * its views pick up the new strings. Logout is a POST to the server, and local session data is
 * cleared only when the server answers true.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.widget.ConnectionFailDialog;
import com.raldedex.nightcat.widget.HttpRequest;
import com.raldedex.nightcat.widget.PDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;
import com.raldedex.nightcat.util.StringUtil;

/**
 * 夜猫的设定在这
 */
public class SettingActivity extends Activity{

    RequestQueue mQueue;
    PDialog pDialog;
    TextView tv_clear_cache;
    /**
     * Cache folder resolved once in registerID and used by both the size and clear methods.
     */
    File folder;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        registerID();
        // registerID must run first, because this method reads `folder` and writes to the cache
        // label.
        calculateCacheSize();
    }


    //注册各模件
    public void registerID(){
        folder = new File(Environment.getExternalStorageDirectory() + "/NightCat");
        tv_clear_cache = (TextView)findViewById(R.id.tv_clear_cache);
        mQueue = Volley.newRequestQueue(this);
        pDialog = new PDialog(this);
    }


    //计算缓存档的大小
    public void calculateCacheSize(){

        // Only regular files directly in the folder are counted. Subfolders and their contents are
        // skipped.
        if(folder.exists()){
            File[] pFile = folder.listFiles();
            double size = 0;
            if(pFile != null){
                for (File f : pFile) {
                    if (f.isFile()) {
                        // Bytes are divided by 1024 as integers and then by 1024.0. For example,
                        // 3,145,728 bytes gives 3072 / 1024.0 = 3.0 MB, while a 500-byte file adds
                        // 0.
                        double sizeInMb = ((f.length() / 1024) / 1024.0);
                        size += sizeInMb;
                    }
                }

                DecimalFormat df = new DecimalFormat("0.00");
                tv_clear_cache.setText(ResourceUtil.get_str(R.string.clear_cache) + " ("+ df.format(size) + "MB)");
            }
        }else{
            // A missing folder shows a fixed zero size. If the folder exists but listing it
            // returns null, the label keeps its previous text.
            tv_clear_cache.setText(ResourceUtil.get_str(R.string.clear_cache) + " (0.00MB)");
        }
    }


    public void edit_personal_info(View v){
        IntentUtil.startActivity(SettingActivity.this, EditPersonalInfoActivity.class);
    }


    public void language(View v){
        String[] items = {"繁體中文" ,"简体中文", "English"};
        AlertDialog.Builder languageDialog = new AlertDialog.Builder(this);
        languageDialog.setTitle(ResourceUtil.get_str(R.string.alert_dialog_title_please_select_language));
        languageDialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                Configuration config = getResources().getConfiguration();
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // The options map to locales by index: 0 to zh_HK, 1 to zh_CN, and 2 to plain
                // English. For English only the language is saved, so any stored country is left
                // as it was.
                switch (which) {
                    case 0:
                        // 繁体中文
                        config.locale = new Locale("zh", "HK");
                        SharedPreferencesUtil.setLanguage(config.locale.getLanguage());
                        SharedPreferencesUtil.setCountry(config.locale.getCountry());
                        break;
                    case 1:
                        // 简体中文
                        config.locale = new Locale("zh", "CN");
                        SharedPreferencesUtil.setLanguage(config.locale.getLanguage());
                        SharedPreferencesUtil.setCountry(config.locale.getCountry());
                        break;
                    case 2:
                        // 英文
                        config.locale = new Locale("en");
                        SharedPreferencesUtil.setLanguage("en");
                        break;
                }

                // Applying the configuration alone does not redraw views that are already
                // inflated, so the activity restarts right after.
                getResources().updateConfiguration(config, dm);

                restartActivity();
            }
        });

        languageDialog.show();

    }


    public void ask_question(View v){
        Intent i = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle mail. If no app can take
        // it, a toast is shown instead.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"service@mail.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "夜喵问题回报");
        i.putExtra(Intent.EXTRA_TEXT,   "我有以下的问题需要回报 : \n");
        try {
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(SettingActivity.this, "The email can not be sent...", Toast.LENGTH_SHORT).show();
        }
    }


    public void ordinance(View v) {
        IntentUtil.startActivity(SettingActivity.this, OrdinancePageActivity.class);
    }


    public void tutorial(View v){
        Bundle b = new Bundle();
        // The flag tells the tutorial it was opened from settings, not from login.
        b.putBoolean("isLoginPage", false);
        IntentUtil.startActivityWithBundle(SettingActivity.this,Tutorial.class,b);
    }


    public void about_us(View v){
        IntentUtil.startActivity(SettingActivity.this,AboutUsActivity.class);
    }


    //在清除档案之前须要确定
    public void clear_cache_confirm(View v){
        AlertDialog.Builder dialog = new  AlertDialog.Builder(this);
        dialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_confirm_to_clear_cache));

        dialog.setNegativeButton(ResourceUtil.get_str(R.string.cancel), null);

        // Deleting happens only on the positive button. Cancel just closes the dialog.
        dialog.setPositiveButton(ResourceUtil.get_str(R.string.confirm), new  DialogInterface.OnClickListener() {
            public  void onClick(DialogInterface dialogInterface,  int i) {
                clear_cache();
            }
        });
        dialog.show();
    }



    //清除NightCat资料夹里的档案
    public void clear_cache(){
        // Only top-level files are deleted. The size label is refreshed afterwards, and nothing
        // changes if the folder doesn't exist.
        if (folder.exists()) {
            File[] pDelete = folder.listFiles();
            if (pDelete != null) {
                for (File f : pDelete) {
                    if (f.isFile()) {
                        f.delete();
                    }
                }
            }
            calculateCacheSize();
        }
    }


    //登出的confirm讯息
    public void logout_confirm(View v) {
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(SettingActivity.this);
        confirmDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_logout));

        confirmDialog.setPositiveButton(ResourceUtil.get_str(R.string.yes), new  DialogInterface.OnClickListener() {
            public  void onClick(DialogInterface dialogInterface,  int i) {
                logout();
            }
        });

        confirmDialog.setNegativeButton(ResourceUtil.get_str(R.string.no), null);

        // The dialog can't be dismissed by back or by an outside tap, so the user must answer yes
        // or no.
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }


    //跟server传送message说你已登出了
    public void logout(){
        // The progress dialog stays up until either callback dismisses it.
        pDialog.setTitle(ResourceUtil.get_str(R.string.progress_dialog_title_please_wait));
        pDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_logging_out));
        pDialog.show();

        String link = StringUtil.server() + "/api/User/logout?userID=" + SharedPreferencesUtil.getUserID();
        HttpRequest request = new HttpRequest(this, com.android.volley.Request.Method.POST, link,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        pDialog.dismiss();
                        // Boolean.valueOf treats only "true", in any case, as success. Any other
                        // reply dismisses the dialog and leaves the user logged in.
                        if(Boolean.valueOf(response)){
                            SharedPreferencesUtil.logout();
                            // Local session data is cleared before Login is started through
                            // startNewActivity.
                            IntentUtil.startNewActivity(SettingActivity.this,Login.class);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        pDialog.dismiss();
                        new ConnectionFailDialog(SettingActivity.this).show();
                    }
                }, true);
        request.setTag(this);
        mQueue.add(request);
    }


    private void restartActivity() {
        // The intent is fetched before finishing so the same screen can be relaunched with its
        // original extras.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }


    public void back(View v){
        finish();
    }


    @Override
    public void onStop(){
        super.onStop();
        // Pending requests, such as a logout in flight, are cancelled when the screen stops, so
        // their callbacks don't run against a hidden screen.
        mQueue.cancelAll(this);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        mQueue.stop();
    }


    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("设定主页");
        MobclickAgent.onResume(this);
    }


    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("设定主页");
        MobclickAgent.onPause(this);
    }

}
