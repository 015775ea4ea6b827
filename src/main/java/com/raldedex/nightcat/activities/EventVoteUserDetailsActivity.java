/*
 * Shows one vote entry, fetched by its eventPostID: a round user photo, a column of square
 * pictures, the name, gender label, school, vote count and introduction. onCreate reads the id,
 * binds the views and the screen width, and then requests the details. The response fills the
 * eventVote field, and setData renders it. vote posts a vote for the stored user and shows either
 * the already-voted message or the new count and rank. share passes the entry and a bitmap taken
 * from the first picture to the share screen.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.bean.EventVoteBean;
import com.raldedex.nightcat.util.ImageUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.util.ViewUtil;
import com.raldedex.nightcat.widget.CircleTransform;
import com.raldedex.nightcat.widget.ConnectionFailDialog;
import com.raldedex.nightcat.widget.HttpRequest;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;
import com.raldedex.nightcat.util.StringUtil;

public class EventVoteUserDetailsActivity extends Activity {

    RequestQueue mQueue;

    ImageView iv_userPhoto;
    LinearLayout ll_picture;
    TextView tv_username;
    TextView tv_gender;
    TextView tv_vote_count;
    TextView tv_school;
    TextView tv_introduction;

    EventVoteBean eventVote;
    String eventPostID;

    /**
     * This field is static, so the bitmap set by share outlives this instance. share does not
     * clear it, so when there are no pictures the value from an earlier call stays unless it is
     * null.
     */
    static Bitmap bm;

    /**
     * Screen width in pixels, used as both the width and the height of each picture view, so every
     * picture is a square.
     */
    int width;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_vote_user_details);

        getPassData();
        registerID();
        getVoteDetails();
    }

    public void getPassData() {
        eventPostID = getIntent().getExtras().getString("eventPostID");
    }

    public void registerID() {
        iv_userPhoto = (ImageView) findViewById(R.id.iv_userPhoto);
        ll_picture = (LinearLayout) findViewById(R.id.ll_picture);
        tv_username = (TextView) findViewById(R.id.tv_username);
        tv_gender = (TextView) findViewById(R.id.tv_gender);
        tv_vote_count = (TextView) findViewById(R.id.tv_vote_count);
        tv_school = (TextView) findViewById(R.id.tv_school);
        tv_introduction = (TextView) findViewById(R.id.tv_introduction);

        mQueue = Volley.newRequestQueue(this);
        width = ViewUtil.screenSize(this).widthPixels;
    }

    public void getVoteDetails() {
        // eventPostID comes from a getString read of the extras and is appended to the query
        // without encoding.
        String link = StringUtil.server() + "/api/Event/getVoteDetails?eventPostID=" + eventPostID;
        HttpRequest request = new HttpRequest(this, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();
                // eventVote stays null until this parse finishes. setData and share both read it.
                eventVote = gson.fromJson(response, EventVoteBean.class);
                setData();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                new ConnectionFailDialog(EventVoteUserDetailsActivity.this).show();
            }
        }, true);
        request.setTag(this);
        mQueue.add(request);
    }

    public void setData() {
        Glide.with(this)
                .load(StringUtil.server() + "/image/user/" + eventVote.getPhoto())
                .placeholder(R.drawable.icon)
                .animate(R.anim.fadein_animation)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .transform(new CircleTransform(EventVoteUserDetailsActivity.this))
                .into(iv_userPhoto);

        // The picture field holds comma-joined file names, and each name gets its own view in
        // order. For example, "a.jpg,b.jpg" gives two square views with a 20 px top margin each.
        // An empty string splits into one empty name, so it still adds one view.
        String[] split_picture = eventVote.getPicture().split(",");
        for (int i = 0; i < split_picture.length; i++) {
            ImageView iv_picture = new ImageView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
            lp.topMargin = 20;
            iv_picture.setLayoutParams(lp);
            iv_picture.setAdjustViewBounds(true);
            iv_picture.setScaleType(ImageView.ScaleType.FIT_XY);
            // The stub image is set right away, so each view has content while Glide loads the
            // real picture into it.
            iv_picture.setImageResource(R.drawable.stub);
            Glide.with(this)
                    .load(StringUtil.server() + "/image/event/event1101/" + split_picture[i])
                    .placeholder(R.drawable.stub)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(iv_picture);
            ll_picture.addView(iv_picture);
        }

        tv_username.setText(eventVote.getUsername());

        // Only an exact "M" gets the first label and colour. Every other value gets the second
        // pair, applied to the gender, vote count and school texts alike.
        if (eventVote.getGender().equals("M")) {
            tv_gender.setText("♂校草");
            tv_gender.setTextColor(Color.parseColor("#11C6F8"));
            tv_vote_count.setTextColor(Color.parseColor("#11C6F8"));
            tv_school.setTextColor(Color.parseColor("#11C6F8"));
        } else {
            tv_gender.setText("♀校花");
            tv_gender.setTextColor(Color.parseColor("#FF99CC"));
            tv_vote_count.setTextColor(Color.parseColor("#FF99CC"));
            tv_school.setTextColor(Color.parseColor("#FF99CC"));
        }
        tv_school.setText(eventVote.getSchool());
        tv_vote_count.setText("获得" + eventVote.getVoteCount() + "票");
        tv_introduction.setText(eventVote.getIntroduction());
    }

    public void vote(View v) {
        // Without an IM id no request is sent. Only a message dialog is shown.
        if (SharedPreferencesUtil.getImID()==null){
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
            TextView tv_msg = new TextView(this);
            tv_msg.setTextSize(20);
            tv_msg.setGravity(Gravity.CENTER);
            tv_msg.setText("\n访客身份无法进行投票，请登陆APP后再来投票\n");
            tv_msg.setPadding(10,0,10,0);
            dialog.setView(tv_msg);
            dialog.setNegativeButton("确定", null);
            dialog.show();
        }else {
            String link = StringUtil.server() + "/api/Event/vote?voterID=" + SharedPreferencesUtil.getUserID() + "&eventPostID=" + eventPostID;
            HttpRequest request = new HttpRequest(EventVoteUserDetailsActivity.this, Request.Method.POST, link, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The body is compared after its double quotes are removed, so both false and
                    // "false" mean the server refused the vote, which is shown as already voted
                    // today.
                    if (response.replace("\"", "").equals("false")) {
                        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(EventVoteUserDetailsActivity.this);
                        dialog.setMessage("\n你今天已经投票，请明天再来。\n");
                        dialog.setNegativeButton("确定", null);
                        dialog.show();
                    } else {
                        try {
                            // Any other body is parsed as a JSON object with "count" and "rank".
                            // If the body is not valid JSON or lacks one of these keys, the stack
                            // trace is printed and no dialog appears.
                            JSONObject result = new JSONObject(response);
                            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(EventVoteUserDetailsActivity.this);
                            TextView tv_title = new TextView(EventVoteUserDetailsActivity.this);
                            tv_title.setGravity(Gravity.CENTER);
                            tv_title.setText("恭喜你投票成功！");
                            tv_title.setPadding(0, 20, 0, 20);
                            tv_title.setTextSize(24);
                            // The success dialog cannot be cancelled, so the user can close it
                            // only with its button.
                            dialog.setCancelable(false);
                            dialog.setCustomTitle(tv_title);
                            TextView tv_msg = new TextView(EventVoteUserDetailsActivity.this);
                            tv_msg.setTextSize(24);
                            tv_msg.setGravity(Gravity.CENTER);
                            tv_msg.setText("\n你支持的TA\n当前票数：" + result.getString("count") + "票\n当前排名：第" + result.getString("rank") + "名\n");
                            dialog.setView(tv_msg);
                            dialog.setNegativeButton("确定", null);
                            dialog.show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    new ConnectionFailDialog(EventVoteUserDetailsActivity.this).show();
                }
            }, true);
            request.setTag(this);
            mQueue.add(request);
        }
    }

    public void share(View v) {
        Bundle b = new Bundle();
        b.putSerializable("eventVote", eventVote);
        try {
            // Takes whatever drawable the first picture holds at that moment, which is the stub if
            // loading has not finished. A conversion exception or a null result falls back to the
            // app icon.
            if (ll_picture.getChildCount() > 0) {
                ImageView iv_picture = (ImageView) ll_picture.getChildAt(0);
                Drawable d = iv_picture.getDrawable();
                bm = ImageUtil.drawableToBitmap(d);
            }
        } catch (Exception e) {
            bm = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        }
        if (bm == null) {
            bm = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        }
        Intent i = new Intent(this, ShareEventVoteActivity.class);
        i.putExtras(b);
        // The share screen receives "activity" as its "type" extra together with the entry in the
        // bundle.
        i.putExtra("type", "activity");
        startActivity(i);
    }

    public void back(View v) {
        finish();
    }

    @Override
    public void onStop() {
        // Cancels the details and vote requests that are still pending, so their callbacks cannot
        // open dialogs after the activity has stopped.
        mQueue.cancelAll(this);
        super.onStop();
    }

}
