/*
 * Runs the login screen, which offers WeChat, QQ, Weibo, a guest account, or an email address with
 * a verification code. The QQ and Weibo flows collect an id, a display name and a gender, then
 * pass them to login(), which posts them with device details to the app server. guest() and
 * check_verify_code() call their own server endpoints instead. A successful reply stores the user
 * id, username, photo and secret key through SharedPreferencesUtil and then starts MainActivity.
 * login() and check_verify_code() also call registerIM() first, which reads those stored values.
 * The fields picture, openid and email carry data from one asynchronous callback to the next.
 * Every Volley request is tagged with this fragment so that onStop can cancel it.
 */
package com.raldedex.nightcat.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.easemob.EMCallBack;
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
import com.raldedex.nightcat.widget.LoadingDialog;
import com.raldedex.nightcat.widget.PDialog;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {

	private View view;
	private LinearLayout ll_wechat, ll_qq, ll_guest, ll_weibo;
	/**
	 * openid is set by the QQ token callback and read by the later profile callback. picture is
	 * set by the QQ or Weibo profile lookup and appended to the login link only when it is
	 * non-null. email holds the address that send_verify_code validated, which check_verify_code
	 * reuses.
	 */
	private String openid, picture, email;
	private EditText et_email, et_verify_code;
	
	private RequestQueue mQueue;
	private Tencent tencent;
	private Button btn_send_verify_code;
	private ImageView iv_login;
	private PDialog pDialog;
	private LoadingDialog loadingDialog;
	private IWXAPI api;	// wechat

	// weibo
	private AuthInfo mAuthInfo;
	private SsoHandler mSsoHandler;
	
	/**
	 * Seconds left before another code may be requested; start_timer resets it and runnable counts
	 * it down.
	 */
	private int time = 30;
	private Handler handler = new Handler();
	/**
	 * Each tick runs one second after the last. Starting from 30, the labels show 29 down to 0;
	 * the 31st tick reaches -1, which re-enables the button and restores the "(30)" label without
	 * posting again.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			time--;
			if (time == -1) {
				handler.removeCallbacks(runnable);
				btn_send_verify_code.setEnabled(true);
				btn_send_verify_code.setText(ResourceUtil.get_str(R.string.button_verify_code) + "(30)");
			} else {
				btn_send_verify_code.setText(ResourceUtil.get_str(R.string.button_verify_code) + "(" + time + ")");
				handler.postDelayed(this, 1000);
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		view = inflater.inflate(R.layout.fragment_login, container, false);
		// registerID must run first because it creates the request queue and the dialogs that
		// every login flow uses. The two init calls then build the SDK handles that the click
		// handlers need.
		registerID();
		initWechat();
		initWeibo();
		return view;
	}

	/**
	 * Creates the shared queue and dialogs, then binds each login control to its flow method.
	 */
	public void registerID() {
		mQueue = Volley.newRequestQueue(getActivity());
		pDialog = new PDialog(getActivity());
		loadingDialog = new LoadingDialog(getActivity());
		
		ll_wechat = (LinearLayout) view.findViewById(R.id.ll_wechat);
		ll_wechat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				login_by_wechat();
			}
		});
		ll_qq = (LinearLayout) view.findViewById(R.id.ll_qq);
		ll_qq.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				login_by_qq();
			}
		});
		ll_weibo = (LinearLayout) view.findViewById(R.id.ll_weibo);
		ll_weibo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				login_by_weibo();
			}
		});
		ll_guest = (LinearLayout) view.findViewById(R.id.ll_guest);
		ll_guest.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				guest();
			}
		});
		
		et_email = (EditText) view.findViewById(R.id.et_email);
		et_verify_code = (EditText) view.findViewById(R.id.et_verify_code);
		
		btn_send_verify_code = (Button) view.findViewById(R.id.btn_send_verify_code);
		btn_send_verify_code.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				send_verify_code();
			}
		});
		
		iv_login = (ImageView) view.findViewById(R.id.iv_login);
		iv_login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				check_verify_code();
			}
		});
	}
	
	public void initWechat() {
		// Registering the app id with the handle lets later sendReq calls be routed to the WeChat
		// app.
		api = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID");
	    api.registerApp("YOUR_WECHAT_APP_ID");
	}
	
	public void initWeibo() {
		// The arguments are the app key, a redirect URL and a null scope. The SsoHandler returns
		// its result through onActivityResult below.
		mAuthInfo = new AuthInfo(getActivity(), "YOUR_WEIBO_APP_KEY", "http://www.sina.com", null);
		mSsoHandler = new SsoHandler(getActivity(), mAuthInfo);
	}
	
	/* LOGIN BY APPS */
	public void login_by_wechat() {
	    // The snsapi_userinfo scope asks for profile access, and the state value is returned with
	    // the auth response so the receiver can match it to this request.
	    SendAuth.Req req = new SendAuth.Req();
	    req.scope = "snsapi_userinfo";
	    req.state = "login";
	    api.sendReq(req);
	}
	
	public void login_by_weibo() {
	    // The outcome arrives through onActivityResult, then authorizeCallBack, and finally
	    // AuthListener.onComplete.
	    mSsoHandler.authorize(new AuthListener());
	}
	
	/**
	 * Shared by the QQ and Weibo flows. The name and the Wi‑Fi SSID pass through
	 * StringUtil.encode_str before being placed in the query string, and gender is "M", "F" or
	 * "null" as chosen by the caller.
	 */
	public void login(final String loginMethod, final String id, final String name, final String gender) {
		loadingDialog.show();
		String link = StringUtil.server() + "/api/User/login"
				+ "?id=" + id + "&loginMethod=" + loginMethod + "&deviceType=android&deviceID=" + DeviceUtil.getDeviceID(getActivity()) 
				+ "&pushID=" + SharedPreferencesUtil.getPushID() + "&ipAddress=" + DeviceUtil.getIPAddress() 
				+ "&wifiName=" + StringUtil.encode_str(DeviceUtil.getSSID(getActivity())) + "&isRooted=" + DeviceUtil.isDeviceRooted() + "&username=" + StringUtil.encode_str(name)
				+ "&gender=" + gender + "&imID=superblackboard";
		// picture still holds the value from the most recent profile lookup and stays null if none
		// has run.
		if (picture != null)
			link += "&imageUrl=" + picture;
		HttpRequest request = new HttpRequest(getActivity(), Method.POST, link, 
			new Listener<String>() {

				@Override
				public void onResponse(String response) {
					// Dismissed only if it is still visible, since it may already have been
					// closed.
					if (loadingDialog.isShowing())
						loadingDialog.dismiss();
					
					try {
						// This substring test runs before any JSON parsing, so a blocked reply
						// never reaches the parser.
						if (response.contains("blocked")) {
							AlertDialog.Builder blockedAccountDialog = new AlertDialog.Builder(getActivity());
							blockedAccountDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_blocked_account));
							blockedAccountDialog.setNegativeButton(ResourceUtil.get_str(R.string.confirm), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									SharedPreferencesUtil.logout();
								}
							});
							blockedAccountDialog.setCancelable(false);
							blockedAccountDialog.show();
						} else {
							// Any missing key throws and is caught below. Values saved before the
							// failing key stay written; for example, a reply without "photo" still
							// leaves the id, login method and username stored.
							JSONObject user = new JSONObject(response);
							MobclickAgent.onProfileSignIn(loginMethod, user.getString("id"));
							SharedPreferencesUtil.setUserID(user.getString("id"));
							SharedPreferencesUtil.setLoginMethod(loginMethod);
							SharedPreferencesUtil.setUsername(user.getString("username"));
							SharedPreferencesUtil.setUserPhoto(user.getString("photo"));
							SharedPreferencesUtil.setSecretKey(user.getString("encryptedSecretKey"));
							
							Toast.makeText(getActivity(), ResourceUtil.get_str(R.string.toast_success_login), Toast.LENGTH_SHORT).show();
							// registerIM reads the user id and secret key back from preferences,
							// so it must run after the setters above.
							registerIM();
							IntentUtil.startActivity(getActivity(), MainActivity.class);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (loadingDialog.isShowing())
						loadingDialog.dismiss();
					Toast.makeText(getActivity(), ResourceUtil.get_str(R.string.toast_fail_login), Toast.LENGTH_SHORT).show();
				}
			}, false
		);
		// The tag lets onStop cancel this request with cancelAll(this).
		request.setTag(this);
		mQueue.add(request);
	}
	
	public void login_by_qq() {
        // A new instance is made on every tap. The tencent field is later used by onActivityResult
        // and BaseUiListener.
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getActivity());
        if (tencent != null) {
        	// The "login" scope tells BaseUiListener to treat the reply as a token and then start
        	// the profile lookup.
        	tencent.login(this, "all", new BaseUiListener("login"));
        }
    }
	
	/* LOGIN BY SERVER */
	public void guest() {
		// Creates an account from device details alone. Unlike the other routes, this path sets no
		// login method and does not call registerIM.
		loadingDialog.show();
		String link = StringUtil.server() + "/api/User/createUser"
				+ "?deviceType=android&deviceID=" + DeviceUtil.getDeviceID(getActivity()) + "&pushID=" + SharedPreferencesUtil.getPushID() 
				+ "&ipAddress=" + DeviceUtil.getIPAddress() + "&wifiName=" + StringUtil.encode_str(DeviceUtil.getSSID(getActivity()))
				+ "&isRooted=" + DeviceUtil.isDeviceRooted();
		HttpRequest request = new HttpRequest(getActivity(), Method.POST, link, 
			new Listener<String>() {
				@Override
				public void onResponse(String response) {
					if (loadingDialog.isShowing())
						loadingDialog.dismiss();
					// Removing double quotes means both a quoted JSON string and bare text equal
					// to maxDailyRegister match this check.
					if (response.replace("\"", "").equals("maxDailyRegister")) {
						AlertDialog.Builder maxDialog = new AlertDialog.Builder(getActivity());
						maxDialog.setTitle(ResourceUtil.get_str(R.string.alert_dialog_title_error_error));
						maxDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_error_maxDailyRegister));
						maxDialog.setCancelable(false);
						maxDialog.setNegativeButton(ResourceUtil.get_str(R.string.confirm), null);
						maxDialog.show();
					} else {
						try {
							JSONObject user = new JSONObject(response);
							// This single-argument overload records the sign-in without a provider
							// name.
							MobclickAgent.onProfileSignIn(user.getString("id"));
							SharedPreferencesUtil.setUserID(user.getString("id"));
							SharedPreferencesUtil.setUsername(user.getString("username"));
							SharedPreferencesUtil.setUserPhoto(user.getString("photo"));
							SharedPreferencesUtil.setSecretKey(user.getString("encryptedSecretKey"));
							IntentUtil.startActivity(getActivity(), MainActivity.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (loadingDialog.isShowing())
						loadingDialog.dismiss();
					new ConnectionFailDialog(getActivity()).show();
				}
			}, false
		);
		request.setTag(this);
		mQueue.add(request);
	}
	
	public void send_verify_code() {
		// The address is kept in the email field so that check_verify_code sends the same address
		// that received the code.
		email = et_email.getText().toString();
		if (!StringUtil.isValidEmail(email))
			Toast.makeText(getActivity(), ResourceUtil.get_str(R.string.toast_fail_invalid_email), Toast.LENGTH_SHORT).show();
		else {
			// Disabling the field stops the address from being edited while a code is pending. It
			// is re-enabled only if the request fails.
			et_email.setEnabled(false);	
			pDialog.setTitle(ResourceUtil.get_str(R.string.progress_dialog_title_please_wait));
			pDialog.setMessage(ResourceUtil.get_str(R.string.progress_dialog_message_sending_email));
			pDialog.show();
			String link = StringUtil.server() + "/api/VerifyEmail/send_verify_code" + "?email=" + email + "&deviceID=" + DeviceUtil.getDeviceID(getActivity());		
			HttpRequest request = new HttpRequest(getActivity(), Method.POST, link,
					new Listener<String>() {
						@Override
						public void onResponse(String response) {
							pDialog.dismiss();
							// The countdown starts only after the server accepts the request, so a
							// failed send leaves the button usable.
							start_timer();
							AlertDialog.Builder sentDialog = new AlertDialog.Builder(getActivity());
							sentDialog.setTitle(ResourceUtil.get_str(R.string.alert_dialog_title_notice));
							sentDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_sent_email_1) + email + "\n" + ResourceUtil.get_str(R.string.alert_dialog_message_sent_email_2));
							sentDialog.setNegativeButton(ResourceUtil.get_str(R.string.confirm), null);
							sentDialog.setCancelable(false);
							sentDialog.show();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							pDialog.dismiss();
							et_email.setEnabled(true);
							new ConnectionFailDialog(getActivity()).show();
						}
					}, false
				);
			request.setTag(this);
			mQueue.add(request);	
		}	
	}
	
	/**
	 * The code is not checked locally; the server's reply decides the outcome.
	 */
	public void check_verify_code() {
		pDialog.setTitle(ResourceUtil.get_str(R.string.progress_dialog_title_please_wait));
		pDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_logging_in));
		pDialog.show();
		String link = StringUtil.server() + "/api/VerifyEmail/check_verify_code" + "?email=" + email + "&verifyCode=" + et_verify_code.getText().toString() 
				+ "&deviceType=android&deviceID=" + DeviceUtil.getDeviceID(getActivity()) + "&pushID=" + SharedPreferencesUtil.getPushID() 
				+ "&ipAddress=" + DeviceUtil.getIPAddress() + "&wifiName=" + StringUtil.encode_str(DeviceUtil.getSSID(getActivity())) + "&isRooted=" + DeviceUtil.isDeviceRooted() + "&imID=superblackboard";
		HttpRequest request = new HttpRequest(getActivity(), Method.POST, link,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						pDialog.dismiss();
						try {
							// The exact "false" reply is tested before the "blocked" substring
							// test. Any other reply is parsed as the user object.
							if (response.replace("\"", "").equals("false")) {
								AlertDialog.Builder failDialog = new AlertDialog.Builder(getActivity());
								failDialog.setTitle(ResourceUtil.get_str(R.string.alert_dialog_title_notice));
								failDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_error_wrong_verify_code));
								failDialog.setNegativeButton(ResourceUtil.get_str(R.string.confirm), null);
								failDialog.setCancelable(false);
								failDialog.show();
							} else if (response.contains("blocked")) {
								AlertDialog.Builder blockedAccountDialog = new AlertDialog.Builder(getActivity());
								blockedAccountDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_blocked_account));
								blockedAccountDialog.setNegativeButton(ResourceUtil.get_str(R.string.confirm), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										SharedPreferencesUtil.logout();
										// Unlike the blocked dialog in login(), confirming here
										// also closes the host activity after logout.
										getActivity().finish();
									}
								});
								blockedAccountDialog.setCancelable(false);
								blockedAccountDialog.show();
							} else {
								JSONObject user = new JSONObject(response);
								SharedPreferencesUtil.setUserID(user.getString("id"));
								SharedPreferencesUtil.setUsername(user.getString("username"));
								SharedPreferencesUtil.setUserPhoto(user.getString("photo"));
								SharedPreferencesUtil.setLoginMethod("email");
								SharedPreferencesUtil.setSecretKey(user.getString("encryptedSecretKey"));
								Toast.makeText(getActivity(), ResourceUtil.get_str(R.string.toast_success_login), Toast.LENGTH_SHORT).show();
								registerIM();
								IntentUtil.startActivity(getActivity(), MainActivity.class);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						pDialog.dismiss();
						new ConnectionFailDialog(getActivity()).show();
					}
				}, false
			);
		request.setTag(this);
		mQueue.add(request);
	}
	
	/**
	 * Looks up the Weibo profile for the uid with the new token. It maps gender "m" to "M", "f" to
	 * "F", and anything else to the string "null", then calls login("weibo", ...).
	 */
	public void getUserInfo(String access_token, String uid) {
		pDialog.setTitle(ResourceUtil.get_str(R.string.progress_dialog_title_please_wait));
		pDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_logging_in));
		pDialog.show();
		
		String link = ResourceUtil.get_str(R.string.weibo_api_url) + "/2/users/show.json?access_token=" + access_token + "&uid=" + uid;
	    HttpRequest request = new HttpRequest(getActivity(), link, 
	    		new Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject result = new JSONObject(response);
							String id = result.getString("id");
							String username = result.getString("screen_name");
							String gender = result.getString("gender");
							// The avatar URL is encoded here because login() appends picture to
							// its query string as it stands.
							picture = StringUtil.encode_str(result.getString("avatar_hd"));
							if (gender.equals("m"))
								login("weibo", id, username, "M");
							else if (gender.equals("f"))
								login("weibo", id, username, "F");
							else
								login("weibo", id, username, "null");
						} catch (JSONException e) {
							// On a parse failure login() never runs, so the progress dialog is
							// closed here instead.
							pDialog.dismiss();
							e.printStackTrace();
						}
					}
	    		}, new Response.ErrorListener() {
	    			@Override
					public void onErrorResponse(VolleyError error) {
						pDialog.dismiss();
						new ConnectionFailDialog(getActivity()).show();
					}
				}, false
		);
	    request.setTag(this);
		mQueue.add(request);
	}
	
	/**
	 * Resets the count and disables the button; the first tick comes one second later, showing 29.
	 */
	public void start_timer() {
		time = 30;
		btn_send_verify_code.setEnabled(false);	
		handler.postDelayed(runnable, 1000);
	}
	
	/**
	 * Runs on a new thread because createAccountOnServer is called synchronously and reports
	 * failure by throwing. The IM account name is the fixed prefix plus the stored user id, and
	 * the password is the stored secret key. Once the account exists, login runs on the UI thread.
	 */
	public void registerIM() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					EMChatManager.getInstance().createAccountOnServer("superblackboard" + SharedPreferencesUtil.getUserID(), SharedPreferencesUtil.getSecretKey());
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							EMChatManager.getInstance().login("superblackboard" + SharedPreferencesUtil.getUserID(), SharedPreferencesUtil.getSecretKey(), new EMCallBack(){
								@Override
								public void onSuccess() {
									// The IM id is stored only after the IM login succeeds, and
									// conversations are loaded once it has.
									SharedPreferencesUtil.setImID("superblackboard" + SharedPreferencesUtil.getUserID());
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											EMChatManager.getInstance().loadAllConversations();
										}
									});
								}
								
								@Override
								public void onProgress(int progress, String status) { }
								
								@Override
								public void onError(int code, String message) { }
							});
						}
					});
				} catch (EaseMobException e) {
					// Error codes other than the two tested here are ignored, so no IM login is
					// attempted for them.
					int errorCode = e.getErrorCode();
					if (errorCode == -1001) {}
					else if (errorCode == -1015) {
						// the IM account exists already, so log in with it
						EMChatManager.getInstance().login("superblackboard" + SharedPreferencesUtil.getUserID(), SharedPreferencesUtil.getSecretKey(), new EMCallBack(){
							@Override
							public void onSuccess() {
								SharedPreferencesUtil.setImID("superblackboard" + SharedPreferencesUtil.getUserID());
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										EMChatManager.getInstance().loadAllConversations();
									}
								});
							}
							
							@Override
							public void onProgress(int progress, String status) { }
							
							@Override
							public void onError(int code, String message) { }
						});
					}
				}
			}
		}).start();
	}
	
	/**
	 * One listener class serves two steps, chosen by scope. "login" handles the token and then
	 * starts a "get_user_info" lookup with a fresh listener, and that second reply calls login().
	 */
	class BaseUiListener implements IUiListener {
		private String scope;
		public BaseUiListener(String scope) {this.scope = scope;}

		@Override
		public void onCancel() {}

		@Override
		public void onComplete(Object response) {
			if (this.scope.equals("login")) {
				try {
					JSONObject result = new JSONObject(response.toString());
					// Kept in a field because the later get_user_info callback runs on a separate
					// listener instance and needs it.
					openid = result.getString("openid");
					String expires_in = result.getString("expires_in");
					String access_token = result.getString("access_token");
					tencent.setOpenId(openid);
					// The token must be set on tencent before getQQToken so that the UserInfo
					// request is authorized.
					tencent.setAccessToken(access_token, expires_in);
					pDialog.setTitle(ResourceUtil.get_str(R.string.progress_dialog_title_please_wait));
					pDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_logging_in));
					pDialog.show();
					QQToken qqToken = tencent.getQQToken();
					UserInfo info = new UserInfo(getActivity(), qqToken);
					info.getUserInfo(new BaseUiListener("get_user_info"));
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			} else if (this.scope.equals("get_user_info")) {
				try {
					JSONObject result = new JSONObject(response.toString());
					picture = result.getString("figureurl_qq_2");
					String nickname = result.getString("nickname");
					String gender = result.getString("gender");
					// "男" or any casing of "male" maps to "M"; every other value, such as
					// "female", maps to "F".
					if (gender.equals("男") || gender.equalsIgnoreCase("male"))
						login("qq", openid, nickname, "M");
					else
						login("qq", openid, nickname, "F");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onError(UiError e) {
			// Errors are only printed, and no dialog is changed.
			System.err.println("Error " + e.errorMessage);
		}
	} 
	
	class AuthListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            // Builds the token from the auth result bundle. When the session is not valid, a toast
            // is shown and no profile lookup starts.
            Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);

            if (mAccessToken.isSessionValid()) {
                String uid = values.getString("uid");
                String access_token = values.getString("access_token");
                // The uid and token from the bundle feed the profile request, which continues the
                // flow through getUserInfo and then login.
                getUserInfo(access_token, uid);
            } else {
                Toast.makeText(getActivity(), "Error", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancel() {}

        @Override
        public void onWeiboException(WeiboException e) {
        	Toast.makeText(getActivity(), "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// mSsoHandler exists once onCreateView has run, but tencent exists only after a QQ login
		// attempt. Each result is handed to whichever handlers exist so their callbacks fire.
		if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
		if (tencent != null)
			tencent.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Every request in this class is tagged with this fragment, so this cancels all of them
		// before their callbacks can touch the stopped fragment's dialogs.
		mQueue.cancelAll(this);
	}

}
