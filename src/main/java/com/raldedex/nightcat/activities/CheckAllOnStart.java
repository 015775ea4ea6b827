/*
 * Sends one startup request carrying device, user and push details, then walks the JSON reply
 * through a fixed chain of checks before leaving this screen. Each reply field is read into its
 * own member under a separate try, so a missing key leaves that member as it was. The checks run
 * in order: maintenance, update, account state, then device block. The first one that shows a
 * dialog stops the chain. Once all pass, a stored user ID starts the IM login. Then either the
 * tutorial (its result returns through onActivityResult) or checkIsClose picks the next screen
 * from the server time. A network error, or a reply that is not JSON, offers a retry that repeats
 * the whole request.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.util.DeviceUtil;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.widget.ConnectionFailDialog;
import com.raldedex.nightcat.widget.HttpRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import com.raldedex.nightcat.util.StringUtil;

/**
 * 请求一个接口，这个接口做以下事情：
 * 1. 获取是否处于维护
 * 2. 获取当前版本 android/ios
 * 3. 获取当前设备的账号状态
 * 4. 获取是否被封号
 * 5. 获取encryptde secreKey
 * 6. 获取当前时间
 */
public class CheckAllOnStart extends Activity {

    /**
     * Created in onCreate; checkAllOnStart adds to it, so it must not be called before onCreate
     * has built the queue.
     */
    RequestQueue mQueue;
    /**
     * These members hold the parsed reply. A key missing from a later reply keeps the value the
     * earlier reply gave, which matters after a retry.
     */
    JSONObject maintenance = null;
    JSONObject versionScheme = null;
    String user = null;
    /**
     * Boxed flag that starts false; checkIBlockedDevice reads this member through this.
     */
    Boolean isBlockedDevice = false;
    String secretKey = null;
    /**
     * Characters at indexes 11 through 18 of systime, which checkIsClose and CloseActivity parse
     * as HH:mm:ss. It is not set when systime is absent or shorter than 19 characters.
     */
    String str_time_now;
    JSONObject bgm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_all_on_start);

        //初始化Request
        mQueue = Volley.newRequestQueue(this);
        // Runs only after the queue exists, because the request is added to mQueue at the end of
        // checkAllOnStart.
        checkAllOnStart();
    }

    public void checkAllOnStart(){
        // The launching intent must carry extras. A missing regId is concatenated into the URL as
        // the text null.
        String pushID = getIntent().getExtras().getString("regId");
        // With no stored user the server is sent userID=0.
        String userId = SharedPreferencesUtil.getUserID() == null ? "0" : SharedPreferencesUtil.getUserID();
        // Only the SSID goes through encode_str; the other values are appended to the query string
        // as they are.
        String link = StringUtil.server() + "/api/User/checkAllOnStart"
                + "?deviceID=" + DeviceUtil.getDeviceID(this)
                + "&userID=" + userId
                + "&pushID=" + pushID
                + "&deviceType=android"
                + "&ipAddress=" + DeviceUtil.getIPAddress()
                + "&wifiName=" + StringUtil.encode_str(DeviceUtil.getSSID(this))
                + "&isRooted=" + DeviceUtil.isDeviceRooted()
                + "&version=" + DeviceUtil.getAppVersion(this);
        String imID = SharedPreferencesUtil.getImID();
        // imID is appended only once one has been stored, which loginIM does after a first
        // successful IM login.
        if(imID != null){
            link = link + "&imID=" + imID;
        }
        HttpRequest request = new HttpRequest(
                this,
                link,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A body that is not a JSON object throws here and lands in the retry
                            // dialog below, not in any field parse.
                            JSONObject jsonObject = new JSONObject(response);
                            try {
                                // getJSONObject throws when the key is absent or not an object;
                                // each field has its own try so one bad key does not stop the
                                // others.
                                maintenance = jsonObject.getJSONObject("maintenance");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                versionScheme = jsonObject.getJSONObject("versionScheme");
                            } catch (Exception e) {
                            }
                            try {
                                bgm = jsonObject.getJSONObject("bgm");
                            } catch (Exception e) {
                            }
                            try {
                                // getString returns the JSON text even when the value is an object
                                // or JSON null, so isNormalAccount gets either an object string,
                                // null, or a plain word to test.
                                user = jsonObject.getString("user");
                            } catch (Exception e) {
                            }
                            try {
                                isBlockedDevice = jsonObject.getBoolean("isBlockedDevice");
                            } catch (Exception e) {
                            }
                            try {
                                secretKey = jsonObject.getString("encryptedSecretKey");
                            } catch (Exception e) {
                            }
                            try {
                                // substring throws when systime has fewer than 19 characters; the
                                // catch then leaves str_time_now unset.
                                str_time_now = jsonObject.getString("systime").substring(11,19);
                            } catch (Exception e) {
                            }

                            //返回了正常的JSON格式，开始检查是否维护中?
                            if(isMaintenance(maintenance)){
                                return;
                            }
                            //检查是否出现新版本?
                            Boolean hasUpdate = hasUpdate(versionScheme);
                            if (hasUpdate) {
                                return;
                            }
                            //检查当前的账号状态
                            Boolean isNormalAccount = isNormalAccount(user);
                            if (!isNormalAccount) {
                                return;
                            }
                            //是否被封设备
                            Boolean isBlockedDevice = checkIBlockedDevice();
                            if (isBlockedDevice) {
                                return;
                            }

                            //登录环信
                            if (SharedPreferencesUtil.getUserID() != null) {
                                SharedPreferencesUtil.setSecretKey(secretKey);
                                loginIM();
                            }

                            //设置是否关闭，跳转页面
                            if(SharedPreferencesUtil.getIsFirstTutorial()){
                                Bundle b = new Bundle();
                                b.putBoolean("isLoginPage",true);
                                IntentUtil.startActivityWithBundleForResult(CheckAllOnStart.this,Tutorial.class,b,5565);
                            }else{
                                checkIsClose();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // not the server's JSON (an error page): offer the retry, as a failed connection does
                            ConnectionFailDialog dialog = new ConnectionFailDialog(CheckAllOnStart.this);
                            dialog.setNegativeButton(
                                    ResourceUtil.get_str(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            checkAllOnStart();
                                        }
                                    }
                            );
                            dialog.show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Confirm reruns checkAllOnStart, which rebuilds the URL, so device data
                        // such as the IP and SSID are read afresh on each retry.
                        ConnectionFailDialog dialog = new ConnectionFailDialog(CheckAllOnStart.this);
                        dialog.setNegativeButton(
                                ResourceUtil.get_str(R.string.confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        checkAllOnStart();
                                    }
                                }
                        );
                        dialog.show();
                    }
                }
                ,Boolean.FALSE
        );
        // Tags the request with this activity so the queue can match it by tag.
        request.setTag(this);
        mQueue.add(request);
    }

    /**
     * Returns true only when isMaintenance is true and the dialog is shown. Null input, a false
     * flag, or any missing key returns false and the chain goes on.
     */
    public Boolean isMaintenance(JSONObject maintenance){
        if (maintenance == null) {
            return false;
        }
        try {
            Boolean isMaintenance = maintenance.getBoolean("isMaintenance");
            if(isMaintenance) {
                // A missing duration throws before the dialog is built, so maintenance is then
                // treated as off.
                String duration = maintenance.getString("duration");
                AlertDialog.Builder maintenanceDialog = new AlertDialog.Builder(this);
                maintenanceDialog.setTitle(ResourceUtil.get_str(R.string.alert_dialog_title_maintenance));
                maintenanceDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_maintenance) + "\n" + duration);
                maintenanceDialog.setCancelable(false);
                // The button only dismisses the dialog; nothing moves on from this screen
                // afterwards.
                maintenanceDialog.setNegativeButton(
                        ResourceUtil.get_str(R.string.confirm),
                        null
                );
                maintenanceDialog.show();
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any non-null versionScheme counts as an update; no version comparison happens here.
     * hasUpdate becomes true after the try, so a scheme missing url or version stops the chain
     * even though no dialog is shown.
     */
    public Boolean hasUpdate(JSONObject versionScheme){
        Boolean hasUpdate = false;
        if( versionScheme == null ) {
            hasUpdate = false;
        } else {
            try {
                final String url = versionScheme.getString("url");
                String version = versionScheme.getString("version");

                AlertDialog.Builder updateDialog = new AlertDialog.Builder(this);
                updateDialog.setTitle(ResourceUtil.get_str(R.string.alert_dialog_title_update_app));
                updateDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_update_app_1) + version + ResourceUtil.get_str(R.string.alert_dialog_message_update_app_2));
                updateDialog.setCancelable(false);
                updateDialog.setPositiveButton(
                        ResourceUtil.get_str(R.string.update),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // NEW_TASK with CLEAR_TASK opens the URL as the only task in a
                                    // new stack. If starting it throws, the catch opens the fixed
                                    // download address the same way.
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(url));
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                } catch (Exception e) {
                                    Intent i = new Intent(
                                            Intent.ACTION_VIEW);
                                    i.setData(Uri
                                            .parse("http://download.example/app"));
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                }
                            }
                        }
                );
                updateDialog.show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            hasUpdate = true;
        }
        return hasUpdate;
    }

    /**
     * Quotes are stripped before comparing. A null user or the word null counts as normal, meaning
     * no account information. notMatch, for example the JSON text "notMatch" after stripping, logs
     * out and goes to Login. Anything else is parsed as an object, and isDeleted true gives the
     * blocked-account path. A parse failure or missing isDeleted falls through to true.
     */
    public Boolean isNormalAccount(String user){
        try {
            if (user == null || user.replace("\"", "").equals("null")) {
                return true;
            } else if (user.replace("\"", "").equals("notMatch")) {
                AlertDialog.Builder notMatchDialog = new AlertDialog.Builder(this);
                notMatchDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_repeated_login));
                notMatchDialog.setNegativeButton(
                        ResourceUtil.get_str(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Logging out before opening Login clears the stored user, so the
                                // next startup request sends userID=0.
                                SharedPreferencesUtil.logout();
                                IntentUtil.startActivity(CheckAllOnStart.this, Login.class);
                            }
                        }
                );
                notMatchDialog.setCancelable(false);
                notMatchDialog.show();
                return false;
            } else {
                JSONObject jsonObject = new JSONObject(user);
                Boolean isDeleted = jsonObject.getBoolean("isDeleted");
                if (isDeleted) {
                    AlertDialog.Builder blockedAccountDialog = new AlertDialog.Builder(this);
                    blockedAccountDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_blocked_account));
                    blockedAccountDialog.setNegativeButton(
                        ResourceUtil.get_str(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferencesUtil.logout();
                                IntentUtil.startActivity(CheckAllOnStart.this, Login.class);
                            }
                        }
                    );
                    blockedAccountDialog.setCancelable(false);
                    blockedAccountDialog.show();
                    return false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Shows a dialog whose button only dismisses it and returns true when the field read from the
     * reply is set. Otherwise it returns false with no dialog.
     */
    public Boolean checkIBlockedDevice(){
        Boolean isBlockedDevice = false;
        if(this.isBlockedDevice){
            AlertDialog.Builder blockedDevice = new AlertDialog.Builder(this);
            blockedDevice.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_blocked_device));
            blockedDevice.setCancelable(false);
            blockedDevice.setNegativeButton(ResourceUtil.get_str(R.string.confirm), null );
            blockedDevice.show();
            isBlockedDevice = true;
        }
        return isBlockedDevice;
    }

    /**
     * With a stored imID it either reuses the current session or logs in with that ID and the
     * saved key. Without one, but with a stored login method, it creates an account named from the
     * fixed prefix plus the user ID, then logs in. It does nothing when neither is stored.
     */
    public void loginIM(){
        //注册并登录环信
        if(SharedPreferencesUtil.getImID() != null) {
            //之前已注册
            if (EMChat.getInstance().isLoggedIn()) {
                // Conversations are loaded only when a session is already active; the login branch
                // loads them after success.
                EMChatManager.getInstance().loadAllConversations();
            } else {
                EMChatManager.getInstance().login(SharedPreferencesUtil.getImID(), SharedPreferencesUtil.getSecretKey(), new EMCallBack() {
                    @Override
                    public void onSuccess() {
                        // Loading is posted to the UI thread rather than run inside the callback.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                EMChatManager.getInstance().loadAllConversations();
                            }
                        });
                    }

                    @Override
                    public void onError(int i, String s) {

                    }

                    @Override
                    public void onProgress(int i, String s) {

                    }
                });
            }
        }else if(SharedPreferencesUtil.getLoginMethod() != null){
            //open a new thread for connect EM sever
            new Thread(new Runnable() {
                // Account creation runs on its own thread, off the UI thread; the later login is
                // posted back to the UI thread.
                public void run() {
                    try {
                        //环信注册
                        EMChatManager.getInstance().createAccountOnServer("superblackboard" + SharedPreferencesUtil.getUserID(), SharedPreferencesUtil.getSecretKey());
                        runOnUiThread(new Runnable() {
                            public void run() {
                                EMChatManager.getInstance().login("superblackboard" + SharedPreferencesUtil.getUserID(), SharedPreferencesUtil.getSecretKey(), new EMCallBack() {
                                    @Override
                                    public void onSuccess() {
                                        // Saving imID only after a successful login sends the next
                                        // startup into the stored-imID branch, so creation is not
                                        // tried again.
                                        SharedPreferencesUtil.setImID("superblackboard" + SharedPreferencesUtil.getUserID());
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                EMChatManager.getInstance().loadAllConversations();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(int i, String s) {

                                    }

                                    @Override
                                    public void onProgress(int i, String s) {

                                    }
                                });
                            }
                        });
                    } catch (final EaseMobException e) {
                        //注册失败
                        int errorCode = e.getErrorCode();
                        // Only error code -1015 leads to a direct login with the same name and
                        // key. Any other creation failure ends here with no login.
                        if (errorCode == -1015) {
                            //环信登录
                            EMChatManager.getInstance().login("superblackboard" + SharedPreferencesUtil.getUserID(), SharedPreferencesUtil.getSecretKey(), new EMCallBack() {
                                @Override
                                public void onSuccess() {
                                    SharedPreferencesUtil.setImID("superblackboard" + SharedPreferencesUtil.getUserID());
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            EMChatManager.getInstance().loadAllConversations();
                                        }
                                    });
                                }

                                @Override
                                public void onError(int i, String s) {

                                }

                                @Override
                                public void onProgress(int i, String s) {

                                }
                            });
                        }
                    }
                }
            }).start();
        }
    }

    public void checkIsClose(){
        SplashPage.isRun = false;   // 关闭 SplashPage

        SimpleDateFormat formatter = new SimpleDateFormat(
                "HH:mm:ss", Locale.CHINA);
        //設定時區為UTC 台灣的時間就會和UTC+8的時區一樣
        formatter.setTimeZone(new SimpleTimeZone(2, "UTC+8"));
        try {
            // Open hours are 21:00:00 to 23:59:59 and 00:00:00 to 05:00:00, both bounds inclusive.
            // For example, 22:30:00 falls in the first range and opens MainActivity or Login;
            // 12:00:00 is in neither and opens CloseActivity with that time string. A
            // ParseException navigates nowhere.
            Date time_now = formatter.parse(str_time_now);  //systime
            Date time_open_1 = formatter.parse("21:00:00"); //21:00开始
            Date time_close_1 = formatter.parse("23:59:59");    //23:59结束
            Date time_open_2 = formatter.parse("00:00:00"); //00:00开始
            Date time_close_2 = formatter.parse("05:00:00");    //05:00结束
            if((time_now.compareTo(time_open_1)>=0 && time_now.compareTo(time_close_1)<=0) || (time_now.compareTo(time_open_2)>=0 && time_now.compareTo(time_close_2)<=0) ){
                if (SharedPreferencesUtil.getUserID() != null) {
                    IntentUtil.startActivity(this, MainActivity.class);
                } else {
                    IntentUtil.startActivity(this, Login.class);
                }
            }else{
                Bundle b = new Bundle();
                b.putString("time_now",str_time_now);
                IntentUtil.startActivityWithBundle(this, CloseActivity.class,b);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored, so finishing the tutorial in any way moves on to
        // checkIsClose.
        if(requestCode == 5565){
            checkIsClose();
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is not passed to super, so the default back handling that would close this screen
        // never starts. Every other key goes through normally.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            return false;
        } else {
            return super.onKeyDown(keyCode,event);
        }
    }
}
