/*
 * Builds the rows of a vote list: each row shows an entry's first picture, its name, its school
 * and a gender label, plus vote and share buttons. Rows are recycled through a ViewHolder kept in
 * the view tag. The click listeners are attached once per inflated view and read the current row
 * position back from the button tags set at the end of getView. Voting sends a POST through the
 * adapter's own Volley queue and reports the reply in a dialog. Sharing stores the row picture in
 * the static bm and opens ShareEventVoteActivity with the entry.
 */
package com.raldedex.nightcat.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.activities.ShareEventVoteActivity;
import com.raldedex.nightcat.bean.EventVoteBean;
import com.raldedex.nightcat.util.ImageUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.widget.ConnectionFailDialog;
import com.raldedex.nightcat.widget.HttpRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import com.raldedex.nightcat.util.StringUtil;

public class EventVoteListAdapter extends BaseAdapter {
	/**
	 * Created once per adapter with Volley.newRequestQueue, so every vote request from this
	 * adapter goes through the same queue.
	 */
	private RequestQueue mQueue;
	private Context ctx;
	private LayoutInflater inflater;
	private ArrayList<EventVoteBean> eventVote_list;
	
	/**
	 * Holds the bitmap of the last shared row; being public and static, it outlives this adapter
	 * and can be read without an instance once the share screen opens.
	 */
	public static Bitmap bm;
	
	public EventVoteListAdapter(Context ctx, ArrayList<EventVoteBean> eventVote_list) {
		this.ctx = ctx;
		this.eventVote_list = eventVote_list;
		this.inflater = LayoutInflater.from(ctx);
		mQueue = Volley.newRequestQueue(ctx);
	}
	
	@Override
	public int getCount() {
		return eventVote_list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflate only when the list offers no recycled view; a recycled view already carries its
        // holder and listeners.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_event_vote_list, parent, false);
        }
    	ViewHolder holder = (ViewHolder) convertView.getTag();
        // A null tag means a freshly inflated view, so the child lookups and click listeners are
        // set up exactly once per view object.
        if(holder == null){
        	holder = new ViewHolder();
        	holder.iv_picture = (ImageView) convertView.findViewById(R.id.iv_picture);
        	
        	holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
        	holder.tv_school = (TextView) convertView.findViewById(R.id.tv_school);
        	holder.tv_gender = (TextView) convertView.findViewById(R.id.tv_gender);
        	
        	holder.iv_vote = (ImageView) convertView.findViewById(R.id.iv_vote);
        	holder.iv_vote.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// With no stored IM ID, no vote request is sent; a centered text notice with a
					// single dismiss button is shown instead.
					if(SharedPreferencesUtil.getImID() == null) {
	                	AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
	                	TextView tv_msg = new TextView(ctx);
	                	tv_msg.setTextSize(20);
	                	tv_msg.setGravity(Gravity.CENTER);
	                	tv_msg.setText("\n\u8bbf\u5ba2\u8eab\u4efd\u65e0\u6cd5\u8fdb\u884c\u6295\u7968\uff0c\u8bf7\u767b\u9646APP\u540e\u518d\u6765\u6295\u7968\n");
	                	tv_msg.setPadding(10, 0, 10, 0);
	                	dialog.setView(tv_msg);
	                	dialog.setNegativeButton("\u786e\u5b9a", null);
	                	dialog.show();
					} else {
						//投票
						EventVoteBean eventVote = eventVote_list.get(Integer.parseInt(v.getTag().toString()));
						// The position comes from the button tag set in getView, because this
						// listener stays on the recycled view whatever position it later shows.
						vote(eventVote.getId());
					}
				}
            });
        	
        	holder.iv_share = (ImageView) convertView.findViewById(R.id.iv_share);
        	holder.iv_share.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The picture is found two parents above the share button, so this depends on
					// the item layout nesting the button two levels below the view that holds
					// iv_picture.
					ImageView iv_picture = (ImageView) ((View) v.getParent().getParent()).findViewById(R.id.iv_picture);
					try {
						Drawable d = iv_picture.getDrawable();
						// If the conversion throws or returns null, the app icon is used instead,
						// so bm is never null when the activity starts.
						bm = ImageUtil.drawableToBitmap(d);
					} catch (Exception e) {
						bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon);
					}
					if(bm == null) {
						bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon);
					}
					EventVoteBean eventVote = eventVote_list.get(Integer.parseInt(v.getTag().toString()));
					Bundle b = new Bundle();
					// The whole entry travels to the share screen as a Serializable extra inside
					// the bundle.
					b.putSerializable("eventVote", eventVote);
					Intent i = new Intent(ctx, ShareEventVoteActivity.class);
					i.putExtras(b);
					i.putExtra("type", "adapter");
					ctx.startActivity(i);
				}
            });
        	
        	// Storing the holder makes later reuse of this view skip the setup above.
        	convertView.setTag(holder);
        }
        
        // Resets the recycled image to the stub so the previous row's picture is not shown while
        // Glide loads the new one.
        holder.iv_picture.setImageResource(R.drawable.stub);
        
        EventVoteBean evb = eventVote_list.get(position);
        
        // The picture field is a comma-separated list and only the first name is loaded, e.g.
        // "a.jpg,b.jpg" loads a.jpg under the event image path.
        String[] split_picture = evb.getPicture().split(",");
        Glide
		.with(ctx)
		.load(StringUtil.server() + "/image/event/event1101/" + split_picture[0])
		.placeholder(R.drawable.stub)
		.diskCacheStrategy(DiskCacheStrategy.SOURCE)
		.into(holder.iv_picture);

        holder.tv_username.setText(evb.getUsername());
        holder.tv_school.setText(evb.getSchool());
        // The comparison is case-sensitive, so any value other than exactly "M" gets the second
        // label and the pink colour.
        if(evb.getGender().equals("M")) {
        	holder.tv_gender.setText("\u2642\u6821\u8349");
        	holder.tv_gender.setTextColor(Color.parseColor("#11C6F8"));
        }
        else {
        	holder.tv_gender.setText("\u2640\u6821\u82b1");
        	holder.tv_gender.setTextColor(Color.parseColor("#FF99CC"));
        }

    	// Positions are refreshed on every bind because the listeners were attached when the view
    	// was first inflated and may now serve a different row.
    	holder.iv_vote.setTag(position);
    	holder.iv_share.setTag(position);
		return convertView;
	}
	
	/**
	 * 投票
	 * @param eventPostID
	 */
	public void vote(String eventPostID) {
		// voterID and eventPostID travel as query parameters of the POST URL.
		String link = StringUtil.server() + "/api/Event/vote?voterID=" + SharedPreferencesUtil.getUserID() + "&eventPostID=" + eventPostID;
		HttpRequest request = new HttpRequest(ctx, Request.Method.POST, link, new Response.Listener<String>() {
    		public void onResponse(String response) {
    			// Quotes are stripped first, so both false and "false" (a JSON string) select the
    			// notice dialog.
    			if(response.replace("\"", "").equals("false")) {
    				AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
                	dialog.setMessage("\n\u4f60\u4eca\u5929\u5df2\u7ecf\u6295\u7968\uff0c\u8bf7\u660e\u5929\u518d\u6765\u3002\n");
                	dialog.setNegativeButton("\u786e\u5b9a", null);
                	dialog.show();
    			}
    			else {
                    try {
                    	// Any other reply must be a JSON object with "count" and "rank". A parse
                    	// failure or a missing key throws JSONException and ends in the
                    	// connection-failure dialog.
                    	JSONObject result = new JSONObject(response);
                    	AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
                    	TextView tv_title = new TextView(ctx);
                    	tv_title.setGravity(Gravity.CENTER);
                    	tv_title.setText("\u606d\u559c\u4f60\u6295\u7968\u6210\u529f\uff01");
                    	tv_title.setPadding(0, 20, 0, 20);
                    	tv_title.setTextSize(24);
                    	dialog.setCustomTitle(tv_title);
                    	// The result dialog can only be closed with its button, not with the back
                    	// key or an outside tap.
                    	dialog.setCancelable(false);
                    	
                    	TextView tv_msg = new TextView(ctx);
                    	tv_msg.setTextSize(24);
                    	tv_msg.setGravity(Gravity.CENTER);
                    	tv_msg.setText("\n\u4f60\u652f\u6301\u7684TA\n\u5f53\u524d\u7968\u6570\uff1a"
                    			+ result.getString("count")
                    			+ "\u7968\n\u5f53\u524d\u6392\u540d\uff1a\u7b2c"
                    			+ result.getString("rank")
                    			+ "\u540d\n");
                    	dialog.setView(tv_msg);
                    	dialog.setNegativeButton("\u786e\u5b9a", null);
                    	dialog.show();
                    }
                    catch (JSONException e) { 
                    	e.printStackTrace();
                    	new ConnectionFailDialog(ctx).show();
                    }
    			}
    		}
    	}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				// Network and HTTP errors show the same connection-failure dialog as an unreadable
				// reply.
				new ConnectionFailDialog(ctx).show();
    		}
    	}, true);
		// Tagging with the adapter lets all of its pending requests be cancelled at once through
		// mQueue.cancelAll(this).
		request.setTag(this);
		mQueue.add(request);
	 }
	
	/**
	 * 分享
	 */
	public void share() {
		
	}
	
	/**
	 * Caches the row's child views so findViewById runs only when a view is first set up.
	 */
	private static class ViewHolder {
	    ImageView iv_picture;
	    TextView tv_username;
	    TextView tv_school;
	    TextView tv_gender;
	    ImageView iv_vote;
	    ImageView iv_share;
	}
}
