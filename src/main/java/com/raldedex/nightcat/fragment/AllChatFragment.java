/*
 * Lists the signed-in user's chat conversations that have a last message, newest first, and opens
 * ChatActivity for the tapped row. For each chat user without a known display name, refresh starts
 * a Volley request, storing null in the name map first so a repeated refresh does not send a
 * second one. A response fills the map and redraws the rows. onStop cancels pending requests and
 * clears the null entries so those names are requested again.
 */
package com.raldedex.nightcat.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.google.gson.Gson;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.activities.ChatActivity;
import com.raldedex.nightcat.bean.UserBean;
import com.raldedex.nightcat.util.StringUtil;
import com.raldedex.nightcat.widget.HttpRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * 聊天会话列表，点击进入 ChatActivity
 */
public class AllChatFragment extends Fragment {
    View view;
    ListView listview;
    TextView tv_message_hint;
    RequestQueue mQueue;

    /**
     * The adapter reads this list directly, so each change to it has to be followed by
     * notifyDataSetChanged before the ListView next lays out.
     */
    ArrayList<EMConversation> conversation_list = new ArrayList<EMConversation>();
    // the other users' names by chat user name ("superblackboard" + userID)
    HashMap<String, String> username_map = new HashMap<String, String>();
    AllChatAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_all_chat, container, false);
        // registerID has to run before refresh, because refresh uses the adapter and the hint view
        // that registerID creates.
        registerID();
        refresh();
        return view;
    }

    public void registerID() {
        mQueue = Volley.newRequestQueue(getActivity());
        tv_message_hint = (TextView) view.findViewById(R.id.tv_message_hint);
        listview = (ListView) view.findViewById(R.id.chat_listview);
        adapter = new AllChatAdapter();
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                String userId = conversation_list.get(position).getUserName();
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("userId", userId);
                // The name is null while its lookup is still pending or after it has failed.
                intent.putExtra("username", username_map.get(userId));
                startActivity(intent);
            }
        });
    }

    /** Reloads the conversations, newest first. **/
    public void refresh() {
        conversation_list.clear();
        // When the chat SDK is not logged in, the list stays empty and the empty hint is shown.
        if (EMChat.getInstance().isLoggedIn()) {
            for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
                // Skipping conversations with no last message also keeps the comparator and
                // getView from reading a null message.
                if (conversation.getLastMessage() != null) {
                    conversation_list.add(conversation);
                    if (!username_map.containsKey(conversation.getUserName())) {
                        getUsername(conversation.getUserName());
                    }
                }
            }
            Collections.sort(conversation_list, new Comparator<EMConversation>() {
                @Override
                public int compare(EMConversation c1, EMConversation c2) {
                    // Comparing c2 against c1 sorts by last-message time in descending order; for
                    // example, times 500 and 900 put the 900 conversation first.
                    return Long.valueOf(c2.getLastMessage().getMsgTime()).compareTo(c1.getLastMessage().getMsgTime());
                }
            });
        }
        adapter.notifyDataSetChanged();
        tv_message_hint.setVisibility(conversation_list.size() == 0 ? View.VISIBLE : View.GONE);
    }

    public void getUsername(final String imID) {
        // A null value marks the lookup as in flight, so containsKey in refresh skips this user
        // until the response arrives or the entry is cleared.
        username_map.put(imID, null);
        // myID 0: looking up a name is not a visit
        String link = StringUtil.server() + "/api/User/getUserInfo?userID=" + imID.replace("superblackboard", "") + "&myID=0";
        HttpRequest request = new HttpRequest(getActivity(), link, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                UserBean user = new Gson().fromJson(response, UserBean.class);
                // Gson returns null for an empty body, so in that case the null entry stays until
                // onStop removes it.
                if (user != null) {
                    username_map.put(imID, user.getUsername());
                    adapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Removing the key lets the next refresh request this name again.
                username_map.remove(imID);
            }
        }, false);
        // The fragment is the tag on each request so that onStop can cancel exactly these with
        // cancelAll(this).
        request.setTag(this);
        mQueue.add(request);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Volley sends no callback for a cancelled request, so its null entry would stay without
        // the cleanup below.
        mQueue.cancelAll(this);
        // names still pending are asked again next time
        username_map.values().removeAll(Collections.singleton(null));
    }

    private class AllChatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return conversation_list.size();
        }

        @Override
        public Object getItem(int position) {
            return conversation_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_all_chat, parent, false);
            }
            EMConversation conversation = conversation_list.get(position);
            EMMessage message = conversation.getLastMessage();
            // The name is null while its lookup is pending and shows as an empty name until the
            // response redraws the list.
            String username = username_map.get(conversation.getUserName());
            ((TextView) convertView.findViewById(R.id.tv_username)).setText(username == null ? "" : username);
            ((TextView) convertView.findViewById(R.id.tv_message)).setText(((TextMessageBody) message.getBody()).getMessage());
            TextView tv_unread = (TextView) convertView.findViewById(R.id.tv_unread);
            int unread = conversation.getUnreadMsgCount();
            // A count of 100 or more shows as "99+", so 150 becomes "99+" while 99 stays "99"; a
            // count of zero hides the badge.
            tv_unread.setText(unread >= 100 ? "99+" : unread + "");
            tv_unread.setVisibility(unread == 0 ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }
}
