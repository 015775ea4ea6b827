/*
 * Loads the signed-in user's profile from the server into the form and posts the edited values
 * back. A picked photo is uploaded at once. The other values wait in photo, birthday, hobby and
 * tag until save sends them. Hobbies and tags come from picker screens through onActivityResult.
 * The birthday uses three wheels whose selected indexes are stored and turned into a date on
 * confirm. onResume shows the binding row only for users without a login method.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.util.StringUtil;
import com.raldedex.nightcat.util.ViewUtil;
import com.raldedex.nightcat.widget.CircleTransform;
import com.raldedex.nightcat.widget.ConnectionFailDialog;
import com.raldedex.nightcat.widget.HttpRequest;
import com.raldedex.nightcat.widget.LoadingDialog;
import com.raldedex.nightcat.widget.MultipartRequest;
import com.raldedex.nightcat.widget.wheelview.LoopListener;
import com.raldedex.nightcat.widget.wheelview.LoopView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 编辑个人资料：头像、名字、性别、生日、学校、兴趣、标签；访客可在此绑定邮箱或微信
 */
public class EditPersonalInfoActivity extends Activity {

    private final int REQUEST_CODE_FROM_GALLERY = 8564;
    private final int REQUEST_CODE_HOBBY = 5201;
    private final int REQUEST_CODE_TAG = 5202;
    private final int REQUEST_CODE_BIND_EMAIL = 5203;

    RequestQueue mQueue;
    LoadingDialog loadingDialog;
    IWXAPI api;

    ImageView iv_userPhoto;
    EditText et_username, et_school;
    RadioButton rb_male, rb_female;
    TextView tv_birthday, tv_hobby, tv_tag;
    LinearLayout ll_birthday_picker, ll_bind;
    LoopView lv_year, lv_month, lv_day;

    String photo, birthday, tag;
    /**
     * Holds the text null when there are no hobbies; hobby() turns it back into a real null for
     * the picker.
     */
    String hobby = "null";
    /**
     * Earliest year on the wheel; the year index counts years from it, so index 40 means 1990.
     */
    int first_year = 1950;
    /**
     * Wheel positions are 0-based: month_index 0 is January and day_index 0 is day 1.
     */
    int year_index, month_index, day_index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_personal_info);
        registerID();
        initWheel();
        getUserInfo();
    }

    public void registerID() {
        mQueue = Volley.newRequestQueue(this);
        loadingDialog = new LoadingDialog(this);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.registerApp("YOUR_WECHAT_APP_ID");

        iv_userPhoto = (ImageView) findViewById(R.id.iv_userPhoto);
        et_username = (EditText) findViewById(R.id.et_username);
        et_school = (EditText) findViewById(R.id.et_school);
        rb_male = (RadioButton) findViewById(R.id.rb_male);
        rb_female = (RadioButton) findViewById(R.id.rb_female);
        tv_birthday = (TextView) findViewById(R.id.tv_birthday);
        tv_hobby = (TextView) findViewById(R.id.tv_hobby);
        tv_tag = (TextView) findViewById(R.id.tv_tag);
        ll_birthday_picker = (LinearLayout) findViewById(R.id.ll_birthday_picker);
        ll_bind = (LinearLayout) findViewById(R.id.ll_bind);
        lv_year = (LoopView) findViewById(R.id.lv_year);
        lv_month = (LoopView) findViewById(R.id.lv_month);
        lv_day = (LoopView) findViewById(R.id.lv_day);
    }

    //生日滚轮：年 / 月 / 日
    public void initWheel() {
        ArrayList<String> year_list = new ArrayList<String>();
        ArrayList<String> month_list = new ArrayList<String>();
        ArrayList<String> day_list = new ArrayList<String>();
        int this_year = Calendar.getInstance().get(Calendar.YEAR);
        // The year list runs from first_year through the current year, so it grows by one entry
        // each year.
        for (int i = first_year; i <= this_year; i++) year_list.add(i + "");
        for (int i = 1; i <= 12; i++) month_list.add(i + "");
        // Every month offers 31 days; birthday_confirm clamps the day to the real length of the
        // month.
        for (int i = 1; i <= 31; i++) day_list.add(i + "");

        lv_year.setArrayList(year_list);
        lv_year.setNotLoop();
        lv_year.setListener(new LoopListener() {
            public void onItemSelect(int item) {
                year_index = item;
            }
        });
        lv_month.setArrayList(month_list);
        lv_month.setListener(new LoopListener() {
            public void onItemSelect(int item) {
                month_index = item;
            }
        });
        lv_day.setArrayList(day_list);
        lv_day.setListener(new LoopListener() {
            public void onItemSelect(int item) {
                day_index = item;
            }
        });
    }

    public void getUserInfo() {
        // The user's own id is sent as both userID and myID.
        String link = StringUtil.server() + "/api/User/getUserInfo?userID=" + SharedPreferencesUtil.getUserID() + "&myID=" + SharedPreferencesUtil.getUserID();
        HttpRequest request = new HttpRequest(this, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject user = new JSONObject(response);
                    photo = user.getString("photo");
                    loadPhoto();
                    et_username.setText(user.getString("username"));
                    String school = StringUtil.get_json_str(user, "school");
                    // Optional fields are null-checked so that missing values show as empty.
                    et_school.setText(school == null ? "" : school);
                    String gender = StringUtil.get_json_str(user, "gender");
                    // Each button is checked only on its exact code, so an unknown or missing
                    // gender leaves both unchecked.
                    rb_male.setChecked("M".equals(gender));
                    rb_female.setChecked("F".equals(gender));
                    birthday = StringUtil.get_json_str(user, "birthday");
                    tv_birthday.setText(birthday == null ? "" : birthday);
                    // A missing hobby becomes the text null, which showHobby and save both handle.
                    hobby = StringUtil.get_json_str(user, "hobby") == null ? "null" : user.getString("hobby");
                    showHobby();
                    tag = StringUtil.get_json_str(user, "tag");
                    // Tags are stored comma-separated and shown separated by two spaces.
                    tv_tag.setText(tag == null ? "" : tag.replace(",", "  "));
                } catch (Exception e) {
                    // A parse failure is only logged, and the form keeps whatever was filled
                    // before it.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                new ConnectionFailDialog(EditPersonalInfoActivity.this).show();
            }
        }, false);
        // 不设 tag：去选兴趣/标签时也要载入完原有资料，保存时才不会把资料清空
        mQueue.add(request);
    }

    public void loadPhoto() {
        // RESULT caches the circle-cropped image rather than the source.
        Glide.with(this)
                .load(StringUtil.server() + "/image/user/" + photo)
                .placeholder(R.drawable.icon)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .transform(new CircleTransform(this))
                .into(iv_userPhoto);
    }

    //兴趣以 db_hobby 的值保存，显示 hobby 的文字
    public void showHobby() {
        List<String> db_hobby_list = Arrays.asList(ResourceUtil.get_str_array(R.array.db_hobby));
        String[] hobby_list = ResourceUtil.get_str_array(R.array.hobby);
        String text = "";
        // Each stored value is looked up in db_hobby, and the label at the same index in hobby is
        // shown, so both arrays must share length and order; values that are not found, including
        // null, are skipped.
        for (String h : hobby.split(",")) {
            int i = db_hobby_list.indexOf(h);
            if (i >= 0) {
                text += (text.length() == 0 ? "" : "  ") + hobby_list[i];
            }
        }
        tv_hobby.setText(text);
    }

    public void photo(View v) {
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, REQUEST_CODE_FROM_GALLERY);
    }

    //把选中的图片复制到 NightCat 资料夹，再上传
    public void uploadPhoto(Uri uri) {
        // A timestamped name for each pick avoids overwriting earlier copies.
        File file = new File(Environment.getExternalStorageDirectory() + "/NightCat", "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            file.getParentFile().mkdirs();
            InputStream in = getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            // The loop ends when read returns -1 at end of stream, and also on a 0 return.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy stops here, before the loading dialog or the request.
            return;
        }
        loadingDialog.show();
        Map<String, String> map = new HashMap<String, String>();
        map.put("userID", SharedPreferencesUtil.getUserID());
        MultipartRequest request = new MultipartRequest(this, Request.Method.POST, StringUtil.server() + "/api/User/uploadUserPhoto",
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        new ConnectionFailDialog(EditPersonalInfoActivity.this).show();
                    }
                },
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        if (response != null) {
                            // The server returns the new file name as a JSON string; stripping the
                            // quotes leaves the bare name, which is also cached in preferences.
                            photo = response.replace("\"", "");
                            SharedPreferencesUtil.setUserPhoto(photo);
                            loadPhoto();
                            Toast.makeText(EditPersonalInfoActivity.this, ResourceUtil.get_str(R.string.toast_success_edit), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new File[]{file}, map, true);
        request.setTag(this);
        mQueue.add(request);
    }

    public void birthday(View v) {
        ViewUtil.showKeyboard(this, null, false);
        Calendar c = Calendar.getInstance();
        c.set(2000, Calendar.JANUARY, 1);
        try {
            String[] date = birthday.split("-");
            // Calendar months are 0-based, so one is taken off the stored month; for example, year
            // 1990, month 5, day 20 lead to indexes 40, 4 and 19 below.
            c.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
        } catch (Exception e) {
            // 还没有生日，从 2000-01-01 开始
        }
        // Years before first_year clamp to index 0.
        year_index = Math.max(c.get(Calendar.YEAR) - first_year, 0);
        month_index = c.get(Calendar.MONTH);
        day_index = c.get(Calendar.DAY_OF_MONTH) - 1;
        lv_year.setPosition(year_index);
        lv_month.setPosition(month_index);
        lv_day.setPosition(day_index);
        ll_birthday_picker.setVisibility(View.VISIBLE);
    }

    public void birthday_confirm(View v) {
        Calendar c = Calendar.getInstance();
        // Day 1 sets the month without rolling into the next one, and its length is then read; for
        // example, day index 30 in a 28-day month gives day 28.
        c.set(first_year + year_index, month_index, 1);
        // 日子超过当月天数时取当月最后一天
        int day = Math.min(day_index + 1, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        // The result is zero-padded yyyy-MM-dd, the form that birthday() parses back.
        birthday = String.format("%04d-%02d-%02d", first_year + year_index, month_index + 1, day);
        tv_birthday.setText(birthday);
        ll_birthday_picker.setVisibility(View.GONE);
    }

    public void hobby(View v) {
        Bundle b = new Bundle();
        // The picker gets a real null instead of the text null when there are no hobbies.
        b.putString("hobby", hobby.equals("null") ? null : hobby);
        IntentUtil.startActivityWithBundleForResult(this, Hobby.class, b, REQUEST_CODE_HOBBY);
    }

    public void tag(View v) {
        Bundle b = new Bundle();
        b.putString("tag", tag);
        IntentUtil.startActivityWithBundleForResult(this, CreateTagGroupActivity.class, b, REQUEST_CODE_TAG);
    }

    public void save(View v) {
        if (StringUtil.is_et_empty(et_username)) {
            Toast.makeText(this, ResourceUtil.get_str(R.string.edit_info_empty_name), Toast.LENGTH_SHORT).show();
            return;
        }
        loadingDialog.show();
        // Name and gender are final so the listener can cache them after a true answer.
        final String username = et_username.getText().toString().trim();
        // Gender stays null when neither button is checked, and is then left out of the request.
        final String gender = rb_male.isChecked() ? "M" : (rb_female.isChecked() ? "F" : null);
        String link = StringUtil.server() + "/api/User/editUserInfo";
        HttpRequest request = new HttpRequest(this, Request.Method.POST, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // Only a true answer caches name and gender and closes the screen; otherwise the
                // form stays open with the dialog hidden.
                if (Boolean.valueOf(response)) {
                    SharedPreferencesUtil.setUsername(username);
                    SharedPreferencesUtil.setGender(gender);
                    Toast.makeText(EditPersonalInfoActivity.this, ResourceUtil.get_str(R.string.toast_success_edit), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                new ConnectionFailDialog(EditPersonalInfoActivity.this).show();
            }
        }, true) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("userID", SharedPreferencesUtil.getUserID());
                map.put("username", username);
                map.put("school", et_school.getText().toString().trim());
                map.put("hobby", hobby);
                // Gender, birthday and tag are sent only when set, while school and hobby are
                // always sent.
                if (gender != null) map.put("gender", gender);
                if (birthday != null) map.put("birthday", birthday);
                if (tag != null) map.put("tag", tag);
                return map;
            }
        };
        request.setTag(this);
        mQueue.add(request);
    }

    public void bind_email(View v) {
        Bundle b = new Bundle();
        b.putBoolean("isBind", true);
        // Opens the email screen with isBind true; a result code of 1 from it makes
        // onActivityResult check the bind row again.
        IntentUtil.startActivityWithBundleForResult(this, LoginByEmail.class, b, REQUEST_CODE_BIND_EMAIL);
    }

    //授权结果由 WXEntryActivity 处理（state "bind" 时调用 bindWechat）
    public void bind_wechat(View v) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "bind";
        api.sendReq(req);
    }

    //只有访客（没有登录方式）需要绑定帐号
    public void showBind() {
        ll_bind.setVisibility(SharedPreferencesUtil.getLoginMethod() == null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_FROM_GALLERY && resultCode == RESULT_OK) {
            uploadPhoto(data.getData());
        } else if (requestCode == REQUEST_CODE_HOBBY && resultCode == RESULT_OK) {
            hobby = data.getExtras().getString("hobby");
            showHobby();
        } else if (requestCode == REQUEST_CODE_TAG && resultCode == RESULT_OK) {
            // The tag picker returns an array, which is joined with commas to match the stored
            // form.
            tag = TextUtils.join(",", data.getExtras().getStringArray("tags"));
            tv_tag.setText(tag.replace(",", "  "));
        } else if (requestCode == REQUEST_CODE_BIND_EMAIL && resultCode == 1) {
            showBind();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void back(View v) {
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The photo upload and save are cancelled when the screen stops.
        mQueue.cancelAll(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 微信绑定在 WXEntryActivity 完成，回来时重新判断
        showBind();
        MobclickAgent.onPageStart("编辑个人资料");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("编辑个人资料");
        MobclickAgent.onPause(this);
    }
}
