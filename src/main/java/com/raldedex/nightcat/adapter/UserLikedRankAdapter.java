/*
 * Feeds a ranking list in which row 0 shows the current user's own entry (myRanking with rank
 * number myRank), rows 1 to 3 show the top three entries with medal images, and later rows show a
 * numeric rank. getItemViewType maps each row to one of three layouts. getView builds a ViewHolder
 * and click listeners only when it inflates a new view, then binds data on every call. The avatar
 * and chat listeners find their entry through the list index that each bind stores in the clicked
 * view's tag, so listeners made once stay correct after the view is recycled.
 */
package com.raldedex.nightcat.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.activities.ChatActivity;
import com.raldedex.nightcat.activities.UserInfo;
import com.raldedex.nightcat.bean.UserLikeRankBean;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.widget.CircleTransform;

import java.util.ArrayList;
import com.raldedex.nightcat.util.StringUtil;

/*
排行榜数据适配器
 */

public class UserLikedRankAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context ctx;
    private ArrayList<UserLikeRankBean> rank_list;
    /**
     * Reassigned on every getView call and used only inside that call, so it always refers to the
     * holder of the row being bound.
     */
    private ViewHolder holder;

    /**
     * Indexed by list index 0 to 2, giving gold, silver and bronze for the first three entries.
     */
    private int rank_img[] = {R.drawable.rank_gold,R.drawable.rank_silver,R.drawable.rank_bronze};

    private int myRank = 0;
    private UserLikeRankBean myRanking;

    /**
     * The list is kept by reference, so ranked rows come from list index position minus one.
     */
    public UserLikedRankAdapter(Context ctx,ArrayList<UserLikeRankBean> rank_list,int myRank,UserLikeRankBean myRanking){
        inflater=LayoutInflater.from(ctx);
        this.ctx = ctx;
        this.rank_list = rank_list;
        this.myRank = myRank;
        this.myRanking = myRanking;
    }
    @Override
    public int getCount() {
        // For example, 10 ranked entries give 11 rows, and positions 1 to 10 map to list indices 0
        // to 9.
        return rank_list.size() + 1;    // the first row is my own rank, 0 when I have none
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }
    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values from getItemViewType (0, 1 and 2), so that
        // ListView only hands back a recycled view of the same layout.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, position 0 gives type 0, positions 1 to 3 give type 1, and position 4 or
        // later gives type 2.
        if(position == 0){
            return 0;
        } else if(position < 4){
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if(convertView == null) {
            holder = new ViewHolder();
            // Only the type 0 and type 2 layouts get tv_rank and only the type 1 layout gets
            // iv_rank, so each holder fills just the rank view its layout has.
            switch (type) {
                case 0:
                    //我的排名
                    convertView = inflater.inflate(R.layout.item_user_like_my_rank,parent, false);
                    holder.tv_rank = (TextView) convertView.findViewById(R.id.tv_rank);
                    break;
                case 1:
                    //前3名
                    convertView = inflater.inflate(R.layout.item_user_like_top_rank,parent, false);
                    holder.iv_rank = (ImageView) convertView.findViewById(R.id.iv_rank);
                    break;
                case 2:
                    //非前3名
                    convertView = inflater.inflate(R.layout.item_user_like_rank,parent, false);
                    holder.tv_rank = (TextView) convertView.findViewById(R.id.tv_rank);
                    break;
            }
            // These four views are looked up in every layout, because all three row types show
            // avatar, gender, name and like count.
            holder.iv_userPhoto = (ImageView) convertView.findViewById(R.id.iv_userPhoto);
            holder.iv_gender = (ImageView) convertView.findViewById(R.id.iv_gender);
            holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tv_userLiked = (TextView) convertView.findViewById(R.id.tv_userLiked);
            // Row 0 gets no listeners and no iv_chat lookup, so a type 0 holder keeps iv_chat as
            // null.
            if(type != 0) {
                //头像Onclick事件
                holder.iv_userPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //点击用户头像的Onclick事件
                        UserLikeRankBean rank = rank_list.get(Integer.parseInt(view.getTag().toString()));
                        Bundle b = new Bundle();
                        b.putString("userID", rank.getId());
                        IntentUtil.startActivityWithBundle(ctx, UserInfo.class, b);
                    }
                });
                holder.iv_chat = (ImageView) convertView.findViewById(R.id.iv_chat);
                //进入聊天onClick事件
                holder.iv_chat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Chat needs an IM id. Without one, only a dialog asking the user to bind
                        // an account is shown.
                        String imID = SharedPreferencesUtil.getImID();
                        if(imID==null){
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setMessage("请先绑定帐号再使用聊天功能");
                            builder.setNegativeButton("确定", null);
                            builder.show();
                        }else {
                            Intent intent = new Intent(ctx, ChatActivity.class);
                            UserLikeRankBean rank = rank_list.get(Integer.parseInt(view.getTag().toString()));
                            // The chat peer id is the rank entry's id prefixed with
                            // "superblackboard".
                            intent.putExtra("userId", "superblackboard" + rank.getId());
                            intent.putExtra("username", rank.getUsername());
                            ctx.startActivity(intent);
                        }
                    }
                });
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //显示数据
        if(position == 0){
            Glide.with(ctx)
                    .load(StringUtil.server() + "/image/user/"+myRanking.getPhoto())
                    .placeholder(R.drawable.icon)
                    .animate(R.anim.fadein_animation)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .transform(new CircleTransform(ctx))
                    .into(holder.iv_userPhoto);
            String tmp_gender = myRanking.getGender();
            // A null gender clears the icon with resource 0.
            if(tmp_gender == null){
                holder.iv_gender.setImageResource(0);
            }else if (tmp_gender.equals("M")) {
                holder.iv_gender.setImageResource(R.drawable.male);
            } else if (tmp_gender.equals("F")) {
                holder.iv_gender.setImageResource(R.drawable.female);
            }
            holder.tv_username.setText(myRanking.getUsername());
            holder.tv_userLiked.setText(myRanking.getUserLiked());
            holder.tv_rank.setVisibility(View.VISIBLE);
            holder.tv_rank.setText(""+myRank);
        } else {
            // Shifts past the own-rank row. For example, position 1 reads list index 0.
            int newPosition = position - 1;
            UserLikeRankBean rank = rank_list.get(newPosition);
            Glide.with(ctx)
                    .load(StringUtil.server() + "/image/user/" + rank.getPhoto())
                    .placeholder(R.drawable.icon)
                    .animate(R.anim.fadein_animation)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .transform(new CircleTransform(ctx))
                    .into(holder.iv_userPhoto);
            String tmp_gender = rank.getGender();
            if(tmp_gender == null){
                holder.iv_gender.setImageResource(0);
            }else if (tmp_gender.equals("M")) {
                holder.iv_gender.setImageResource(R.drawable.male);
            } else if (tmp_gender.equals("F")) {
                holder.iv_gender.setImageResource(R.drawable.female);
            }
            holder.tv_username.setText(rank.getUsername());
            holder.tv_userLiked.setText(rank.getUserLiked());
            // The chat icon is hidden on the row that belongs to the logged-in user.
            if (rank.getId().equals(SharedPreferencesUtil.getUserID())) {
                holder.iv_chat.setVisibility(View.GONE);
            } else {
                holder.iv_chat.setVisibility(View.VISIBLE);
            }

            // This matches the view type: position < 4 exactly when newPosition < 3. For example,
            // position 5 gives newPosition 4 and shows "5".
            if(newPosition < 3){
                holder.iv_rank.setImageResource(rank_img[newPosition]);
            } else {
                holder.tv_rank.setText(""+(newPosition+1));
            }
            //传递参数
            holder.iv_userPhoto.setTag(newPosition);
            holder.iv_chat.setTag(newPosition);
        }

        return convertView;
    }

    private static class ViewHolder{
        ImageView iv_userPhoto;
        ImageView iv_gender;
        TextView tv_username;
        TextView tv_userLiked;
        ImageView iv_rank;
        TextView tv_rank;
        ImageView iv_chat;
    }
}
