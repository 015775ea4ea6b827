/*
 * Shows the signed-in user's unread notifications in a list and opens a matching detail screen
 * when one is tapped. Each refresh is a chain of two requests: get_notification_count fetches the
 * unread count, updates the badge on MainActivity, and only then calls getNotification, which
 * parses the JSON list with Gson and installs a new adapter. A refresh runs on resume while the
 * fragment is not hidden, when it becomes visible again, and on return from any detail screen
 * opened with REQUEST_CODE_DETAIL. Every request is tagged with this fragment so onStop can cancel
 * pending ones, and registerID makes a new queue for each created view.
 */
package com.raldedex.nightcat.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.activities.BlackboardCommentActivity;
import com.raldedex.nightcat.activities.ForumDetails;
import com.raldedex.nightcat.activities.MainActivity;
import com.raldedex.nightcat.activities.UserInfo;
import com.raldedex.nightcat.adapter.NotificationAdapter;
import com.raldedex.nightcat.bean.NotificationBean;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.widget.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import com.raldedex.nightcat.util.StringUtil;

public class NotificationFragment extends Fragment {

    View view;

    ListView listview;

    RequestQueue mQueue;

    /**
     * Replaced wholesale by each parsed response, and the click handler indexes it by position, so
     * it must stay the same list object the current adapter was given.
     */
    ArrayList<NotificationBean> notification_list = new ArrayList<NotificationBean>();

    /**
     * Passed with every detail launch so that onActivityResult can recognise the return and
     * refresh the badge and list.
     */
    final int REQUEST_CODE_DETAIL = 5555;

    private TextView tv_message_hint;

    /**
     * Last value reported by onHiddenChanged. It starts false, so the first onResume fetches data.
     */
    private boolean hidden;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        view = inflater.inflate(R.layout.fragment_notification, container, false);
        // Must run after inflation, because registerID looks up its widgets inside view.
        registerID();
        return view;
    }

    public void registerID() {
        mQueue = Volley.newRequestQueue(getActivity());
        listview = (ListView) view.findViewById(R.id.notification_listview);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView,
                                    int position, long id) {
                // The position maps straight into notification_list, the list the adapter was
                // built from.
                NotificationBean notification = notification_list.get(position);
                Bundle b = new Bundle();
                // The type string picks the target: like, comment, bookmark and commentTag open
                // BlackboardCommentActivity with userPostID, follow opens UserInfo, and forum and
                // forumCommentTag open ForumDetails with forumTopicID. Any other type does
                // nothing.
                switch (notification.getType()) {
                    case "like":
                        b.putString("userPostID", notification.getPostID());
                        IntentUtil.startFragmentActivityWithBundleForResult(NotificationFragment.this, BlackboardCommentActivity.class, b, REQUEST_CODE_DETAIL);
                        break;
                    case "comment":
                        b.putString("userPostID", notification.getPostID());
                        IntentUtil.startFragmentActivityWithBundleForResult(NotificationFragment.this, BlackboardCommentActivity.class, b, REQUEST_CODE_DETAIL);
                        break;
                    case "follow":
                        // Follow notifications key the screen on getId rather than getPostID.
                        b.putString("userID", notification.getId());
                        IntentUtil.startFragmentActivityWithBundleForResult(NotificationFragment.this, UserInfo.class, b, REQUEST_CODE_DETAIL);
                        break;
                    case "bookmark":
                        b.putString("userPostID", notification.getPostID());
                        IntentUtil.startFragmentActivityWithBundleForResult(NotificationFragment.this, BlackboardCommentActivity.class, b, REQUEST_CODE_DETAIL);
                        break;
                    case "forum":
                        b.putString("forumTopicID", notification.getPostID());
                        IntentUtil.startFragmentActivityWithBundleForResult(NotificationFragment.this, ForumDetails.class, b, REQUEST_CODE_DETAIL);
                        break;
                    case "commentTag":
                        b.putString("userPostID", notification.getPostID());
                        IntentUtil.startFragmentActivityWithBundleForResult(NotificationFragment.this, BlackboardCommentActivity.class, b, REQUEST_CODE_DETAIL);
                        break;
                    case "forumCommentTag":
                        b.putString("forumTopicID", notification.getPostID());
                        IntentUtil.startFragmentActivityWithBundleForResult(NotificationFragment.this, ForumDetails.class, b, REQUEST_CODE_DETAIL);
                        break;
                }
            }
        });

        tv_message_hint = (TextView) view.findViewById(R.id.tv_message_hint);
    }

    /**
     * Errors are ignored, and the list is loaded only from the success callback, so a failed count
     * request leaves the shown list unchanged.
     */
    public void get_notification_count() {
        String link = StringUtil.server() + "/api/UserNotification/getUnReadNotificationCount?userID=" + SharedPreferencesUtil.getUserID();

        HttpRequest request = new HttpRequest(getActivity(), link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The body is compared as raw text, so only the exact string "0" hides the
                    // badge.
                    if (!response.equals("0")) {
                        MainActivity.tv_notification_count.setVisibility(View.VISIBLE);
                        // Any count of three or more characters is capped: "150" shows as "99+",
                        // while "42" is shown as received.
                        if (response.length() >= 3) {
                            MainActivity.tv_notification_count.setText("99+");
                        } else {
                            MainActivity.tv_notification_count.setText(response);
                        }
                    } else {
                        MainActivity.tv_notification_count.setVisibility(View.GONE);
                    }
                    // This call sits inside the try, so an exception while updating the badge
                    // skips the list fetch.
                    getNotification();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, true);
        // The tag lets onStop drop every pending request from this fragment with a single
        // cancelAll(this).
        request.setTag(this);
        mQueue.add(request);
    }

    public void getNotification() {
        String link = StringUtil.server() + "/api/UserNotification/getUnReadNotification?userID=" + SharedPreferencesUtil.getUserID();


        HttpRequest request = new HttpRequest(getActivity(), link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    // Empties the old list object, which the previous adapter still holds, before
                    // the reference is replaced by the parsed list.
                    clear_data();
                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass keeps the generic type
                    // List<NotificationBean>, so Gson builds bean objects and not generic maps.
                    Type collectionType = new TypeToken<List<NotificationBean>>() {
                    }.getType();
                    notification_list = gson.fromJson(response, collectionType);

                    NotificationAdapter adapter = new NotificationAdapter(getActivity(), notification_list);
                    listview.setAdapter(adapter);
                    // An empty response array shows the hint text in place of the empty list.
                    if (notification_list.size() == 0) {
                        tv_message_hint.setVisibility(View.VISIBLE);
                    } else {
                        tv_message_hint.setVisibility(View.GONE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, true);
        request.setTag(this);
        mQueue.add(request);
    }

    public void clear_data() {
        notification_list.clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_CODE_DETAIL triggers a refresh, whatever resultCode the detail screen
        // returned.
        switch (requestCode) {
            case REQUEST_CODE_DETAIL:
                get_notification_count();
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling here stops callbacks from touching the list and badge after the fragment
        // stops.
        mQueue.cancelAll(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mQueue.stop();      // the next view makes its own queue
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Kept so that onResume can skip fetching while the fragment is hidden.
        this.hidden = hidden;
        if (!hidden) {
            get_notification_count();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment skips this, and onHiddenChanged(false) fetches later when it is shown.
        if (!hidden) {
            get_notification_count();
        }
    }
}
