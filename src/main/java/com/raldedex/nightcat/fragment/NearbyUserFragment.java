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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.activities.UserInfo;
import com.raldedex.nightcat.adapter.NearbyUserAdapter;
import com.raldedex.nightcat.bean.NearbyUserBean;
import com.raldedex.nightcat.pullToRefresh.PullListView;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.widget.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import com.raldedex.nightcat.util.StringUtil;

public class NearbyUserFragment extends Fragment implements PullListView.PullListViewListener {
    View view;
    RequestQueue mQueue;

    private ArrayList<NearbyUserBean> user_list = new ArrayList<>();
    private PullListView listview;
    private NearbyUserAdapter adapter;
    private Boolean isRefresh = true;
    private Boolean isLoadMore = false;
    private int page = 1;
    private boolean hidden;

    double latitude;
    double longitude;
    LocationManager locationManager;
    Boolean isNetworkEnabled = false;
    Boolean isGettingLocation = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_nearby_user, container, false);
        registerID();
        return view;
    }

    public void registerID() {
        mQueue = Volley.newRequestQueue(getActivity());

        locationManager = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);

        listview = (PullListView) view.findViewById(R.id.nearby_listview);
        listview.setDoMoreWhenBottom(true);
        listview.setOnRefreshListener(this);
        listview.setOnMoreListener(this);
        adapter = new NearbyUserAdapter(getActivity(), user_list);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                try {
                    NearbyUserBean user = user_list.get(position - 1);
                    Bundle b = new Bundle();
                    b.putString("userID", user.getId());
                    IntentUtil.startActivityWithBundle(getActivity(), UserInfo.class, b);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void getNearbyUser() {
        String link = StringUtil.server() + "/api/User/getNearbyUser?page=" + page + "&userID=" + SharedPreferencesUtil.getUserID() + "&latitude=" + latitude + "&longitude=" + longitude;
        HttpRequest request = new HttpRequest(getActivity(), link, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (response != null) {
                    try {
                        if (isRefresh) {
                            clearData();
                        }
                        Gson gson = new Gson();
                        Type collectionType = new TypeToken<List<NearbyUserBean>>() {
                        }.getType();
                        ArrayList<NearbyUserBean> user_list = gson.fromJson(response, collectionType);
                        NearbyUserFragment.this.user_list.addAll(user_list);
                        adapter.notifyDataSetChanged();

                        if (isRefresh) {
                            isRefresh = false;
                            listview.doneRefresh();
                            listview.setSelection(1);
                        }
                        if (isLoadMore) {
                            isLoadMore = false;
                            listview.doneMore();
                        }
                        if (user_list.size() == 0) {
                            listview.setIsNoItem(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (isRefresh) {
                    isRefresh = false;
                    listview.doneRefresh();
                }
                if (isLoadMore) {
                    isLoadMore = false;
                    page--;     // the same page is asked for again
                    listview.doneMore();
                }
            }
        }, true);
        request.setTag(this);
        mQueue.add(request);
    }

    public void checkNetwork() {
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!isNetworkEnabled) {
            showGPSSetting();
        } else {
            getLocation();
        }
    }

    public void getLocation() {
        if (isNetworkEnabled) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

            isGettingLocation = true;

            // Fall back to the last known location if no update arrives in time
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isGettingLocation) {
                        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            locationManager.removeUpdates(locationListener);
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();

                            getNearbyUser();
                        }
                    }
                }
            }, 2000);
        } else {
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                locationManager.removeUpdates(locationListener);

                getNearbyUser();
            }
        }
    }

    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            isGettingLocation = false;
            latitude = location.getLatitude(); // 纬度
            longitude = location.getLongitude(); // 经度
            locationManager.removeUpdates(this);

            getNearbyUser();
        }

        public void onProviderDisabled(String provider) {

        }

        public void onProviderEnabled(String provider) {

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    public void showGPSSetting() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(ResourceUtil.get_str(R.string.alert_dialog_title_open_gps_setting));
        dialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_open_gps_setting));
        dialog.setCancelable(false);
        dialog.setPositiveButton(ResourceUtil.get_str(R.string.setting), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 8888);
            }
        });
        dialog.setNegativeButton(ResourceUtil.get_str(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialog.show();
    }

    public void clearData() {
        user_list.clear();
        page = 1;
        listview.setIsNoItem(false);
    }

    public void refreshData() {
        isRefresh = true;
        checkNetwork();
        page = 1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 8888) {
            checkNetwork();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop() {
        super.onStop();
        mQueue.cancelAll(this);
        locationManager.removeUpdates(locationListener);   // onResume asks again
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        if (!hidden) {
            refreshData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hidden) {
            refreshData();
        }
    }

    @Override
    public boolean onRefreshOrMore(com.raldedex.nightcat.pullToRefresh.PullListView dynamicListView, boolean isRefresh) {
        if (isRefresh) {
            refreshData();
        } else {
            page++;
            isLoadMore = true;
            getNearbyUser();
        }
        return false;
    }
}
