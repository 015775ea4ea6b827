/*
 * Shows a user's profile page: the signed-in user's own when there are no arguments, or another
 * user's when the arguments carry isContainer and a userID. onCreateView reads the arguments,
 * binds the views and listeners, then selects tab 0, which loads the first page of posts. onResume
 * fetches the profile header every time the page comes back. The header, post, follow and event
 * requests share one Volley queue, each tagged with this fragment, so onStop cancels whatever is
 * still in flight. The three tabs share one grid and a lazily added child fragment: posts and
 * bookmarks page through the grid, and nearby users live in the child fragment.
 */
package com.raldedex.nightcat.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.activities.BlackboardDetailActivity;
import com.raldedex.nightcat.activities.ChatActivity;
import com.raldedex.nightcat.activities.EventVoteListActivity;
import com.raldedex.nightcat.activities.PersonalPhoto;
import com.raldedex.nightcat.activities.ReadTagGroupActivity;
import com.raldedex.nightcat.activities.SettingActivity;
import com.raldedex.nightcat.activities.UserLikeRankActivity;
import com.raldedex.nightcat.activities.UserList;
import com.raldedex.nightcat.adapter.UserPostAdapter;
import com.raldedex.nightcat.bean.BlackboardBean;
import com.raldedex.nightcat.bean.EventBean;
import com.raldedex.nightcat.pullToRefresh.LoadMoreGridView;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.util.StringUtil;
import com.raldedex.nightcat.widget.CircleTransform;
import com.raldedex.nightcat.widget.ConnectionFailDialog;
import com.raldedex.nightcat.widget.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 个人主页：MainActivity 的 Personal 标签（自己，无参数），或 UserInfo 里的用户主页（isContainer + userID）
 */
public class PersonalFragment extends Fragment implements View.OnClickListener, LoadMoreGridView.LoadMoreGridViewListener {

    /**
     * Request code for opening a post's detail page; onActivityResult matches it to reload the
     * list after a post was deleted there.
     */
    private static final int REQUEST_CODE_DETAIL = 2654;

    View view;
    RequestQueue mQueue;

    /**
     * True when hosted as another user's page. It shows the back button and hides settings and the
     * personal entry row.
     */
    Boolean isContainer = false;
    /**
     * Filled in by getUserInfo. photo stays null until the first successful response, which is why
     * the photo click checks it.
     */
    String userID, photo, username, tag, imID;
    /**
     * Local copies of the follow state and fan count, so followUser can flip and adjust them
     * without fetching the profile again.
     */
    Boolean isFollowing = false;
    int fansCount = 0;

    TextView tv_back, tv_setting, tv_username, tv_school, tv_age, tv_tag, tv_chat;
    TextView tv_following_count, tv_fans_count, tv_visit_count, tv_liked_count;
    ImageView iv_userPhoto, iv_gender, iv_follow;
    LinearLayout ll_personal_entry;
    LoadMoreGridView gv_userPost;
    FrameLayout fl_nearby;

    // 帖子 / 收藏 / 附近的人
    TextView[] tv_list = new TextView[3];
    /**
     * Selected tab: 0 posts, 1 bookmarks, 2 nearby users. getUserPost also reads it to pick its
     * endpoint.
     */
    int current_index = 0;
    /**
     * Page number for the post grid, starting at 1. refreshPost resets it and onMore advances it.
     */
    int page = 1;
    /**
     * Backing list shared with the adapter. Responses append to it, or replace its contents on
     * page 1.
     */
    ArrayList<BlackboardBean> userPost_list = new ArrayList<BlackboardBean>();
    UserPostAdapter adapter;
    /**
     * Created on the first switch to the nearby tab and afterwards only shown or hidden, so its
     * state survives tab changes.
     */
    NearbyUserFragment nearbyUserFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_personal, container, false);
        // getPassData must run before registerID, because isContainer decides which header buttons
        // are visible. setTag needs the views that registerID binds.
        getPassData();
        registerID();
        setTag(current_index);
        return view;
    }

    public void getPassData() {
        Bundle b = getArguments();
        if (b != null) {
            // Missing keys read as false or null, so a bundle without userID falls back to the
            // signed-in user below.
            isContainer = b.getBoolean("isContainer");
            userID = b.getString("userID");
        }
        // 没有参数：自己的主页
        if (userID == null) {
            userID = SharedPreferencesUtil.getUserID();
        }
    }

    public void registerID() {
        mQueue = Volley.newRequestQueue(getActivity());

        tv_back = (TextView) view.findViewById(R.id.tv_back);
        tv_setting = (TextView) view.findViewById(R.id.tv_setting);
        ll_personal_entry = (LinearLayout) view.findViewById(R.id.ll_personal_entry);
        if (isContainer) {
            tv_back.setVisibility(View.VISIBLE);
            tv_setting.setVisibility(View.GONE);
            ll_personal_entry.setVisibility(View.GONE);
        } else {
            tv_back.setVisibility(View.GONE);
            tv_setting.setVisibility(View.VISIBLE);
            ll_personal_entry.setVisibility(View.VISIBLE);
        }

        iv_userPhoto = (ImageView) view.findViewById(R.id.iv_userPhoto);
        iv_gender = (ImageView) view.findViewById(R.id.iv_gender);
        iv_follow = (ImageView) view.findViewById(R.id.iv_follow);
        tv_chat = (TextView) view.findViewById(R.id.tv_chat);
        tv_username = (TextView) view.findViewById(R.id.tv_username);
        tv_school = (TextView) view.findViewById(R.id.tv_school);
        tv_age = (TextView) view.findViewById(R.id.tv_age);
        tv_tag = (TextView) view.findViewById(R.id.tv_tag);
        tv_following_count = (TextView) view.findViewById(R.id.tv_following_count);
        tv_fans_count = (TextView) view.findViewById(R.id.tv_fans_count);
        tv_visit_count = (TextView) view.findViewById(R.id.tv_visit_count);
        tv_liked_count = (TextView) view.findViewById(R.id.tv_liked_count);

        tv_list[0] = (TextView) view.findViewById(R.id.tv_post);
        tv_list[1] = (TextView) view.findViewById(R.id.tv_bookmark);
        tv_list[2] = (TextView) view.findViewById(R.id.tv_nearby);

        // Every clickable view goes to onClick. The last three are the tab labels, which onClick
        // tells apart only by their view tag.
        int[] clickable = {R.id.tv_back, R.id.tv_setting, R.id.iv_userPhoto, R.id.iv_follow, R.id.tv_chat, R.id.tv_tag,
                R.id.ll_following, R.id.ll_fans, R.id.ll_visitor, R.id.tv_like_rank, R.id.tv_event,
                R.id.tv_post, R.id.tv_bookmark, R.id.tv_nearby};
        for (int id : clickable) {
            view.findViewById(id).setOnClickListener(this);
        }

        fl_nearby = (FrameLayout) view.findViewById(R.id.fl_nearby);
        gv_userPost = (LoadMoreGridView) view.findViewById(R.id.gv_userPost);
        adapter = new UserPostAdapter(getActivity(), userPost_list);
        gv_userPost.setAdapter(adapter);
        gv_userPost.setOnMoreListener(this);
        gv_userPost.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                try {
                    BlackboardBean bb = userPost_list.get(position);
                    Bundle b = new Bundle();
                    b.putString("userPostID", bb.getId());
                    // Opened for a result, so a deletion on the detail page can trigger
                    // refreshPost through REQUEST_CODE_DETAIL.
                    IntentUtil.startFragmentActivityWithBundleForResult(PersonalFragment.this, BlackboardDetailActivity.class, b, REQUEST_CODE_DETAIL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //获取用户资料
    public void getUserInfo() {
        // The query carries both the viewed userID and the signed-in ID. The response fills the
        // header and the follow state.
        String link = StringUtil.server() + "/api/User/getUserInfo?userID=" + userID + "&myID=" + SharedPreferencesUtil.getUserID();
        HttpRequest request = new HttpRequest(getActivity(), link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject user = new JSONObject(response);
                    username = user.getString("username");
                    photo = user.getString("photo");
                    imID = StringUtil.get_json_str(user, "imID");
                    tag = StringUtil.get_json_str(user, "tag");
                    // An empty tag is turned into null, so the label and the checks below treat a
                    // missing tag and an empty one the same way.
                    if (tag != null && tag.length() == 0) {
                        tag = null;
                    }
                    isFollowing = user.optBoolean("isFollowing");
                    // Kept in the field so that follow toggles can adjust the count locally.
                    fansCount = user.getInt("fansCount");

                    Glide.with(PersonalFragment.this)
                            .load(StringUtil.server() + "/image/user/" + photo)
                            .placeholder(R.drawable.icon)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .transform(new CircleTransform(getActivity()))
                            .into(iv_userPhoto);
                    tv_username.setText(username);

                    String gender = StringUtil.get_json_str(user, "gender");
                    // No gender clears the icon. Only M and F set one, and any other value leaves
                    // the current icon in place.
                    if (gender == null) {
                        iv_gender.setImageResource(0);
                    } else if (gender.equals("M")) {
                        iv_gender.setImageResource(R.drawable.male);
                    } else if (gender.equals("F")) {
                        iv_gender.setImageResource(R.drawable.female);
                    }

                    String school = StringUtil.get_json_str(user, "school");
                    tv_school.setText(school == null ? "" : school);
                    String birthday = StringUtil.get_json_str(user, "birthday");
                    // Age is derived only when a birthday is present. A null age shows an empty
                    // label rather than the suffix alone.
                    String age = birthday == null ? null : StringUtil.get_age(birthday);
                    tv_age.setText(age == null ? "" : age + ResourceUtil.get_str(R.string.personal_age));
                    // Tags arrive comma-separated and are shown with two spaces instead, e.g.
                    // "music,art" becomes "music  art".
                    tv_tag.setText(tag == null ? "" : tag.replace(",", "  "));

                    tv_following_count.setText(user.getInt("followingCount") + "");
                    tv_fans_count.setText(fansCount + "");
                    tv_visit_count.setText(user.getInt("visitCount") + "");
                    tv_liked_count.setText(user.getInt("likedCount") + "");

                    // 他人主页才有关注与聊天；访客不能关注，没有imID的用户也不能被关注（同UserListAdapter）
                    if (!userID.equals(SharedPreferencesUtil.getUserID())) {
                        tv_chat.setVisibility(View.VISIBLE);
                        if (SharedPreferencesUtil.getLoginMethod() != null && imID != null) {
                            // setFollowImage also makes the follow button visible, so the button
                            // appears only when both conditions hold.
                            setFollowImage();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, false);
        // Tagging with the fragment lets onStop cancel this request together with the others.
        request.setTag(this);
        mQueue.add(request);
    }

    //获取帖子：0 用户的帖子，1 自己的收藏
    public void getUserPost() {
        String link;
        // Tab 1 loads bookmarks without myID; every other tab value loads the user's posts.
        if (current_index == 1) {
            link = StringUtil.server() + "/api/UserPostBookmark/getBookmarkList?userID=" + userID + "&page=" + page;
        } else {
            link = StringUtil.server() + "/api/UserPost/getUserPostByUserID?userID=" + userID + "&myID=" + SharedPreferencesUtil.getUserID() + "&page=" + page;
        }
        // Captures the tab at send time. If the user switched tabs in the meantime, the response
        // is dropped, so a slow reply cannot mix posts into the bookmark list or the other way
        // round.
        final int index = current_index;
        HttpRequest request = new HttpRequest(getActivity(), link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (response != null && index == current_index) {
                        Gson gson = new Gson();
                        Type collectionType = new TypeToken<List<BlackboardBean>>() {
                        }.getType();
                        // This local list shadows the field, which is why the field is reached
                        // through PersonalFragment.this.
                        ArrayList<BlackboardBean> userPost_list = gson.fromJson(response, collectionType);
                        // Page 1 replaces the contents; later pages append.
                        if (page == 1) {
                            PersonalFragment.this.userPost_list.clear();
                        }
                        PersonalFragment.this.userPost_list.addAll(userPost_list);
                        adapter.notifyDataSetChanged();
                        gv_userPost.doneMore();
                        // An empty page marks the grid as having no more items. refreshPost clears
                        // the mark.
                        if (userPost_list.size() == 0)
                            gv_userPost.setIsNoItem(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Ends the load-more state on failure too, not only on success.
                gv_userPost.doneMore();
            }
        }, false);
        request.setTag(this);
        mQueue.add(request);
    }

    public void refreshPost() {
        // Going back to page 1 makes the next response replace the list instead of appending to
        // it.
        page = 1;
        gv_userPost.setIsNoItem(false);
        getUserPost();
    }

    @Override
    public boolean onMore(LoadMoreGridView dynamicGridView) {
        // Advances the page before the request so getUserPost asks for the next one. Returning
        // false leaves the grid loading until the response or error handler calls doneMore.
        page++;
        getUserPost();
        return false;
    }

    //切换 帖子 / 收藏 / 附近的人
    public void setTag(int tag) {
        // Set before refreshPost so that getUserPost picks the endpoint for the new tab.
        current_index = tag;
        for (int i = 0; i < tv_list.length; i++) {
            if (i == tag) {
                tv_list[i].setTextColor(ResourceUtil.get_color(R.color.yellow));
                tv_list[i].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.yellow_line);
            } else {
                tv_list[i].setTextColor(ResourceUtil.get_color(R.color.grey_text));
                tv_list[i].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
        android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (tag == 2) {
            gv_userPost.setVisibility(View.GONE);
            fl_nearby.setVisibility(View.VISIBLE);
            // The child fragment is added once and afterwards only shown or hidden.
            if (nearbyUserFragment == null) {
                nearbyUserFragment = new NearbyUserFragment();
                transaction.add(R.id.fl_nearby, nearbyUserFragment);
            } else {
                transaction.show(nearbyUserFragment);
            }
        } else {
            fl_nearby.setVisibility(View.GONE);
            gv_userPost.setVisibility(View.VISIBLE);
            if (nearbyUserFragment != null) {
                transaction.hide(nearbyUserFragment);
            }
            // Every switch to posts or bookmarks reloads from page 1.
            refreshPost();
        }
        transaction.commit();
    }

    public void followUser() {
        // The same POST serves both follow and unfollow. A true reply flips isFollowing rather
        // than setting it from the server.
        String link = StringUtil.server() + "/api/UserFollow/followUser" +
                "?userID=" + SharedPreferencesUtil.getUserID() +
                "&followUserID=" + userID;
        HttpRequest request = new HttpRequest(getActivity(), Request.Method.POST, link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Boolean.valueOf is true only for the text "true", ignoring case. Anything else
                // counts as failure and leaves the state unchanged.
                Boolean isSuccess = Boolean.valueOf(response);
                if (isSuccess) {
                    isFollowing = !isFollowing;
                    if (isFollowing) {
                        // The count changes locally, e.g. 10 fans becomes 11 on follow and returns
                        // to 10 on unfollow, without fetching the profile again.
                        fansCount++;
                        MobclickAgent.onEvent(getActivity(), "user_follow");
                    } else {
                        fansCount--;
                        MobclickAgent.onEvent(getActivity(), "user_unfollow");
                    }
                    tv_fans_count.setText(fansCount + "");
                    setFollowImage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                new ConnectionFailDialog(getActivity()).show();
            }
        }, true);
        request.setTag(this);
        mQueue.add(request);
    }

    public void setFollowImage() {
        // Picks the icon for the current state, then makes the button visible.
        if (isFollowing) {
            iv_follow.setImageResource(R.drawable.following);
        } else {
            iv_follow.setImageResource(R.drawable.follow);
        }
        iv_follow.setVisibility(View.VISIBLE);
    }

    public void chat() {
        // Chat needs the signed-in user's own imID. Without it, a dialog asks the user to link an
        // account first.
        if (SharedPreferencesUtil.getImID() == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("请先绑定帐号再使用聊天功能");
            builder.setNegativeButton("确定", null);
            builder.show();
        } else {
            Intent intent = new Intent(getActivity(), ChatActivity.class);
            // The chat peer is this page's userID with a fixed prefix.
            intent.putExtra("userId", "superblackboard" + userID);
            intent.putExtra("username", username);
            startActivity(intent);
        }
    }

    //先获取当前活动，再进入投票列表
    public void getEvent() {
        String link = StringUtil.server() + "/api/Event/getEvent";
        HttpRequest request = new HttpRequest(getActivity(), link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Opens the vote list only when parsing yields an event to pass; a null result
                    // opens nothing.
                    EventBean event = new Gson().fromJson(response, EventBean.class);
                    if (event != null) {
                        Bundle b = new Bundle();
                        b.putSerializable("event", event);
                        IntentUtil.startActivityWithBundle(getActivity(), EventVoteListActivity.class, b);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                new ConnectionFailDialog(getActivity()).show();
            }
        }, true);
        request.setTag(this);
        mQueue.add(request);
    }

    public void showUserList(String type) {
        Bundle b = new Bundle();
        // The list is always for this page's user. type chooses which list by its display title.
        b.putString("userID", userID);
        b.putString("type", type);
        IntentUtil.startActivityWithBundle(getActivity(), UserList.class, b);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_back) {
            getActivity().finish();
        } else if (id == R.id.tv_setting) {
            IntentUtil.startActivity(getActivity(), SettingActivity.class);
        } else if (id == R.id.iv_userPhoto) {
            if (photo != null) {
                Bundle b = new Bundle();
                b.putString("userPhoto", photo);
                IntentUtil.startActivityWithBundle(getActivity(), PersonalPhoto.class, b);
            }
        } else if (id == R.id.tv_tag) {
            Bundle b = new Bundle();
            b.putString("tag", tag);
            IntentUtil.startActivityWithBundle(getActivity(), ReadTagGroupActivity.class, b);
        } else if (id == R.id.ll_following) {
            showUserList("好友");
        } else if (id == R.id.ll_fans) {
            showUserList(ResourceUtil.get_str(R.string.action_bar_title_fans));
        } else if (id == R.id.ll_visitor) {
            showUserList(ResourceUtil.get_str(R.string.action_bar_title_user_visit));
        } else if (id == R.id.iv_follow) {
            followUser();
        } else if (id == R.id.tv_chat) {
            chat();
        } else if (id == R.id.tv_like_rank) {
            IntentUtil.startActivity(getActivity(), UserLikeRankActivity.class);
        } else if (id == R.id.tv_event) {
            getEvent();
        } else if (v.getTag() != null) {
            int index = Integer.parseInt(v.getTag().toString());
            if (index != current_index) {
                setTag(index);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 帖子在详情页被删除
        if (requestCode == REQUEST_CODE_DETAIL && resultCode == 1) {
            // Result code 1 from the detail page reloads the list from page 1.
            refreshPost();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 回来时刷新资料（编辑资料、关注变化之后）
        getUserInfo();
        MobclickAgent.onPageStart("个人主页");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("个人主页");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every request tagged with this fragment, so no callback updates the views after
        // the page stops. onResume sends a new header request.
        mQueue.cancelAll(this);
    }
}
