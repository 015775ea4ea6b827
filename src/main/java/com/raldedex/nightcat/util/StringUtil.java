/*
 * Gathers stateless helpers for text, JSON, URIs, screen units and dates used across the app.
 * Several depend on other helpers: server and day_diff read string resources through ResourceUtil,
 * and day_diff and getEncryptedSecretKey read SharedPreferencesUtil, so both of those must have
 * been constructed first. day_diff and get_age return null when their date text cannot be parsed.
 */
package com.raldedex.nightcat.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;

import com.raldedex.nightcat.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * 用于处理字符串的方法
 */
public class StringUtil {

	/** 后台地址：设置 server_url，所有接口与图片都经由它 **/
	public static String server(){
		return ResourceUtil.get_str(R.string.server_url);
	}

	/** 获取EditText字符串是否为空 **/
	public static Boolean is_et_empty(EditText et){
		String str = et.getText().toString().trim();
		// The text is trimmed first, so text of only spaces counts as empty.
		if (str.length() == 0 || str.isEmpty() || str.equals("")){
			return true;
		}
		else{
			return false;
		}
	}

	/** getRealPathFromUri **/
	public static String getRealPathFromURI(Uri contentUri,Context context) {
		String res = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		// With no provider or no matching row the method returns null.
		if(cursor == null){
			return null;
		}
		try {
			// Only the first matching row is read; the finally block closes the cursor even if the
			// column lookup throws.
			if(cursor.moveToFirst()){
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				res = cursor.getString(column_index);
			}
		} finally {
			cursor.close();
		}
		return res;
	}

	/** 检查是否为valid email **/
	public static Boolean isValidEmail(String target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			// Checked against the platform's built-in email pattern; null and "" are rejected
			// before matching.
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	/** 获取两个字符之间的字符 **/
	public static String getMiddleString(String all, String start, String end) {
		// For all "a[bc]d", start "[" and end "]": s = 1 + 1 = 2 and e = 4, giving "bc". end is
		// searched from index 0, not from after start.
		int s = all.indexOf(start) + start.length();
		int e = all.indexOf(end);
		return all.substring(s, e);
	}

	/** 获取加密过后的秘钥 **/
	public static String getEncryptedSecretKey(){
		return SharedPreferencesUtil.getSecretKey();
	}

	/** dp to px **/
	public static float dpToPx(Context context, float dp) {
		// For example, at density 2.0, 16 dp gives 32 px.
		float px = dp * context.getResources().getDisplayMetrics().density;
		return px;
	}

	/** px to dp */
	public static float pxToDp(Context context,float px) {
		float dp = px / context.getResources().getDisplayMetrics().density;
		return dp;
	}

	/** 向数组首位添加元素 */
	public static String[] addToArrayFirstIndex(String[] s, String e) {
		String[] temp = new String[s.length + 1];
		temp[0] = e;
		// Copies s into slots 1..n of a new array, so s itself is unchanged: {"b","c"} with "a"
		// gives {"a","b","c"}.
		System.arraycopy(s, 0, temp, 1, s.length);
		return temp;
	}

	/** 计算两点间距离 **/
	public static double getDistance(float x1,float y1,float x2,float y2 ){
		float width = Math.abs(x1 - x2);
		float height = Math.abs(y1 - y2);
		// Euclidean distance: (0,0) to (3,4) gives sqrt(9 + 16) = 5.
		double distance = Math.sqrt((width*width) + (height*height));
		return distance;
	}

	/** 根据颜色名获取tag_color **/
	public static String getTagColorHex(String tag_name){
		String color_hex;
		switch(tag_name){
			case "black":
				color_hex = "#A6000000";
				break;
			case "red":
				color_hex = "#A6FF3C23";
				break;
			case "green":
				color_hex = "#A600E100";
				break;
			case "blue":
				color_hex = "#A63498DB";
				break;
			case "purple":
				color_hex = "#A6A15ECF";
				break;
			case "orange":
				color_hex = "#A6FFAF0A";
				break;
			default:
				// Any unlisted name, including one that differs only in case, falls back to the
				// black value; every value shares the same alpha byte in #AARRGGBB form.
				color_hex = "#A6000000";
				break;
		}
		return color_hex;
	}

	/** 将TextView的文本转换为int **/
	public static int tv_to_int(TextView tv){
		// Throws NumberFormatException unless the text is a plain integer.
		return Integer.parseInt(tv.getText().toString());
	}

	/** 比较当前时间与消息的时间的差距 **/
	public static String day_diff(String strDate){
		try {
			String language = SharedPreferencesUtil.getLanguage();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm");
			Date date_date = formatter.parse(strDate);
			String date_current_string = formatter.format(Calendar.getInstance().getTime());
			// Formatting now and parsing it back drops the seconds, so both dates are whole
			// minutes and the difference below is an exact minute count.
			Date date_current = formatter.parse(date_current_string);
			Long date_diff = date_current.getTime()/(60*1000) - date_date.getTime()/(60*1000);

			String return_text;
			if(date_diff<1){
				return_text = ResourceUtil.get_str(R.string.time_now);
			}else if(date_diff>=1 && date_diff<60){
				return_text = date_diff + ResourceUtil.get_str(R.string.time_minute);
			}else if (date_diff>=60 && date_diff<24*60){
				// Integer division floors the hours: 150 minutes gives 2 followed by the hour
				// string.
				return_text = date_diff/60 +ResourceUtil.get_str(R.string.time_hour);
			}else{
				SimpleDateFormat formatter_date;
				// Past one day, a date in the same calendar year shows month, day and time, and a
				// date in another year shows the full date without time. Chinese or English is
				// chosen by the stored language prefix.
				if(date_current.getYear() - date_date.getYear() ==0){
					if(language.startsWith("zh")){
					 	formatter_date = new SimpleDateFormat("M月d日 kk:mm", Locale.CHINESE);
					}else{
						formatter_date = new SimpleDateFormat("MMMM d kk:mm", Locale.ENGLISH);
					}
				}else{
					if(language.startsWith("zh")){
						formatter_date = new SimpleDateFormat("yyyy年M月d日", Locale.CHINESE);
					}else{
						formatter_date = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);
					}
				}
				return_text = formatter_date.format(date_date.getTime());
			}
			return return_text;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** 计算终止时间与当前时间的差距，近似向上取整 **/
	public static String calculate_end_time(){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm");
		SimpleTimeZone pdt = new SimpleTimeZone(2, "UTC+8");
		formatter.setTimeZone(pdt);
		Calendar calendar = Calendar.getInstance();
		Date time_current = calendar.getTime();
		// From 05:00 on, the target is 05:00 tomorrow; after midnight it is 05:00 today, in device
		// time.
		if(calendar.get(Calendar.HOUR_OF_DAY) >= 5){
			calendar.add(Calendar.DATE, 1);
		}
		calendar.set(Calendar.HOUR_OF_DAY, 5);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long diffMillis = calendar.getTimeInMillis() - time_current.getTime();
		// Hours are rounded up. At 22:30 the target is 05:00 the next day, 6.5 h away, shown as 7;
		// at 03:10 it is 1 h 50 min away, shown as 2.
		return "只存留" + (int) Math.ceil(diffMillis / (60 * 60 * 1000.0)) + "小时";
	}

	/** GET utf-8 encode TextView **/
	public static String get_tv_encode_text(TextView tv){
		String tv_text = tv.getText().toString();
		return encode_str(tv_text);
	}

	/** JSON 里的字符串，null 值返回 null **/
	public static String get_json_str(JSONObject o, String key) throws JSONException {
		// isNull is true both for a missing key and for an explicit JSON null, so neither reaches
		// getString.
		return o.isNull(key) ? null : o.getString(key);
	}

	/** 返回 utf-8 encode 字符串 **/
	public static String encode_str(String string){
		String return_string = string;
		if(string == null){
			return_string = null;
		}else{
			try {
				// Uses form encoding: a space becomes "+" and non-ASCII characters become %XX
				// UTF-8 bytes. If encoding throws, the input is returned unchanged.
				return_string = URLEncoder.encode(string,"UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return return_string;
	}

	/** 根据生日计算年龄 **/
	public static String get_age(String strDate){
		try{

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			Date birthday = sdf.parse(strDate);
			Calendar dob = Calendar.getInstance();
			dob.setTime(birthday);

			Calendar today = Calendar.getInstance();

			int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

			// A birthday that falls later in the year than today has not been reached yet, so one
			// year is taken off. For a year gap of 24 in the same month, with today's day 10
			// before birth day 15, the age is 23.
			if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
				age--;
			} else if (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
					&& today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)){
				age--;
			}
			String age_string = age + "";
			return age_string;
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
}
