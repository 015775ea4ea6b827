/*
 * Binds a list of posts, each paired with a distance, into rows that show an author header, a
 * square swipeable picture pager, a thumbnail grid, arrow hints, like and comment counts and a
 * "more" menu. getView builds a ViewHolder and its listeners once per row view. At the end of
 * every bind it stores the row position, or the row's pager, in view tags, and each listener reads
 * those tags so it acts on whatever post the row shows now. Pager touches and thumbnail clicks
 * record the active row in currentRow and currentView, which the shared PagerChangeListener reads
 * to toggle the arrows. Like and delete requests go through one Volley queue, and a delete removes
 * the list entry only after the server replies true.
 */
package com.raldedex.nightcat.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.activities.ChatActivity;
import com.raldedex.nightcat.activities.CreateBlackboardActivity;
import com.raldedex.nightcat.activities.SharePageActivity;
import com.raldedex.nightcat.activities.UserInfo;
import com.raldedex.nightcat.bean.BlackboardBean;
import com.raldedex.nightcat.bean.BlackboardWithMetreBean;
import com.raldedex.nightcat.util.ImageUtils;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.util.StringUtil;
import com.raldedex.nightcat.util.ViewUtil;
import com.raldedex.nightcat.widget.CircleTransform;
import com.raldedex.nightcat.widget.ConnectionFailDialog;
import com.raldedex.nightcat.widget.HttpRequest;
import com.raldedex.nightcat.widget.Like;
import com.raldedex.nightcat.widget.TagSpan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class BlackboardWithMetreAdapter extends ArrayAdapter<BlackboardWithMetreBean> {
    private Fragment ctx;
    private LayoutInflater inflater;
    private RequestQueue mQueue;
    private ArrayList<BlackboardWithMetreBean> blackboard_list;
    /**
     * The active row index and its pager, written on pager touch-down and on thumbnail click and
     * read by onPageSelected; being adapter-wide, they track only one row at a time.
     */
    private int currentRow;
    private View currentView;
    /**
     * Set to the holder of the row most recently bound; listeners don't use it and fetch their own
     * holder or position through view tags instead.
     */
    private ViewHolder holder;
    /**
     * Host layout that receives the floating Like views added after each like, positioned from
     * screen coordinates.
     */
    private RelativeLayout rl_root_view;
    /**
     * Menu for posts whose user ID matches the stored user ID; the item order must match the
     * switch in the more-button listener: 0 edit, 1 delete, 2 share, 3 save picture, 4 report.
     */
    private String[] more_my_items = {"编辑", "删除", "分享", "保存图片", "举报"};
    /**
     * Menu for other users' posts, with the same actions minus edit and delete, so its switch
     * indices are 0 share, 1 save picture, 2 report.
     */
    private String[] more_items = {"分享", "保存图片", "举报"};

    /**
     * blackboard_list keeps the caller's list reference, which getCount and getView read and
     * deleteUserPost removes from.
     */
    public BlackboardWithMetreAdapter(Fragment ctx, ArrayList<BlackboardWithMetreBean> bblist, RelativeLayout rl_root_view) {
        super(ctx.getActivity(), R.layout.item_blackboard_with_metre, bblist);
        this.ctx = ctx;
        this.blackboard_list = bblist;
        inflater = LayoutInflater.from(ctx.getActivity());
        // One request queue per adapter; like and deleteUserPost both add to it.
        mQueue = Volley.newRequestQueue(ctx.getActivity());

        this.rl_root_view = rl_root_view;
    }

    @Override
    public int getCount() {
        // The count comes straight from blackboard_list, so removals show after
        // notifyDataSetChanged.
        return blackboard_list.size();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_blackboard_with_metre, null, true);
        }

        // Recycled row views already carry their holder in the tag; a null tag means the view was
        // just inflated and needs its holder and listeners built.
        holder = (ViewHolder) convertView.getTag();

        // Listeners are attached only here, once per row view, so they must not capture position;
        // each reads the row from a tag that is reset on every bind.
        if(holder == null) {
            holder = new ViewHolder();
            holder.iv_userPhoto = (ImageView) convertView.findViewById(R.id.iv_userPhoto);
            holder.iv_gender = (ImageView) convertView.findViewById(R.id.iv_gender);
            holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
            holder.tv_description = (TextView) convertView.findViewById(R.id.tv_description);
            holder.tv_distance = (TextView) convertView.findViewById(R.id.tv_distance);
            holder.iv_chat = (ImageView) convertView.findViewById(R.id.iv_chat);
            holder.iv_chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Chat needs an IM ID in shared preferences; without one the user gets a
                    // dialog asking to bind an account and no activity starts.
                    if(SharedPreferencesUtil.getImID() == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx.getActivity());
                        builder.setMessage("请先绑定帐号再使用聊天功能");
                        builder.setNegativeButton("确定", null);
                        builder.show();
                    } else {
                        Intent i = new Intent(ctx.getActivity(), ChatActivity.class);
                        // The tag is the row position set at the end of getView; the chat target
                        // ID is the post's user ID prefixed with "superblackboard".
                        BlackboardBean bb = blackboard_list.get(Integer.parseInt(view.getTag().toString())).getUserPost();
                        i.putExtra("userId", "superblackboard" + bb.getUserID());
                        i.putExtra("username", bb.getUsername());
                        ctx.getActivity().startActivity(i);
                    }
                }
            });
            holder.tv_createOn = (TextView) convertView.findViewById(R.id.tv_createOn);
            holder.vp_picture = (ViewPager) convertView.findViewById(R.id.vp_picture);
            // Every row's pager gets its own listener instance, but all of them read the
            // adapter-wide currentRow and currentView.
            holder.vp_picture.addOnPageChangeListener(new PagerChangeListener());
            ViewGroup.LayoutParams params = holder.vp_picture.getLayoutParams();
            // Height is set to the screen width so the pager is square, e.g. a 1080 px wide screen
            // gives a 1080 px tall pager.
            params.height = ViewUtil.screenSize(ctx.getActivity()).widthPixels;
            holder.vp_picture.setLayoutParams(params);
            holder.vp_picture.setOnTouchListener(new View.OnTouchListener() {
                // sens is the tap threshold in pixels of horizontal travel between down and up.
                float oldX = 0f, newX = 0f, sens = 10f;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Records the row and pager at touch-down so onPageSelected, fired if
                            // this gesture changes the page, updates this row's arrows.
                            currentRow = Integer.parseInt(v.getTag().toString());
                            currentView = v;
                            oldX = event.getX();
                            break;
                        case MotionEvent.ACTION_UP:
                            newX = event.getX();
                            // A tap counts as a like, e.g. down at x=100 and up at x=105 moves 5
                            // px, under 10, so it likes; up at x=300 is a swipe and does nothing
                            // here.
                            if(Math.abs(oldX - newX) < sens) {
                                BlackboardBean bb = blackboard_list.get(Integer.parseInt(v.getTag().toString())).getUserPost();
                                // Only posts by other users send a like request and bump the
                                // count; tapping one's own post still plays the animation below.
                                if(!bb.getUserID().equals(SharedPreferencesUtil.getUserID())) {
                                    like(bb.getId());
                                    // The pager sits in a FrameLayout inside the row's
                                    // LinearLayout, so the grandparent holds the like counter.
                                    TextView tv_like_num = (TextView) ((LinearLayout)v.getParent().getParent()).findViewById(R.id.tv_like_num);
                                    // The new count is read back from the on-screen text, e.g.
                                    // "12" becomes 13, and is written to both the view and the
                                    // bean so a later rebind shows 13.
                                    int likeNum = Integer.parseInt(tv_like_num.getText().toString()) + 1;
                                    tv_like_num.setText("" + likeNum);
                                    bb.setLikeNum(""+likeNum);
                                }

                                // Adding the pager's screen position to the touch point inside it
                                // places the Like view where the finger lifted.
                                int[] location = new int[2];
                                v.getLocationOnScreen(location);
                                Like iv = new Like(ctx.getActivity(), location[0] + event.getX(), location[1] + event.getY());
                                rl_root_view.addView(iv);
                                iv.animation();
                            }
                            // Both coordinates are cleared so the next gesture starts fresh.
                            oldX = 0f; newX = 0f;
                            break;
                    }
                    // Every event reports itself as handled.
                    return true;
                }
            });
            holder.gv_preview_picture = (GridView) convertView.findViewById(R.id.gv_preview_picture);
            holder.gv_preview_picture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // The grid's tag is its row's pager, set at the end of getView, and the
                    // clicked thumbnail index is the page to show.
                    ViewPager vp = (ViewPager)((GridView)view.getParent()).getTag();
                    currentRow = Integer.parseInt(vp.getTag().toString());     // the arrows to update are this row's
                    currentView = vp;
                    // currentRow and currentView must be set before this call because the page
                    // change fires onPageSelected, which reads them.
                    vp.setCurrentItem(position);
                }
            });
            holder.iv_left = (ImageView) convertView.findViewById(R.id.iv_left);
            holder.iv_right = (ImageView) convertView.findViewById(R.id.iv_right);
            holder.iv_like = (ImageView) convertView.findViewById(R.id.iv_like);
            holder.iv_like.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same like flow as a pager tap, with the row position read from this button's
                    // tag.
                    BlackboardBean bb = blackboard_list.get(Integer.parseInt(view.getTag().toString())).getUserPost();
                    if(!bb.getUserID().equals(SharedPreferencesUtil.getUserID())) {
                        like(bb.getId());
                        // Here the counter is a sibling of the like button in the same
                        // LinearLayout.
                        TextView tv_like_num = (TextView) ((LinearLayout) view.getParent()).findViewById(R.id.tv_like_num);
                        int likeNum = Integer.parseInt(tv_like_num.getText().toString()) + 1;
                        tv_like_num.setText("" + likeNum);
                        bb.setLikeNum("" + likeNum);
                    }

                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    // The Like view starts at the button's horizontal centre and one button height
                    // above it, e.g. a 60x60 button at (200, 900) gives (230, 840); the half width
                    // uses integer division.
                    Like iv = new Like(ctx.getActivity(), (float) location[0] + view.getWidth()/2, (float) location[1] - view.getHeight());
                    rl_root_view.addView(iv);
                    iv.animation();
                }
            });
            holder.iv_more = (ImageView) convertView.findViewById(R.id.iv_more);
            holder.iv_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // One bundle is shared by whichever menu action is picked.
                    final Bundle b = new Bundle();

                    // save partial ViewPager as image for sharing
                    final ViewPager vp = (ViewPager) view.getTag();
                    // Fetches the page view whose tag equals the current page index.
                    View picture_view = vp.findViewWithTag(vp.getCurrentItem());
                    picture_view.setDrawingCacheEnabled(true);
                    // Measuring with UNSPECIFIED specs comes before reading the drawing cache,
                    // which supplies the bitmap of that page.
                    picture_view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    Bitmap bitmap = picture_view.getDrawingCache();
                    // The snapshot is always scaled to 640x640, whatever the page's aspect ratio.
                    bitmap = Bitmap.createScaledBitmap(bitmap, 640, 640, true);
                    String filename = "IMG_" + System.currentTimeMillis() + ".jpg";
                    // The JPEG is written every time the menu opens, before any choice, so the
                    // share and save actions both refer to this file f; the name comes from the
                    // current millisecond time.
                    final File f = new File(Environment.getExternalStorageDirectory() + "/NightCat", filename);
                    try {
                        f.createNewFile();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // Compressed to JPEG at quality 100 in memory first, then written in one
                        // go.
                        bitmap.compress(Bitmap.CompressFormat.JPEG,100,bos);
                        byte[] bitmapdata = bos.toByteArray();
                        FileOutputStream fos = new FileOutputStream(f);
                        try {
                            fos.write(bitmapdata);
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Drawing cache is turned off again once the snapshot is taken.
                    picture_view.setDrawingCacheEnabled(false);

                    AlertDialog.Builder dialog = new AlertDialog.Builder(ctx.getActivity());
                    // The row's post is found through the pager's position tag.
                    final BlackboardBean bb = blackboard_list.get(Integer.parseInt(vp.getTag().toString())).getUserPost();

                    if(bb.getUserID().equals(SharedPreferencesUtil.getUserID())) {
                        dialog.setItems(more_my_items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int position) {
                                switch (position) {
                                    case 0:
                                        // Edit sends the post bean with type "edit" and starts the
                                        // editor from the fragment with request code 1234, so the
                                        // result returns to the fragment.
                                        b.putString("type", "edit");
                                        b.putSerializable("blackboardBean", bb);
                                        IntentUtil.startFragmentActivityWithBundleForResult(ctx, CreateBlackboardActivity.class, b, 1234);
                                        break;
                                    case 1:
                                        // Delete uses the row position held in the pager's tag
                                        // when the item is picked.
                                        confirm_delete_post(bb.getId(), Integer.parseInt(vp.getTag().toString()));
                                        break;
                                    case 2:
                                        // Share passes the snapshot's absolute path to the share
                                        // page.
                                        b.putString("picture_local_path", f.getAbsolutePath());
                                        IntentUtil.startActivityWithBundle(ctx.getActivity(), SharePageActivity.class, b);
                                        break;
                                    case 3:
                                        // Save copies the snapshot into a "download" folder beside
                                        // it, e.g. .../NightCat/IMG_1.jpg gives
                                        // .../NightCat/download; the success toast follows the
                                        // copy call directly.
                                        String picture_local_path = f.getAbsolutePath();
                                        int end =  picture_local_path.lastIndexOf("/");
                                        String new_path = picture_local_path.substring(0, end) + "/download";
                                        ImageUtils.copyFile(picture_local_path, new_path);
                                        Toast.makeText(ctx.getActivity(), ResourceUtil.get_str(R.string.toast_success_download), Toast.LENGTH_SHORT).show();
                                        break;
                                    case 4:
                                        Toast.makeText(ctx.getActivity(), ResourceUtil.get_str(R.string.toast_success_report), Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        });
                    } else {
                        // Users other than the author get the shorter menu; its cases repeat the
                        // owner's share, save and report actions at shifted indices.
                        dialog.setItems(more_items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int position) {
                                switch (position) {
                                    case 0:
                                        b.putString("picture_local_path", f.getAbsolutePath());
                                        IntentUtil.startActivityWithBundle(ctx.getActivity(), SharePageActivity.class, b);
                                        break;
                                    case 1:
                                        String picture_local_path = f.getAbsolutePath();
                                        int end =  picture_local_path.lastIndexOf("/");
                                        String new_path = picture_local_path.substring(0, end) + "/download";
                                        ImageUtils.copyFile(picture_local_path, new_path);
                                        Toast.makeText(ctx.getActivity(), ResourceUtil.get_str(R.string.toast_success_download), Toast.LENGTH_SHORT).show();
                                        break;
                                    case 2:
                                        Toast.makeText(ctx.getActivity(), ResourceUtil.get_str(R.string.toast_success_report), Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        });
                    }
                    // The dialog shows whichever item set was chosen above.
                    dialog.show();
                }
            });
            holder.linear_userInfo = (LinearLayout) convertView.findViewById(R.id.linear_userInfo);
            holder.linear_userInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The profile opens only for posts not marked "anonymous"; the tag is the row
                    // position.
                    BlackboardBean bb = blackboard_list.get(Integer.parseInt(view.getTag().toString())).getUserPost();
                    if(!bb.getPrivacy().equals("anonymous")) {
                        Bundle b = new Bundle();
                        b.putString("userID", bb.getUserID());
                        IntentUtil.startActivityWithBundle(ctx.getActivity(), UserInfo.class, b);
                    }
                }
            });
            holder.tv_like_num = (TextView) convertView.findViewById(R.id.tv_like_num);
            holder.tv_comment_num = (TextView) convertView.findViewById(R.id.tv_comment_num);
            holder.tv_school = (TextView) convertView.findViewById(R.id.tv_school);
            holder.ll_like = (LinearLayout) convertView.findViewById(R.id.ll_like);
            // Storing the holder lets later binds of this row view skip the lookups and listener
            // setup.
            convertView.setTag(holder);
        }

        // Clears the avatar first so a recycled row doesn't briefly show the previous post's photo
        // while a new one loads.
        holder.iv_userPhoto.setImageDrawable(null);

        final BlackboardBean bb = blackboard_list.get(position).getUserPost();

        // Picture names come comma-separated, e.g. "a.jpg,b.jpg" gives two pages; splitting any
        // string gives at least one element.
        String[] pictures = bb.getPicture().split(",");
        BlackboardPictureAdapter adapter = new BlackboardPictureAdapter(ctx.getActivity(), pictures, bb.getTag());
        ((FrameLayout) holder.vp_picture.getParent()).setTag(holder);
        holder.vp_picture.setAdapter(adapter);

        // A fresh pager adapter starts on page 0, so the left arrow is always hidden; the right
        // arrow and thumbnails appear only with more than one picture.
        if(pictures.length > 1) {
            holder.iv_right.setVisibility(View.VISIBLE);
            BlackboardPreviewAdapter preview_adapter = new BlackboardPreviewAdapter(ctx.getActivity(), pictures);
            holder.gv_preview_picture.setAdapter(preview_adapter);
            holder.gv_preview_picture.setVisibility(View.VISIBLE);
        } else {
            holder.iv_right.setVisibility(View.GONE);
            holder.gv_preview_picture.setVisibility(View.GONE);
        }
        holder.iv_left.setVisibility(View.GONE);

        // Anonymous posts show a fixed icon and label, and hide chat and gender.
        if(bb.getPrivacy().equals("anonymous")) {
            holder.iv_userPhoto.setImageResource(R.drawable.anonymous_icon);
            holder.tv_username.setText(ResourceUtil.get_str(R.string.button_anonymous));
            holder.iv_chat.setVisibility(View.GONE);
            holder.iv_gender.setImageResource(0);
        } else {
            // Loads the circle-cropped avatar from the server's user image path, keeping the
            // transformed result in Glide's disk cache.
            Glide.with(ctx)
                    .load(StringUtil.server() + "/image/user/" + bb.getPhoto())
                    .placeholder(R.drawable.icon)
                    .animate(R.anim.fadein_animation)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .transform(new CircleTransform(ctx.getActivity()))
                    .into(holder.iv_userPhoto);
            holder.tv_username.setText(bb.getUsername());
            // Chat is hidden on posts whose user ID matches the stored user ID.
            if(bb.getUserID().equals(SharedPreferencesUtil.getUserID())) {
                holder.iv_chat.setVisibility(View.GONE);
            } else {
                holder.iv_chat.setVisibility(View.VISIBLE);
            }
            String gender = bb.getGender();
            // A null gender clears the icon; "M" and "F" select the male and female drawables.
            if (gender == null)
                holder.iv_gender.setImageResource(0);
            else if (gender.equals("M"))
                holder.iv_gender.setImageResource(R.drawable.male);
            else if (gender.equals("F"))
                holder.iv_gender.setImageResource(R.drawable.female);
        }
        holder.tv_createOn.setText(StringUtil.calculate_end_time());

        String location = bb.getLocation();
        // A null location hides the school line entirely.
        if(location != null) {
            holder.tv_school.setVisibility(View.VISIBLE);
            holder.tv_school.setText(location);
        } else {
            holder.tv_school.setVisibility(View.GONE);
        }

        String description = bb.getDescription();
        // The description comes first, followed by one span per tagged user.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(description);

        // tagUser holds "name:id" pairs joined by commas, e.g. "amy:42" appends " @amy" with the
        // TagSpan over "@amy" (start 1 skips the space) and given the id "42".
        String tagUser = bb.getTagUser();
        if(tagUser != null) {
            String[] split_tagUser = tagUser.split(",");
            for (int i = 0; i < split_tagUser.length; i++) {
                String[] split_tag = split_tagUser[i].split(":");
                String username = " @" + split_tag[0];
                int start = 1;
                int end = username.length();

                TagSpan ts = new TagSpan(ctx.getActivity(), split_tag[1], R.color.orange);
                SpannableString ss = new SpannableString(username);
                ss.setSpan(ts, start, end, 0);
                sb.append(ss);
            }
        }

        holder.tv_description.setText(sb);

        // The description view is hidden when the text, tags included, is blank after trimming.
        if(holder.tv_description.getText().toString().trim().equals("")) {
            holder.tv_description.setVisibility(View.GONE);
        } else {
            holder.tv_description.setVisibility(View.VISIBLE);
        }

        // Counts are shown as the bean's strings, which already include any local like bumps.
        holder.tv_like_num.setText(bb.getLikeNum());
        holder.tv_comment_num.setText(bb.getCommentNum());

        // The distance comes from the outer bean and is shown with up to two decimals, e.g.
        // "3.14159" gives 3.14, "2.5" gives 2.5 and "4" gives 4.
        String distance = blackboard_list.get(position).getDistance();
        DecimalFormat decimalFormat =new DecimalFormat("#.##");
        holder.tv_distance.setText("距离" + decimalFormat.format(Double.parseDouble(distance)) + "km");

        // Tags are set last on every bind so listeners built for an earlier row read this row's
        // position; the more button and the grid get the pager itself instead.
        holder.vp_picture.setTag(position);
        holder.linear_userInfo.setTag(position);
        holder.iv_like.setTag(position);
        holder.iv_more.setTag(holder.vp_picture);
        holder.iv_chat.setTag(position);
        holder.gv_preview_picture.setTag(holder.vp_picture);

        return convertView;
    }

    /**
     * Caches a row's child views so findViewById runs once per row view.
     */
    private static class ViewHolder {
        ImageView iv_userPhoto;
        ImageView iv_gender;
        TextView tv_username;
        TextView tv_description;
        TextView tv_distance;
        ImageView iv_chat;
        TextView tv_createOn;
        ViewPager vp_picture;
        ImageView iv_like;
        ImageView iv_more;
        LinearLayout ll_like;
        LinearLayout linear_userInfo;
        TextView tv_like_num;
        TextView tv_comment_num;
        TextView tv_school;
        GridView gv_preview_picture;
        ImageView iv_left;
        ImageView iv_right;
    }

    /**
     * Shows or hides the left and right arrows after a page change, for the row named by
     * currentRow and currentView.
     */
    private class PagerChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int i) {
            try {
                // Reaches the row's holder through the FrameLayout tag set in getView and counts
                // pictures the same way getView splits them.
                ViewHolder holder = (ViewHolder) ((FrameLayout) currentView.getParent()).getTag();
                int count = blackboard_list.get(currentRow).getUserPost().getPicture().split(",").length;
                // With 3 pictures, page 0 shows only the right arrow, page 2 only the left, and
                // page 1 both.
                if(i == 0) {
                    holder.iv_left.setVisibility(View.GONE);
                    holder.iv_right.setVisibility(View.VISIBLE);
                } else if(i == count - 1) {
                    holder.iv_left.setVisibility(View.VISIBLE);
                    holder.iv_right.setVisibility(View.GONE);
                } else {
                    holder.iv_left.setVisibility(View.VISIBLE);
                    holder.iv_right.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Asks for confirmation before deleting; only the confirm button proceeds to deleteUserPost.
     */
    public void confirm_delete_post(final String userPostID, final int position) {
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(ctx.getActivity());
        confirmDialog.setTitle(ResourceUtil.get_str(R.string.alert_dialog_title_confirm_delete));
        confirmDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_confirm_delete_post));
        confirmDialog.setPositiveButton(ResourceUtil.get_str(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteUserPost(userPostID, position);
            }
        });
        confirmDialog.setNegativeButton(ResourceUtil.get_str(R.string.cancel), null);
        // Back presses and outside taps don't dismiss the dialog, so it must be answered with a
        // button.
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    /**
     * Deletes the post on the server and removes it from the list on success.
     */
    public void deleteUserPost(final String userPostID, final int position) {

        // The post ID travels in the query string of a POST request.
        String link = StringUtil.server() + "/api/UserPost/deleteUserPost?userPostID=" + userPostID;

        HttpRequest request = new HttpRequest(ctx.getActivity(), Request.Method.POST, link,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Boolean.valueOf is true only for "true" in any case; anything else, e.g.
                        // "false" or an empty body, shows the failure toast and leaves the list
                        // unchanged.
                        if (!Boolean.valueOf(response)) {
                            Toast.makeText(ctx.getActivity(), ResourceUtil.get_str(R.string.toast_fail_delete), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Removes by the position captured when the menu item was picked;
                        // notifyDataSetChanged then rebinds rows, which resets their position
                        // tags.
                        blackboard_list.remove(position);
                        Toast.makeText(ctx.getActivity(), ResourceUtil.get_str(R.string.toast_success_delete), Toast.LENGTH_LONG).show();
                        notifyDataSetChanged();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error a connection-failure dialog is shown with a confirm
                        // button that does nothing besides closing it.
                        new ConnectionFailDialog(ctx.getActivity())
                                .setNegativeButton(ResourceUtil.get_str(R.string.confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                                .show();
                    }
                }, true);

        // Requests are tagged with the adapter, as in like, so a Volley cancelAll with this tag
        // covers both kinds.
        request.setTag(this);
        mQueue.add(request);
    }

    /*
     * Sends a like for the post by the current user.
     */
    public void like(String userPostID) {

        // Sends the post ID and the stored user ID as query parameters of a POST request.
        String link = StringUtil.server() + "/api/UserPostLike/likePost?userPostID=" + userPostID + "&userID=" + SharedPreferencesUtil.getUserID();
        Log.d("", link);
        // Responses and errors are ignored, since the caller has already raised the like count on
        // screen.
        HttpRequest request = new HttpRequest(ctx.getActivity(), Request.Method.POST, link,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // do nothing
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // connection fail
                    }
                }, true);

        request.setTag(this);
        mQueue.add(request);
    }

}
