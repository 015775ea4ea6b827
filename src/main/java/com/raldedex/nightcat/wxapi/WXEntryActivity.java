/*
 * Receives WeChat SDK callbacks and turns a successful authorization into either an app login or a
 * WeChat bind. onResp routes by result: the code from an auth response goes to get_token, which
 * trades it for an access token and openid through the WeChat API. The saved state string then
 * picks bind_wechat, or getUserInfo followed by login against the app server. A successful login
 * stores the profile in shared preferences, sets up the EaseMob IM account and opens MainActivity.
 * Every request is tagged with this activity so onStop can cancel it.
 */
package com.raldedex.nightcat.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.activities.MainActivity;
import com.raldedex.nightcat.util.DeviceUtil;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.util.StringUtil;
import com.raldedex.nightcat.widget.ConnectionFailDialog;
import com.raldedex.nightcat.widget.HttpRequest;
import com.raldedex.nightcat.widget.PDialog;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IWXAPIEventHandler so the SDK's handleIntent can deliver onReq and onResp to this
 * activity.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;
    /**
     * Copied from the auth response; get_token's callback compares it with "bind" and "login", and
     * any other value starts no further request.
     */
    String state = null;
    /**
     * mQueue and pDialog stay null until registerID runs in onResp, so the request methods must
     * only be reached from there.
     */
    RequestQueue mQueue;
    PDialog pDialog;
    /**
     * Avatar URL from the WeChat profile after StringUtil.encode_str; login appends it as
     * imageUrl.
     */
    String picture;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.raldedex.nightcat.R.layout.wxentry);
        api = WXAPIFactory.createWXAPI(this,
                "YOUR_WECHAT_APP_ID", false);
        // Hands the launching intent to the SDK, which calls back onReq or onResp on this
        // activity.
        api.handleIntent(getIntent(), this);
    }

    /**
     * Creates a new request queue and progress dialog each time, replacing any earlier ones held
     * in the fields.
     */
    public void registerID() {
        mQueue = Volley.newRequestQueue(this);
        pDialog = new PDialog(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so getIntent matches the callback now being handled when the
        // activity is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * Requests sent from WeChat are ignored.
     */
    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Must come first, because every branch below that sends a request relies on mQueue and
        // pDialog.
        registerID();
        switch (resp.errCode) {
            // Denied or cancelled authorization just closes the activity, and so does any other
            // error code through default.
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                finish();
                break;
            case BaseResp.ErrCode.ERR_OK:
                switch (resp.getType()) {
                    // authorization response
                    case 1:
                        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                            // The token field of SendAuth.Resp carries the authorization code that
                            // get_token exchanges.
                            state = ((SendAuth.Resp) resp).state;
                            String code = ((SendAuth.Resp) resp).token;
                            get_token(code);
                        }
                        break;
                    // share response
                    case 2:
                        Toast.makeText(this, ResourceUtil.get_str(com.raldedex.nightcat.R.string.toast_success_share), Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                }
                // A response type other than 1 or 2 leaves the activity open.
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * The dialog shown here stays up through getUserInfo and login until a response, error or
     * parse failure dismisses it.
     */
    public void get_token(String code) {

        pDialog.setTitle(ResourceUtil.get_str(com.raldedex.nightcat.R.string.progress_dialog_title_please_wait));
        pDialog.setMessage(ResourceUtil.get_str(com.raldedex.nightcat.R.string.alert_dialog_message_logging_in));
        pDialog.show();
        String get_code_url = ResourceUtil.get_str(R.string.wechat_api_url) + "/sns/oauth2/access_token?appid="
                + "YOUR_WECHAT_APP_ID"
                + "&secret="
                + "YOUR_WECHAT_APP_SECRET"
                + "&code="
                + code + "&grant_type=authorization_code";
        HttpRequest request = new HttpRequest(this, get_code_url, new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getString throws JSONException when a field is missing, e.g. on a WeChat
                    // error body; the catch then dismisses the dialog and closes the activity.
                    String access_token = jsonObject.getString("access_token");
                    String openid = jsonObject.getString("openid");
                    // Binding sends the openid straight to the app server, while login first
                    // fetches the WeChat profile.
                    if (state.equals("bind")) {
                        bind_wechat(openid);
                    } else if (state.equals("login")) {
                        getUserInfo(access_token, openid);
                    }
                } catch (JSONException e) {
                    pDialog.dismiss();
                    finish();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                new ConnectionFailDialog(WXEntryActivity.this).show();
                finish();
            }
        }, false);
        request.setTag(this);
        mQueue.add(request);
    }

    /**
     * Fetches the WeChat profile with the token and openid, still under the dialog shown by
     * get_token.
     */
    public void getUserInfo(String access_token, String openid) {
        String get_userinfo_url = ResourceUtil.get_str(R.string.wechat_api_url) + "/sns/userinfo?access_token="
                + access_token + "&openid=" + openid;
        HttpRequest request = new HttpRequest(this, get_userinfo_url, new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String wechatID = jsonObject.getString("openid");
                    String username = jsonObject.getString("nickname");
                    int gender = jsonObject.getInt("sex");
                    picture = StringUtil.encode_str(jsonObject.getString("headimgurl"));
                    // sex 1 becomes "M"; any other value, such as 0 or 2, becomes "F".
                    login("wechat", wechatID, username, (gender == 1) ? "M" : "F");
                } catch (JSONException e) {
                    pDialog.dismiss();
                    finish();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                new ConnectionFailDialog(WXEntryActivity.this).show();
                finish();
            }
        }, false);
        request.setTag(this);
        mQueue.add(request);
    }

    /**
     * Posts the login with every value in the query string; only username, Wi-Fi name and the
     * avatar pass through encode_str, while id and the device values are appended as they are.
     */
    public void login(final String loginMethod, String id, String username, String gender) {
        String lonin_url = StringUtil.server() + "/api/User/login?id="
                + id + "&loginMethod=" + loginMethod + "&deviceType="
                + "android" + "&deviceID=" + DeviceUtil.getDeviceID(WXEntryActivity.this)
                + "&pushID=" + SharedPreferencesUtil.getPushID() + "&ipAddress=" + DeviceUtil.getIPAddress()
                + "&wifiName=" + StringUtil.encode_str(DeviceUtil.getSSID(WXEntryActivity.this)) + "&isRooted=" + DeviceUtil.isDeviceRooted()
                + "&username=" + StringUtil.encode_str(username) + "&gender=" + gender + "&imID=" + "superblackboard";
        if (picture != null) {
            lonin_url = lonin_url + "&imageUrl=" + picture;
        }
        HttpRequest request = new HttpRequest(this, Request.Method.POST, lonin_url, new Response.Listener<String>() {
            public void onResponse(String response) {
                // Dismissed first because both outcomes below end the wait.
                pDialog.dismiss();
                try {
                    // Any body containing "blocked" counts as a blocked account before any JSON
                    // parsing takes place.
                    if (response.contains("blocked")) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(WXEntryActivity.this);
                        dialog.setMessage(ResourceUtil.get_str(com.raldedex.nightcat.R.string.alert_dialog_message_blocked_account));
                        dialog.setNegativeButton(ResourceUtil.get_str(com.raldedex.nightcat.R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferencesUtil.logout();
                                finish();
                            }
                        });
                        // The dialog can't be cancelled, so the only way out is confirm, which
                        // clears the login and closes the activity.
                        dialog.setCancelable(false);
                        dialog.show();
                    } else {
                        // Otherwise the body must be a JSON object with id, username, photo and
                        // encryptedSecretKey. A missing field throws, and the catch closes the
                        // activity without a message.
                        JSONObject jsonObject = new JSONObject(response);
                        // Records the sign-in in Umeng analytics with "wechat" as the provider.
                        MobclickAgent.onProfileSignIn("wechat", jsonObject.getString("id"));
                        SharedPreferencesUtil.setUserID(jsonObject.getString("id"));
                        SharedPreferencesUtil.setLoginMethod(loginMethod);
                        SharedPreferencesUtil.setUsername(jsonObject.getString("username"));
                        SharedPreferencesUtil.setUserPhoto(jsonObject.getString("photo"));
                        // registerIM reads the user ID and secret key from shared preferences, so
                        // both must be saved before it is called.
                        SharedPreferencesUtil.setSecretKey(jsonObject.getString("encryptedSecretKey"));
                        Toast.makeText(WXEntryActivity.this, ResourceUtil.get_str(com.raldedex.nightcat.R.string.toast_success_login), Toast.LENGTH_SHORT).show();
                        registerIM();
                        IntentUtil.startActivity(WXEntryActivity.this, MainActivity.class);
                    }
                } catch (Exception e) {
                    finish();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Toast.makeText(WXEntryActivity.this, ResourceUtil.get_str(com.raldedex.nightcat.R.string.toast_fail_login), Toast.LENGTH_SHORT).show();
                finish();
            }
        }, false);
        request.setTag(this);
        mQueue.add(request);
    }

    /**
     * Shows the dialog again and posts the openid with the stored user ID to link WeChat to the
     * current account.
     */
    public void bind_wechat(String wechatID) {

        pDialog.setTitle(ResourceUtil.get_str(com.raldedex.nightcat.R.string.progress_dialog_title_please_wait));
        pDialog.setMessage(ResourceUtil.get_str(com.raldedex.nightcat.R.string.alert_dialog_message_logging_in));
        pDialog.show();

        String bind_wechat_url = StringUtil.server() + "/api/User/bindWechat?userID="
                + SharedPreferencesUtil.getUserID() + "&wechatID=" + wechatID;
        HttpRequest request = new HttpRequest(this, Request.Method.POST, bind_wechat_url, new Response.Listener<String>() {
            public void onResponse(String response) {
                pDialog.dismiss();
                // A null body or one containing "null" is shown as a repeated-bind error.
                if (response != null && !response.contains("null")) {
                    // Boolean.valueOf is true only for "true" in any case, so any other text
                    // closes the activity without changing the login method.
                    Boolean res = Boolean.valueOf(response);
                    if (res) {
                        SharedPreferencesUtil.setLoginMethod("wechat");
                        registerIM();
                        Toast.makeText(WXEntryActivity.this, ResourceUtil.get_str(com.raldedex.nightcat.R.string.toast_success_bind), Toast.LENGTH_SHORT).show();
                    }
                    finish();
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(WXEntryActivity.this);
                    dialog.setTitle(ResourceUtil.get_str(com.raldedex.nightcat.R.string.alert_dialog_title_error_bind_fail));
                    dialog.setMessage(ResourceUtil.get_str(com.raldedex.nightcat.R.string.alert_dialog_message_error_repeated_bind_wechat));
                    dialog.setCancelable(false);
                    dialog.setNegativeButton(ResourceUtil.get_str(com.raldedex.nightcat.R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    dialog.show();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                new ConnectionFailDialog(WXEntryActivity.this).show();
                finish();
            }
        }, true);
        request.setTag(this);
        mQueue.add(request);
    }

    /**
     * Does nothing if EaseMob already has a logged-in session. Otherwise the account name is
     * "superblackboard" plus the stored user ID and the password is the stored secret key.
     */
    public void registerIM() {

        if (!EMChat.getInstance().isLoggedIn()) {
            // createAccountOnServer is called synchronously and reports failure by throwing, so it
            // runs on its own thread.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        EMChatManager.getInstance().createAccountOnServer("superblackboard" + SharedPreferencesUtil.getUserID(), SharedPreferencesUtil.getSecretKey());
                        // After a new account is created, login is started from the UI thread.
                        WXEntryActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                EMChatManager.getInstance().login("superblackboard" + SharedPreferencesUtil.getUserID(), SharedPreferencesUtil.getSecretKey(), new EMCallBack() {
                                    public void onSuccess() {
                                        // The IM ID is saved only on success; login errors are
                                        // ignored and leave it unset.
                                        SharedPreferencesUtil.setImID("superblackboard" + SharedPreferencesUtil.getUserID());
                                        WXEntryActivity.this.runOnUiThread(new Runnable() {
                                            public void run() {
                                                // Conversations are loaded on the UI thread.
                                                EMChatManager.getInstance().loadAllConversations();
                                            }
                                        });
                                    }

                                    public void onError(int code, String message) {
                                    }

                                    public void onProgress(int progress, String status) {
                                    }
                                });
                            }
                        });
                    } catch (EaseMobException e) {
                        // On -1015, login starts from this background thread; any other error code
                        // ends without an IM login.
                        int errorCode = e.getErrorCode();
                        // account already exists on the IM server: just log in
                        if (errorCode == -1015) {
                            EMChatManager.getInstance().login("superblackboard" + SharedPreferencesUtil.getUserID(), SharedPreferencesUtil.getSecretKey(), new EMCallBack() {
                                public void onSuccess() {
                                    SharedPreferencesUtil.setImID("superblackboard" + SharedPreferencesUtil.getUserID());
                                    WXEntryActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            EMChatManager.getInstance().loadAllConversations();
                                        }
                                    });
                                }

                                public void onError(int code, String message) {
                                }

                                public void onProgress(int progress, String status) {
                                }
                            });
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every request tagged with this activity so none of their callbacks run after it
        // stops; mQueue is null when no WeChat response has arrived.
        if (mQueue != null) mQueue.cancelAll(this);
    }
}
