/*
 * A Volley request that uploads files and string fields as a multipart body. The body is built
 * once in the constructor into an Apache MultipartEntity and turned into bytes when Volley asks
 * for it. getBodyContentType and getBody both read that same entity, so the declared boundary
 * matches the written one. Response handling matches the plain string request: a UTF-8 body, a
 * Set-Cookie header taken as a rejected user id, which shows InvalidUserIdDialog and delivers
 * null, and optional secret-key and user-id headers.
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
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class MultipartRequest extends Request<String> {

	/**
	 * The field initializer runs before the constructor body, so the entity exists by the time
	 * buildMultipartEntity adds parts.
	 */
	private MultipartEntity entity = new MultipartEntity();
	private static final String FILE_PART_NAME = "file";

	private final Response.Listener<String> mListener;
	private final File[] mFilePart;
	private final Map<String, String> mParams;
	private final Boolean isSendSecretKey;
	private final Context ctx;

	public MultipartRequest(Context context, int method, String url,
                            Response.ErrorListener errorListener,
                            Response.Listener<String> listener, File[] file,
                            Map<String, String> params, Boolean isSendSecretKey) {
		super(method, url, errorListener);
		this.ctx = context;
		mListener = listener;
		mFilePart = file;
		mParams = params;
		this.isSendSecretKey = isSendSecretKey;
		// The parts are fixed here, so later changes to the array or map don't alter the body.
		// File contents, however, are read only when getBody writes the entity.
		buildMultipartEntity();

		// auto retry
		int MY_SOCKET_TIMEOUT_MS = 30 * 1000;
		// One retry: 30 s for the first attempt, then 60 s under the default multiplier of 1.0.
		this.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	private void buildMultipartEntity() {
		if (mFilePart != null) {
			// File parts are named by their position: file0, file1, and so on. A null slot is
			// skipped but still uses up its index, so [a, null, b] yields file0 and file2.
			for(int i=0;i<mFilePart.length;i++) {
				File f = mFilePart[i];
				if(f != null) {
					entity.addPart((FILE_PART_NAME + i), new FileBody(f));
				}
			}
		}

		try {
			// Fields are added in the map's iteration order. The try wraps the whole loop, so an
			// UnsupportedEncodingException stops it and leaves the remaining entries out, with
			// only a log line.
			if (mParams != null) {
				for (Map.Entry<String, String> entry : mParams.entrySet()) {
					entity.addPart(entry.getKey(), new StringBody(entry
							.getValue()));
				}
			}
		} catch (UnsupportedEncodingException e) {
			VolleyLog.e("UnsupportedEncodingException");
		}
	}

	@Override
	public String getBodyContentType() {
		// This is multipart/form-data with the entity's own boundary.
		return entity.getContentType().getValue();
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// The whole body is buffered in memory before it is sent, file contents included.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			entity.writeTo(bos);
		} catch (IOException e) {
			// A file that can't be read fails the request; no part of a body is sent.
			VolleyLog.e("IOException writing to ByteArrayOutputStream");
			throw new AuthFailureError(e.getMessage());
		}
		return bos.toByteArray();
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
        Response volleyResponse;
		try {
			// A Set-Cookie header is read as a rejected user id, just as in the plain string
			// request.
			String rawCookies = response.headers.get("Set-Cookie");
			parsed = new String(response.data, "UTF-8");

			// value equals to null when user send a request with invalid userID
			if (rawCookies != null) {
                // Posting to the UI thread needs ctx to be an Activity. Otherwise the cast fails,
                // the exception is printed, and null is still delivered.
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

				// Listeners receive null on this path and must handle it.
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
		// Runs on the main thread with the parsed body, or null.
		mListener.onResponse(response);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<String, String>();
		// A null isSendSecretKey throws here on unboxing.
		if (isSendSecretKey) {
			headers.put("encryptedSecretKey",
					StringUtil.getEncryptedSecretKey());
			headers.put("userID", SharedPreferencesUtil.getUserID());
		}
		return headers;
	}
}
