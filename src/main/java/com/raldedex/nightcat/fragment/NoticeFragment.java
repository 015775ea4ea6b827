package com.raldedex.nightcat.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.activities.MainActivity;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.widget.HttpRequest;
import com.raldedex.nightcat.widget.OnSwipeTouchListener;
import com.umeng.analytics.MobclickAgent;
import com.raldedex.nightcat.util.StringUtil;

public class NoticeFragment extends Fragment implements View.OnClickListener {
    View view;
    static RequestQueue mQueue;

    TextView tv_chat, tv_notification;
    ImageView iv_clear;
    FrameLayout fl_notice;

    android.support.v4.app.FragmentTransaction transaction;

    OnSwipeTouchListener myTouchListener;

    Fragment[] fragments = new Fragment[]{new AllChatFragment(), new NotificationFragment()};
    TextView[] tv_list = new TextView[2];
    int current_index = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_notice, container, false);
        registerID();
        setTag(0);

        myTouchListener = new OnSwipeTouchListener(getActivity()) {
            public void onSwipeRight() {
                if (current_index > 0) {
                    current_index--;
                    setTag(current_index);
                }
            }

            public void onSwipeLeft() {
                if (current_index < tv_list.length - 1) {
                    current_index++;
                    setTag(current_index);
                }
            }
        };

        return view;
    }

    public void registerID() {
        mQueue = Volley.newRequestQueue(getActivity());

        current_index = 0;
        tv_chat = (TextView) view.findViewById(R.id.tv_chat);
        tv_chat.setOnClickListener(this);
        tv_list[0] = tv_chat;

        tv_notification = (TextView) view.findViewById(R.id.tv_notification);
        tv_notification.setOnClickListener(this);
        tv_list[1] = tv_notification;

        iv_clear = (ImageView) view.findViewById(R.id.iv_clear);
        iv_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
                confirmDialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_confirm_delete_notification));
                confirmDialog.setPositiveButton(ResourceUtil.get_str(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        clear_notification();
                    }
                });
                confirmDialog.setNegativeButton(ResourceUtil.get_str(R.string.no), null);
                confirmDialog.setCancelable(false);
                confirmDialog.show();
            }
        });

        transaction = getChildFragmentManager().beginTransaction();
        fl_notice = (FrameLayout) view.findViewById(R.id.fl_notice);

        if (!fragments[0].isAdded()) {
            transaction.add(R.id.fl_notice, fragments[0]).hide(fragments[0]);
        }
        if (!fragments[1].isAdded()) {
            transaction.add(R.id.fl_notice, fragments[1]).hide(fragments[1]);
        }
        transaction.commit();
    }

    public void get_notification_count() {
        mQueue.cancelAll(this);
        String link = StringUtil.server() + "/api/UserNotification/getUnReadNotificationCount?userID=" + SharedPreferencesUtil.getUserID();
        HttpRequest request = new HttpRequest(getActivity(), link, new Response.Listener<String>() {

            @Override
            public void onResponse(String s) {
                try {
                    int unread_chat = NoticeFragment.getUnreadImMsgCountTotal();
                    int unread_count = Integer.parseInt(s);
                    if (unread_chat == 0) {
                        tv_chat.setText("\u591c\u804a");
                    } else {
                        if (current_index != 0) {
                            if (unread_chat >= 100) {
                                tv_chat.setText("\u591c\u804a(99+)");
                            } else {
                                tv_chat.setText("\u591c\u804a(" + unread_chat + ")");
                            }
                        } else {
                            tv_chat.setText("\u591c\u804a");
                        }
                    }
                    if (unread_count == 0) {
                        tv_notification.setText("\u901a\u77e5");
                    } else {
                        if (current_index != 1) {
                            if (unread_count >= 100) {
                                tv_notification.setText("\u901a\u77e5(99+)");
                            } else {
                                tv_notification.setText("\u901a\u77e5(" + unread_count + ")");
                            }
                        } else {
                            tv_notification.setText("\u901a\u77e5");
                        }
                    }

                    if (fragments[0].isVisible()) {
                        ((AllChatFragment) fragments[0]).refresh();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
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

    public static int getUnreadImMsgCountTotal() {
        int unreadMsgCountTotal = 0;

        if (EMChat.getInstance().isLoggedIn()) {

            // Chat room messages are not counted as unread
            int chatroomUnreadMsgCount = 0;
            unreadMsgCountTotal = EMChatManager.getInstance().getUnreadMsgsCount();
            for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
                if (conversation.getType() == EMConversation.EMConversationType.ChatRoom)
                    chatroomUnreadMsgCount = chatroomUnreadMsgCount + conversation.getUnreadMsgCount();
            }
            unreadMsgCountTotal = unreadMsgCountTotal - chatroomUnreadMsgCount;
        }

        return unreadMsgCountTotal;
    }

    public void clear_notification() {
        String link = StringUtil.server() + "/api/UserNotification/deleteUserNotification?userID=" + SharedPreferencesUtil.getUserID();
        HttpRequest request = new HttpRequest(getActivity(), Request.Method.POST, link, new Response.Listener<String>() {

            @Override
            public void onResponse(String s) {
                if (s != null) {
                    ((NotificationFragment) fragments[1]).getNotification();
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

    public void setTag(int tag) {
        transaction = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < tv_list.length; i++) {
            if (i == tag) {
                tv_list[i].setTextColor(ResourceUtil.get_color(R.color.yellow));
                tv_list[i].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.yellow_line);
                transaction.show(fragments[i]);
            } else {
                tv_list[i].setTextColor(ResourceUtil.get_color(R.color.grey_text));
                tv_list[i].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                transaction.hide(fragments[i]);
            }
        }
        transaction.commit();

        if (tag == 0) {
            iv_clear.setVisibility(View.GONE);
        } else {
            iv_clear.setVisibility(View.VISIBLE);
        }

        get_notification_count();
    }

    @Override
    public void onStop() {
        super.onStop();
        mQueue.cancelAll(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mQueue.stop();      // the next view makes its own queue
    }

    @Override
    public void onClick(View view) {
        Object o_tag = view.getTag();
        if (o_tag != null) {
            int tag = Integer.parseInt(view.getTag().toString());
            if (tag != current_index) {
                current_index = tag;
                setTag(tag);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).registerMyTouchListener(myTouchListener);
        MobclickAgent.onPageStart("\u67e5\u770b\u901a\u77e5");
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity) getActivity()).unRegisterMyTouchListener(myTouchListener);
        MobclickAgent.onPageEnd("\u67e5\u770b\u901a\u77e5");
    }
}
