/*
 * Shows a paged, pull-to-refresh list of posts under three tabs (new, popular and nearby), chosen
 * by tapping or swiping. Choosing a tab runs setTag, which restyles the tabs and calls
 * refreshData. The nearby tab needs a network location first, so it goes through checkNetwork and
 * getLocation before getUserPost. getUserPost sends the Volley request, and its listener either
 * replaces the list and adapter or appends a page, steered by the shared isRefresh, isLoadMore and
 * page fields. Coming back from a post's comments reloads only the visible page through
 * updateListview.
 */
package com.raldedex.nightcat.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.activities.BlackboardCommentActivity;
import com.raldedex.nightcat.activities.MainActivity;
import com.raldedex.nightcat.activities.SearchPageActivity;
import com.raldedex.nightcat.adapter.BlackboardAdapter;
import com.raldedex.nightcat.adapter.BlackboardWithMetreAdapter;
import com.raldedex.nightcat.bean.BlackboardBean;
import com.raldedex.nightcat.bean.BlackboardWithMetreBean;
import com.raldedex.nightcat.pullToRefresh.PullListView;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.widget.HttpRequest;
import com.raldedex.nightcat.widget.LoadingDialog;
import com.raldedex.nightcat.widget.OnSwipeTouchListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import com.raldedex.nightcat.util.StringUtil;

public class BlackboardFragment extends Fragment implements View.OnClickListener, PullListView.PullListViewListener {
	/**
	 * Tab views in index order: 0 new, 1 popular, 2 nearby. current_index points into this array
	 * and picks the request URL.
	 */
	private TextView[] tv_list = new TextView[3];
	private TextView tv_popular;
	private TextView tv_new;
	private TextView tv_nearby;
	private int current_index = 0;
	private RequestQueue mQueue;
	private PullListView listview;
	private ArrayList<BlackboardBean> blackboard_list = new ArrayList<BlackboardBean>();
	private ArrayList<BlackboardWithMetreBean> blackboard_with_metre_list = new ArrayList<BlackboardWithMetreBean>();
	private BlackboardAdapter adapter;
	private BlackboardWithMetreAdapter adapter_with_metre;
	/**
	 * 1-based page number sent to the server. It is raised before a load-more and lowered again if
	 * that load fails.
	 */
	private int page = 1;
	/**
	 * isRefresh and isLoadMore tell the shared response listener whether to replace the list or
	 * append to it.
	 */
	private Boolean isRefresh = true;
	private Boolean isLoadMore = false;
	View view;
	private LoadingDialog loadingDialog;
	private ImageView iv_search;
	double latitude;
	double longitude;
	Boolean isNetworkEnabled = false;
	/**
	 * True while waiting for a first fix. The location listener clears it, so the 2-second
	 * fallback in getLocation does not load a second time.
	 */
	Boolean isGettingLocation = false;
	LocationManager locationManager;
	OnSwipeTouchListener myTouchListener;
	RelativeLayout rl_root_view;
	private int currentPos;

	/**
	 * Static, so other code can ask for a reload without holding this fragment. onResume consumes
	 * it once.
	 */
	public static Boolean isNeedRefresh = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_blackboard, container, false);
		registerID();
		setTag(current_index);
		// Swiping right moves one tab toward index 0 and swiping left one tab toward index 2,
		// stopping at the ends. The listener only acts once onResume has registered it with the
		// host activity.
		myTouchListener = new OnSwipeTouchListener(getActivity()) {
			@Override
			public void onSwipeRight() {
				if (current_index > 0) {
					current_index--;
					setTag(current_index);
				}
			}

			@Override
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
		// Every request is tagged with this fragment, so cancelAll(this) on this queue drops only
		// this screen's pending loads.
		mQueue = Volley.newRequestQueue(getActivity());
		loadingDialog = new LoadingDialog(getActivity());
		rl_root_view = (RelativeLayout) view.findViewById(R.id.rl_root_view);
		locationManager = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);
		tv_new = (TextView) view.findViewById(R.id.tv_new);
		tv_new.setOnClickListener(this);
		tv_list[0] = tv_new;
		tv_popular = (TextView) view.findViewById(R.id.tv_popular);
		tv_popular.setOnClickListener(this);
		tv_list[1] = tv_popular;
		tv_nearby = (TextView) view.findViewById(R.id.tv_nearby);
		tv_nearby.setOnClickListener(this);
		tv_list[2] = tv_nearby;
		listview = (PullListView) view.findViewById(R.id.blackboard_listview);
		listview.setDoMoreWhenBottom(true);
		listview.setOnRefreshListener(this);
		listview.setOnMoreListener(this);
		iv_search = (ImageView) view.findViewById(R.id.iv_blackboard_search);
		iv_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IntentUtil.startActivity(getActivity(), SearchPageActivity.class);
			}
		});
	}

	/**
	 * Without the network location provider, the user is offered the location settings. Otherwise
	 * the position is read before the nearby list loads.
	 */
	public void checkNetwork() {
		isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!isNetworkEnabled) {
			showGPSSetting();
		} else {
			getLocation();
		}
	}

	/**
	 * With updates requested, the list loads on the first onLocationChanged. If none has come
	 * after 2000 ms, the last known network location is used instead. If that is null too, nothing
	 * loads and the loading dialog stays up until a fix arrives.
	 */
	public void getLocation() {
		if (isNetworkEnabled) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			isGettingLocation = true;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isGettingLocation) {
						Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						if (location != null) {
							locationManager.removeUpdates(locationListener);
							latitude = location.getLatitude();
							longitude = location.getLongitude();
							getUserPost();
						}
					}
				}
			}, 2000);
		} else {
			// Here only a cached location can start the load, because no updates were requested.
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				locationManager.removeUpdates(locationListener);
				getUserPost();
			}
		}

	}

	/**
	 * Takes the first fix only: it unregisters itself and loads the nearby list with the new
	 * coordinates.
	 */
	LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			isGettingLocation = false;
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			locationManager.removeUpdates(this);
			getUserPost();

		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Touching outside cannot dismiss the dialog. The settings screen is opened with request code
	 * 8888 so that its return is handled in onActivityResult.
	 */
	public void showGPSSetting() {
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(ResourceUtil.get_str(R.string.alert_dialog_title_open_gps_setting));
		dialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_open_gps_setting));
		dialog.setCancelable(false);
		dialog.setPositiveButton(ResourceUtil.get_str(R.string.setting), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent();
				i.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(i, 8888);
			}
		});
		dialog.setNegativeButton(ResourceUtil.get_str(R.string.cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}

	/**
	 * Resets paging before a refreshed first page is added, so neither list keeps old rows and the
	 * no-more-items mark is lifted.
	 */
	public void clearData() {
		blackboard_list.clear();
		blackboard_with_metre_list.clear();
		page = 1;
		listview.setIsNoItem(false);
	}

	@Override
	public void onClick(View view) {
		// The tab views carry numeric tags that match their tv_list index. Views with no tag are
		// ignored, and tapping the current tab does nothing.
		Object o_tag = view.getTag();
		if (o_tag != null) {
			int tag = Integer.parseInt(view.getTag().toString());
			if (tag != current_index) {
				current_index = tag;
				// Drops the previous tab's pending request so its reply cannot fill the new tab's
				// list.
				mQueue.cancelAll(this);
				setTag(tag);
			}
		}
	}

	/**
	 * Shows the loading dialog, marks the chosen tab yellow with an underline and the others grey,
	 * then reloads from page 1.
	 */
	public void setTag(int tag) {
		loadingDialog.show();
		for (int i = 0; i < tv_list.length; i++) {
			if (i == tag) {
				tv_list[i].setTextColor(ResourceUtil.get_color(R.color.yellow));
				tv_list[i].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.yellow_line);
			} else {
				tv_list[i].setTextColor(ResourceUtil.get_color(R.color.grey_text));
				tv_list[i].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}
		refreshData();
	}

	public void refreshData() {
		// isRefresh is set before any request goes out, so the reply clears the list. page is also
		// reset after the call; for the nearby tab, the request may not have been sent yet at that
		// point.
		isRefresh = true;
		if (isLoadMore) {
			// the page on its way is dropped for this refresh
			mQueue.cancelAll(this);
			isLoadMore = false;
			listview.doneMore();
		}
		if (current_index == 2) {
			checkNetwork();
		} else {
			getUserPost();
		}
		page = 1;
	}

	/**
	 * Cancels this fragment's pending requests, then builds the URL for the current tab and page.
	 * The nearby tab also sends latitude and longitude, which are 0.0 until a location has been
	 * read.
	 */
	public void getUserPost() {
		mQueue.cancelAll(this);
		String link = null;
		if (isRefresh) {
			page = 1;
		}
		switch (current_index) {
		case 0:
			link = StringUtil.server() + "/api/UserPost/" + "getNewUserPost?page=" + page + "&userID=" + SharedPreferencesUtil.getUserID() + "";
			break;
		case 1:
			link = StringUtil.server() + "/api/UserPost/" + "getPopularUserPost?page=" + page + "&userID=" + SharedPreferencesUtil.getUserID() + "";
			break;
		case 2:
			link = StringUtil.server() + "/api/UserPost/" + "getUserPostWithDistance?page=" + page + "&userID=" + SharedPreferencesUtil.getUserID() + "&latitude=" + latitude + "&longitude=" + longitude;
			break;
		}
		HttpRequest request = new HttpRequest(getActivity(), link, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				if (response != null) {

					// A refresh replaces the whole list and builds a new adapter and click
					// listener. So a load-more reply relies on an earlier refresh of the same tab
					// having created the adapter it notifies.
					if (isRefresh) {
						clearData();
						isRefresh = false;
						listview.doneRefresh();
						listview.setSelection(1);
						if (current_index == 2) {
							Gson gson = new Gson();
							java.lang.reflect.Type collectionType = new TypeToken<List<BlackboardWithMetreBean>>() {
							}.getType();
							ArrayList<BlackboardWithMetreBean> blackboard_list = gson.fromJson(response, collectionType);
							blackboard_with_metre_list.addAll(blackboard_list);
							adapter_with_metre = new BlackboardWithMetreAdapter(BlackboardFragment.this, blackboard_with_metre_list, rl_root_view);
							listview.setAdapter(adapter_with_metre);
							listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
									try {
										BlackboardWithMetreBean hb = (BlackboardWithMetreBean) adapterView.getAdapter().getItem(position);
										Bundle b = new Bundle();
										b.putString("userPostID", hb.getUserPost().getId());
										// Opens the comments for the tapped post with request code
										// 1234. On return, onActivityResult reloads the page that
										// was on screen.
										IntentUtil.startFragmentActivityWithBundleForResult(BlackboardFragment.this, BlackboardCommentActivity.class, b, 1234);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} else {
							Gson gson = new Gson();
							java.lang.reflect.Type collectionType = new TypeToken<List<BlackboardBean>>() {
							}.getType();
							ArrayList<BlackboardBean> blackboard_list2 = gson.fromJson(response, collectionType);
							blackboard_list.addAll(blackboard_list2);
							adapter = new BlackboardAdapter(BlackboardFragment.this, blackboard_list, rl_root_view);
							listview.setAdapter(adapter);
							listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
									try {
										BlackboardBean hb = (BlackboardBean) adapterView.getAdapter().getItem(position);
										Bundle b = new Bundle();
										b.putString("userPostID", hb.getId());
										IntentUtil.startFragmentActivityWithBundleForResult(BlackboardFragment.this, BlackboardCommentActivity.class, b, 1234);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					}
					// A load-more appends the page and notifies the adapter. An empty page marks
					// the list as having no more items.
					if (isLoadMore) {
						if (current_index == 2) {
							Gson gson = new Gson();
							java.lang.reflect.Type collectionType = new TypeToken<List<BlackboardWithMetreBean>>() {
							}.getType();
							ArrayList<BlackboardWithMetreBean> blackboard_list = gson.fromJson(response, collectionType);
							blackboard_with_metre_list.addAll(blackboard_list);
							adapter_with_metre.notifyDataSetChanged();
							if (blackboard_list.size() == 0) {
								listview.setIsNoItem(true);
							}
						} else {
							Gson gson = new Gson();
							java.lang.reflect.Type collectionType = new TypeToken<List<BlackboardBean>>() {
							}.getType();
							ArrayList<BlackboardBean> blackboard_list2 = gson.fromJson(response, collectionType);
							blackboard_list.addAll(blackboard_list2);
							adapter.notifyDataSetChanged();
							if (blackboard_list2.size() == 0) {
								Log.d("", "noItem @@@@@@@@@@@@@@@@@@@@");
								listview.setIsNoItem(true);
							}
						}
						isLoadMore = false;
						listview.doneMore();
					}

				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				if (isRefresh) {
					isRefresh = false;
					listview.doneRefresh();
				}
				if (isLoadMore) {
					isLoadMore = false;
					page--;		// the same page is asked for again
					listview.doneMore();
				}
			}
		}, true);
		request.setTag(this);
		mQueue.add(request);
	}

	@Override
	public boolean onRefreshOrMore(PullListView dynamicListView, boolean isRefresh) {
		if (isRefresh) {
			refreshData();
		} else {
			page++;
			isLoadMore = true;
			getUserPost();
		}
		return false;
	}

	public void updateListview() {
		// Reloads only the 10-row page holding the first visible row and writes it over the same
		// indexes. For example, first visible position 25 gives currentPos 24, so page 24 / 10 + 1
		// = 3 is requested and its rows replace indexes 20 onward.
		currentPos = listview.getFirstVisiblePosition()-1;
		String link = null;
		switch (current_index) {
		case 0:
			link = StringUtil.server() + "/api/UserPost/" + "getNewUserPost?page=" + (currentPos / 10 + 1) + "&userID=" + SharedPreferencesUtil.getUserID() + "";
			break;
		case 1:
			link = StringUtil.server() + "/api/UserPost/" + "getPopularUserPost?page=" + (currentPos / 10 + 1) + "&userID=" + SharedPreferencesUtil.getUserID() + "";
			break;
		case 2:
			link = StringUtil.server() + "/api/UserPost/" + "getUserPostWithDistance?page=" + (currentPos / 10 + 1) + "&userID=" + SharedPreferencesUtil.getUserID() + "&latitude=" + latitude + "&longitude=" + longitude;
			break;
		}
		HttpRequest request = new HttpRequest(getActivity(), link, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				if (response != null) {

					// If an index is past the list's end, set throws. The catch absorbs it, so
					// that row and the ones after it keep their old values.
					try {
						if (current_index == 2) {
							Gson gson = new Gson();
							java.lang.reflect.Type collectionType = new TypeToken<List<BlackboardWithMetreBean>>() {
							}.getType();
							ArrayList<BlackboardWithMetreBean> blackboard_list = gson.fromJson(response, collectionType);
							for (int i = 0; i < blackboard_list.size(); i++) {
								blackboard_with_metre_list.set(currentPos / 10 * 10 + i, blackboard_list.get(i));
							}
							adapter_with_metre.notifyDataSetChanged();
						} else {
							Gson gson = new Gson();
							java.lang.reflect.Type collectionType = new TypeToken<List<BlackboardBean>>() {
							}.getType();
							ArrayList<BlackboardBean> blackboard_list2 = gson.fromJson(response, collectionType);
							for (int i = 0; i < blackboard_list2.size(); i++) {
								blackboard_list.set(currentPos / 10 * 10 + i, blackboard_list2.get(i));
							}
							adapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes act whatever the result code is. Coming back from comments reloads
		// the visible page; coming back from settings selects the nearby tab, which checks the
		// provider again.
		if (requestCode == 1234) {
			updateListview();
		}
		if (requestCode == 8888) {
			setTag(2);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pending replies are dropped, so none arrives after the screen has stopped.
		mQueue.cancelAll(this);
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Casts the host to MainActivity, so this fragment requires that activity. The swipe listener
	 * is registered here and removed in onPause, so swipes switch tabs only while the fragment is
	 * resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("黑板主页"); // 统计页面
		((MainActivity) getActivity()).registerMyTouchListener(myTouchListener);
		// A reload requested while the screen was away runs once, then the flag is cleared.
		if (isNeedRefresh) {
			isNeedRefresh = false;
			refreshData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		((MainActivity) getActivity()).unRegisterMyTouchListener(myTouchListener);
		MobclickAgent.onPageEnd("黑板主页"); // 统计页面
	}

}
