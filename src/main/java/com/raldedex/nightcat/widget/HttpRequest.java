/*
 * A Volley string request that can attach a secret key and user id as headers, retries once, and
 * decodes bodies as UTF-8. A response carrying a Set-Cookie header is taken as a rejected user id.
 * Parsing runs off the UI thread, so it posts an InvalidUserIdDialog to the UI thread and delivers
 * null to the listener in place of the body.
 */
package com.raldedex.nightcat.widget;

import android.app.Activity;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest extends Request<String> {
	private final Response.Listener<String> listener;
	private final Boolean isSendSecretKey;
	private final Context ctx;

	public HttpRequest(Context context, String url, Response.Listener<String> listener,
                       Response.ErrorListener errorListener, Boolean isSendSecretKey) {
		// This constructor always sends GET; the other one takes the method as an argument.
		super(Method.GET, url, errorListener);
		this.ctx = context;
		this.listener = listener;
		this.isSendSecretKey = isSendSecretKey;
		init();
	}

	public HttpRequest(Context context, int method, String url, Response.Listener<String> listener,
                       Response.ErrorListener errorListener, Boolean isSendSecretKey) {
		super(method, url, errorListener);
		this.ctx = context;
		this.listener = listener;
		this.isSendSecretKey = isSendSecretKey;
		init();
	}

    // auto retry
    public void init() {
        // With one retry and the default multiplier of 1.0, the first attempt waits 30 s and the
        // retry waits 30 + 30 × 1 = 60 s.
        int MY_SOCKET_TIMEOUT_MS = 30 * 1000;
        setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
        Response volleyResponse;
		try {
			String rawCookies = response.headers.get("Set-Cookie");
			parsed = new String(response.data, "UTF-8");
			// ctx must be an Activity for the dialog to be posted. With any other Context the cast
			// throws, the exception is printed, no dialog appears, and null is still delivered.
			if (rawCookies != null) {
				// value equals to null when user send a request with invalid userID
                try {
                    ((Activity) ctx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new InvalidUserIdDialog(ctx).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // On this path the listener receives null, so every listener of this request must
                // handle a null response.
                volleyResponse = Response.success(null,
                        HttpHeaderParser.parseCacheHeaders(response));
			} else {
                volleyResponse = Response.success(parsed,
                        HttpHeaderParser.parseCacheHeaders(response));
			}
		} catch (UnsupportedEncodingException e) {
            volleyResponse = Response.error(new ParseError(e));
		}
        return volleyResponse;
	}

	@Override
	protected void deliverResponse(String response) {
		// Volley calls this on the main thread with the parsed body, or with null when the user id
		// was rejected.
		listener.onResponse(response);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<String, String>();
		// isSendSecretKey is a Boolean object, so a null value throws here on unboxing.
		if (isSendSecretKey) {
			headers.put("encryptedSecretKey",
					StringUtil.getEncryptedSecretKey());
			headers.put("userID", SharedPreferencesUtil.getUserID());
		}
		return headers;
	}
}
