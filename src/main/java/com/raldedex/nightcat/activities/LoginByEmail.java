/*
 * Lets a user log in, or link an email to an existing account, with a one-time code sent to that
 * email. The send button calls send_verify_code, which posts the address to the server and, on
 * success, starts a 30-second countdown that keeps the button disabled. The submit button goes to
 * check_verify_code for a normal login or to check_verify_code_for_bind when the starting intent
 * carried an "isBind" extra. A successful login saves the returned profile in
 * SharedPreferencesUtil, signs in to the chat service through registerIM and opens MainActivity. A
 * successful bind returns result code 1 to the caller and finishes. Every Volley request is tagged
 * with this activity so onStop can cancel them all.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.raldedex.nightcat.util.DeviceUtil;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.util.StringUtil;
import com.raldedex.nightcat.util.ViewUtil;
import com.raldedex.nightcat.widget.ConnectionFailDialog;
import com.raldedex.nightcat.widget.HttpRequest;
import com.raldedex.nightcat.widget.PDialog;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class LoginByEmail extends Activity {
    RequestQueue mQueue;
    PDialog pDialog;

    Button btn_send_verify_code;
    EditText et_verify_code, et_email;
    /**
     * Set only by send_verify_code; check_verify_code reads this field rather than the text box,
     * so a login uses the address the code was sent to.
     */
    String email;

    /**
     * Seconds left in the resend countdown; runnable counts it down and start_timer sets it back
     * to 30.
     */
    int time = 30;
    Handler handler = new Handler();
    /**
     * Chooses which server check submit runs: false means login, true means bind.
     */
    Boolean isBind = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_by_email);
        registerID();

        getPassData();
    }

    /**
     * Only the presence of the "isBind" key counts; its value is never read, so even an extra
     * holding false switches the screen to bind mode.
     */
    public void getPassData() {
        Bundle b = this.getIntent().getExtras();

        if (b != null && b.containsKey("isBind")) {
            isBind = true;
        }
    }

    public void registerID() {
        mQueue = Volley.newRequestQueue(this);
        pDialog = new PDialog(this);

        et_email = (EditText)findViewById(R.id.et_email);
        et_verify_code = (EditText)findViewById(R.id.et_verify_code);

        btn_send_verify_code = (Button)findViewById(R.id.btn_send_verify_code);
        // The label shows "(30)" before any code has been sent, and runnable restores the same
        // text when a countdown ends.
        btn_send_verify_code.setText(getResources().getString(R.string.button_verify_code) + "(30)");
    }

    public void back(View v) {
        finish();
    }

    public void send(View v) {
        send_verify_code();
    }

    /**
     * An invalid address only shows a toast and sends nothing. Otherwise the email box is locked
     * until the request finishes, and it stays locked after a success, so the address the user
     * sees matches the one stored in email.
     */
    public void send_verify_code() {
        email = et_email.getText().toString();

        if (!StringUtil.isValidEmail(email)) {
            Toast.makeText(this, ResourceUtil.get_str(R.string.toast_fail_invalid_email), Toast.LENGTH_SHORT).show();
        } else {
            et_email.setEnabled(false);

            pDialog.setTitle(ResourceUtil.get_str(R.string.progress_dialog_title_please_wait));
            pDialog.setMessage(ResourceUtil.get_str(R.string.progress_dialog_message_sending_email));
            pDialog.show();

            // The address and device ID go into the query string of a POST; the request has no
            // body here.
            String link = StringUtil.server() + "/api/VerifyEmail/send_verify_code" + "?email=" + email + "&deviceID=" + DeviceUtil.getDeviceID(this);
            HttpRequest request = new HttpRequest(this, Request.Method.POST, link, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    pDialog.dismiss();

                    // The countdown starts only after the server confirms the send, so a failed
                    // request leaves the button enabled for an immediate retry.
                    start_timer();

                    AlertDialog.Builder sentDialog = new AlertDialog.Builder(LoginByEmail.this);
                    sentDialog.setTitle(ResourceUtil.get_str(R.string.alert_dialog_title_notice));
                    sentDialog.setMessage(
                            ResourceUtil.get_str(R.string.alert_dialog_message_sent_email_1)
                                    + email + "\n"
                                    + ResourceUtil.get_str(R.string.alert_dialog_message_sent_email_2)
                    );
                    sentDialog.setNegativeButton(ResourceUtil.get_str(R.string.confirm), null);
                    sentDialog.setCancelable(false);
                    sentDialog.show();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    pDialog.dismiss();
                    // The email box is unlocked only on failure, so the user can correct the
                    // address and send again.
                    et_email.setEnabled(true);
                    new ConnectionFailDialog(LoginByEmail.this).show();
                }
            }, false);

            // The tag is what mQueue.cancelAll(this) in onStop matches on.
            request.setTag(this);
            mQueue.add(request);
        }
    }

    /**
     * Expects send_verify_code to have run first, because the URL is built from the email field
     * that method fills.
     */
    public void check_verify_code() {
        pDialog.setTitle(ResourceUtil.get_str(R.string.progress_dialog_title_please_wait));
        pDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_logging_in));
        pDialog.show();

        // Sends device details with the code. Only the Wi-Fi name goes through
        // StringUtil.encode_str; every other value is added as-is.
        String link = StringUtil.server() + "/api/VerifyEmail/check_verify_code" + "?email=" + email + "&verifyCode=" + et_verify_code.getText().toString()
                + "&deviceType=android" + "&deviceID="
                + DeviceUtil.getDeviceID(this) + "&pushID=" + SharedPreferencesUtil.getPushID() + "&ipAddress="+ DeviceUtil.getIPAddress()
                + "&wifiName=" + StringUtil.encode_str(DeviceUtil.getSSID(this)) + "&isRooted=" + DeviceUtil.isDeviceRooted();
        HttpRequest request = new HttpRequest(this, Request.Method.POST, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pDialog.dismiss();

                try {
                    // Surrounding double quotes are stripped first, so both false and "false"
                    // count as a wrong code.
                    if (response.replace("\"", "").equals("false")) {
                        AlertDialog.Builder failDialog = new AlertDialog.Builder(LoginByEmail.this);
                        failDialog.setTitle(ResourceUtil.get_str(R.string.alert_dialog_title_notice));
                        failDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_error_wrong_verify_code));
                        failDialog.setNegativeButton(ResourceUtil.get_str(R.string.confirm), null);
                        failDialog.setCancelable(false);
                        failDialog.show();
                    } else if (response.contains("blocked")) {
                        AlertDialog.Builder blockedAccountDialog = new AlertDialog.Builder(LoginByEmail.this);
                        blockedAccountDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_blocked_account));
                        blockedAccountDialog.setNegativeButton(ResourceUtil.get_str(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferencesUtil.logout();
                                finish();
                            }
                        });
                        blockedAccountDialog.setCancelable(false);
                        blockedAccountDialog.show();
                    } else {
                        // Any other response is parsed as a JSON user object that needs the keys
                        // id, username, photo and encryptedSecretKey. A missing key or text that
                        // is not JSON throws into the catch below, which only prints the stack
                        // trace; values already written before the failing key stay written.
                        JSONObject user = new JSONObject(response);
                        MobclickAgent.onProfileSignIn("email", user.getString("id"));

                        SharedPreferencesUtil.setUserID(user.getString("id"));
                        SharedPreferencesUtil.setUsername(user.getString("username"));
                        SharedPreferencesUtil.setUserPhoto(user.getString("photo"));
                        SharedPreferencesUtil.setLoginMethod("email");
                        SharedPreferencesUtil.setSecretKey(user.getString("encryptedSecretKey"));

                        // Must come after setUserID and setSecretKey, because registerIM reads
                        // both back to build the chat login.
                        registerIM();

                        Toast.makeText(LoginByEmail.this, ResourceUtil.get_str(R.string.toast_success_login), Toast.LENGTH_SHORT).show();
                        IntentUtil.startActivity(LoginByEmail.this, MainActivity.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                new ConnectionFailDialog(LoginByEmail.this).show();
            }
        }, false);

        request.setTag(this);
        mQueue.add(request);
    }

    /**
     * Links the address to the logged-in user found in SharedPreferencesUtil.getUserID(). Unlike
     * login, it reads the email straight from the text box.
     */
    public void check_verify_code_for_bind() {
        pDialog.setTitle(ResourceUtil.get_str(R.string.progress_dialog_title_please_wait));
        pDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_logging_in));
        pDialog.show();

        String link = StringUtil.server() + "/api/VerifyEmail/" + "bindEmail?userID=" + SharedPreferencesUtil.getUserID() + "&verifyCode=" + et_verify_code.getText().toString()
                + "&email=" + et_email.getText().toString() + "&imID=" + "superblackboard";
        HttpRequest request = new HttpRequest(this, Request.Method.POST, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pDialog.dismiss();

                try {
                    // The exact text null means the address is already bound elsewhere; confirming
                    // that dialog closes the screen.
                    if (response.equals("null")) {
                        AlertDialog.Builder failDialog = new AlertDialog.Builder(LoginByEmail.this);
                        failDialog.setTitle(ResourceUtil.get_str(R.string.alert_dialog_title_error_bind_fail));
                        failDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_error_repeated_bind_email));
                        failDialog.setCancelable(false);
                        failDialog.setNegativeButton(ResourceUtil.get_str(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        failDialog.show();

                    } else {
                        // Boolean.valueOf is true only for "true" in any letter case. A quoted
                        // "\"true\"" or any other text becomes false and is shown as a wrong code.
                        Boolean isSuccess = Boolean.valueOf(response);
                        if (isSuccess) {
                            SharedPreferencesUtil.setLoginMethod("email");
                            registerIM();

                            Toast.makeText(LoginByEmail.this, ResourceUtil.get_str(R.string.toast_success_bind), Toast.LENGTH_SHORT).show();

                            Intent i = getIntent();
                            // Returns result code 1 with the starting intent so the calling screen
                            // can tell the bind succeeded.
                            setResult(1, i);
                            finish();
                        } else {
                            AlertDialog.Builder failDialog = new AlertDialog.Builder(LoginByEmail.this);
                            failDialog.setTitle(ResourceUtil.get_str(R.string.alert_dialog_title_notice));
                            failDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_error_wrong_verify_code));
                            failDialog.setNegativeButton(ResourceUtil.get_str(R.string.confirm), null);
                            failDialog.setCancelable(false);
                            failDialog.show();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                new ConnectionFailDialog(LoginByEmail.this).show();
            }
        }, true);

        request.setTag(this);
        mQueue.add(request);
    }

    /**
     * Bound to the submit button; isBind was set once in onCreate from the intent extras.
     */
    public void submit(View v) {
        if (isBind) {
            check_verify_code_for_bind();
        } else {
            check_verify_code();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling by tag keeps Volley from delivering responses after the screen is stopped, so
        // the listeners never touch pDialog or the views of a screen that is no longer visible.
        mQueue.cancelAll(this);
    }

    /**
     * Only called from a successful send, and the button is disabled here, so a second countdown
     * cannot start while one is still running.
     */
    public void start_timer() {
        time = 30;
        btn_send_verify_code.setEnabled(false);
        handler.postDelayed(runnable, 1000);
    }

    /**
     * Runs on the main thread through handler once per second. Starting from 30, the first tick
     * shows (29) and the tick that shows (0) posts once more; the next tick brings time to -1,
     * re-enables the button and resets the label. That is 31 ticks, about 31 seconds in all.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            time--;
            if (time == -1) {
                // No tick is posted again on this branch, so removeCallbacks just clears any stray
                // copy still queued.
                handler.removeCallbacks(runnable);
                btn_send_verify_code.setEnabled(true);
                btn_send_verify_code.setText(getResources().getString(R.string.button_verify_code) + "(30)");
            } else {
                btn_send_verify_code.setText(getResources().getString(R.string.button_verify_code) + "(" + time + ")");
                handler.postDelayed(runnable, 1000);
            }
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // hide the keyboard when tapping outside both input fields
                if (!ViewUtil.isPointInsideView(event.getRawX(), event.getRawY(), et_email) &&
                    !ViewUtil.isPointInsideView(event.getRawX(), event.getRawY(), et_verify_code)
                ) {
                    ViewUtil.showKeyboard(this, null, false);
                }
            }

            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            // Any exception thrown while dispatching the touch is swallowed and the event is
            // reported as handled.
            return true;
        }
    }

    /**
     * Does nothing if the chat client is already logged in. The chat user name is the fixed prefix
     * followed by the stored user ID, and the password is the stored secret key.
     */
    public void registerIM() {
        if (!EMChat.getInstance().isLoggedIn()) {
            // createAccountOnServer blocks while it contacts the server, so the work runs on a new
            // thread instead of the UI thread.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        EMChatManager.getInstance().createAccountOnServer("superblackboard" + SharedPreferencesUtil.getUserID(), SharedPreferencesUtil.getSecretKey());
                        // After the account is created, the login call is posted back to the UI
                        // thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                EMChatManager.getInstance().login("superblackboard" + SharedPreferencesUtil.getUserID(), SharedPreferencesUtil.getSecretKey(), new EMCallBack() {

                                    @Override
                                    public void onSuccess() {

                                        // The chat ID is saved only after a successful login, and
                                        // conversations are then loaded on the UI thread.
                                        SharedPreferencesUtil.setImID("superblackboard" + SharedPreferencesUtil.getUserID());

                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                EMChatManager.getInstance().loadAllConversations();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onProgress(int progress, String status) {

                                    }

                                    @Override
                                    public void onError(int code, String message) {

                                    }
                                });
                            }
                        });
                    } catch (EaseMobException e) {
                        // -1015: the chat account exists already, so just log in
                        if (e.getErrorCode() == -1015) {
                            // This login is started straight from the background thread. Any other
                            // error code from account creation ends the attempt without logging
                            // in.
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
                                public void onProgress(int progress, String status) {

                                }

                                @Override
                                public void onError(int code, String message) {

                                }
                            });
                        }
                    }
                }
            }).start();
        }
    }

}
