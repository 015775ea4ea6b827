/*
 * Lets the user pick a place name and returns it under "place" as the activity result. The name
 * comes from venues near the current location, from a text search around that location, or,
 * through the add-new row, from the typed text itself. Tapping a list header sets isSearch,
 * disables that header and calls checkNetwork. When the network location provider is off,
 * checkNetwork opens a settings dialog; otherwise it gets a position, from the last known fix the
 * first time and from a single live update after that. The position feeds getNearPlace or
 * searchPlace, which query the place API and rebuild the matching list; their success and error
 * paths hide the spinner and re-enable the header.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.StringUtil;
import com.raldedex.nightcat.util.ViewUtil;
import com.raldedex.nightcat.widget.HttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Tag place to the user post or moving.
 * Intent information: place(String)
 *
 * <p>There are 2 array, 2 adapters.</p>
 * <ul>
 * 	<li>near_place_list(array): Stores near places list</li>
 * 	<li>search_place_list(array): Stores search places list</li>	
 * 	<li>near_adapter(ArrayAdapter): Displays near places list</li>
 * 	<li>search_adapter(ArrayAdapter): Displays search places list</li>
 * </ul>
 *
 **/
public class TagPlace extends Activity {
	RequestQueue mQueue;
	
	String[] near_place_list;
	String[] search_place_list;
	ArrayAdapter near_adapter;
	ArrayAdapter search_adapter;
	
	EditText et_place;
	
	ListView near_listview;
	ListView search_listview;
	
	View view_load_location;
	TextView tv_load_location;
	ProgressBar pb_load_location;
	
	View view_search_location;
	TextView tv_search_place;
	TextView tv_add_place;
	ProgressBar pb_search_location;
	
	/**
	 * Last read state of the network location provider; checkNetwork and onActivityResult refresh
	 * it before a location is requested.
	 */
	Boolean isNetworkEnabled = false;
	/**
	 * True until the first lookup, so only that lookup tries the cached last-known fix; later taps
	 * wait for a fresh update.
	 */
	Boolean isFirst = true;
	/**
	 * Chooses which list a new position feeds: true for the text search, false for nearby places.
	 * The header tapped last sets it.
	 */
	Boolean isSearch = false;
	
	/**
	 * Last position obtained; it stays 0 until a fix arrives.
	 */
	double latitude = 0;
	double longitude = 0;

	LocationManager locationManager;
	/**
	 * Handles a single fix: it sends the position to the search or to the nearby lookup according
	 * to isSearch, then unregisters itself, so each request makes one API call rather than a
	 * stream of them.
	 */
	LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			if(isSearch)
				searchPlace(latitude,longitude);
			else
				getNearPlace(latitude, longitude);
			locationManager.removeUpdates(this);
		}
		@Override public void onStatusChanged(String provider, int status, Bundle extras) {}
		@Override public void onProviderEnabled(String provider) {}
		@Override public void onProviderDisabled(String provider) {	}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_place);
		
		registerID();
		checkNetwork();
	}
	public void registerID(){
		locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
		mQueue = Volley.newRequestQueue(this);
		//et_place
		et_place=(EditText) findViewById(R.id.et_place);
		et_place.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Blank or whitespace-only text shows the nearby list. Any other text shows the
				// search list and is appended to both header labels, so typing "bar" sets them to
				// the search-place and add-new-place strings followed by "bar". No request is sent
				// here; the search header must be tapped.
				String place=et_place.getText().toString();
				if(place.trim().equals("")){
					near_listview.setVisibility(View.VISIBLE);
					search_listview.setVisibility(View.GONE);
				}else{
					near_listview.setVisibility(View.GONE);
					search_listview.setVisibility(View.VISIBLE);
					tv_search_place.setText(ResourceUtil.get_str(R.string.search_place) + place);
					tv_add_place.setText(ResourceUtil.get_str(R.string.add_new_place) + place);
					
				}
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		//near_listview
		near_listview=(ListView) findViewById(R.id.near_place_listview);
		near_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {

				// Row 0 is the location header, so venue rows start at 1 and map to
				// near_place_list[position-1].
				if(position!=0){
					String place=near_place_list[position-1];
					Intent intent=getIntent();
					Bundle b=new Bundle();
					b.putString("place",place);
					intent.putExtras(b);
					setResult(RESULT_OK, intent);
					
					ViewUtil.showKeyboard(TagPlace.this, null, false);
					finish();
				}
			}
		});
		//near header
		view_load_location=LayoutInflater.from(this).inflate(R.layout.load_location_header, null);
		view_load_location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isSearch=false;
				view_load_location.setEnabled(false);
				near_listview.setAdapter(null);
				checkNetwork();
			}
		});
		// Disabled from the start because onCreate calls checkNetwork straight away. It is enabled
		// again when results arrive or fail, the screen is left, or the settings dialog is cancelled.
		view_load_location.setEnabled(false);
		tv_load_location=(TextView) view_load_location.findViewById(R.id.tv_load_location);
		pb_load_location=(ProgressBar) view_load_location.findViewById(R.id.pb_load_location);
		near_listview.addHeaderView(view_load_location);
		// addHeaderView comes before setAdapter, and the null adapter leaves only the header
		// showing until results arrive.
		near_listview.setAdapter(null);
		
		//search_listview
		search_listview=(ListView) findViewById(R.id.search_place_listview);
		search_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				
				// Two headers come before the results here: the add-new row and then the search
				// header. The first venue is therefore at position 2, which maps to index 0.
				if(position!=0){
					String place=search_place_list[position-2];
					Intent intent=getIntent();
					Bundle b=new Bundle();
					b.putString("place",place);
					intent.putExtras(b);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		// Header row built in code; tapping it returns the typed text as the place, even if no
		// search has run.
		tv_add_place=new TextView(this);
		tv_add_place.setPadding(10, 40, 0, 40);
		tv_add_place.setTextSize(18);
		tv_add_place.setTypeface(null, Typeface.BOLD);
		tv_add_place.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String place=et_place.getText().toString();
				Intent intent=getIntent();
				Bundle b=new Bundle();
				b.putString("place",place);
				intent.putExtras(b);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// Added before view_search_location, so it sits at position 0 and the search header at
		// position 1.
		search_listview.addHeaderView(tv_add_place);
		
		//search header
		view_search_location=LayoutInflater.from(this).inflate(R.layout.search_location_header, null);
		// Disables itself and clears the old results, so a second tap can't start another lookup
		// while one is running; searchPlace re-enables it when the response or error arrives.
		view_search_location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				isSearch=true;
				view_search_location.setEnabled(false);
				search_listview.setAdapter(null);
				checkNetwork();
			}
		});
		tv_search_place=(TextView) view_search_location.findViewById(R.id.tv_search_location);
		pb_search_location=(ProgressBar) view_search_location.findViewById(R.id.pb_search_location);
		search_listview.addHeaderView(view_search_location);
		search_listview.setAdapter(null);
	}
	public void checkNetwork(){
		// Only the network provider is checked; when it is off, the dialog offers the system
		// location settings and no position is requested.
		isNetworkEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER);
		if (!isNetworkEnabled){
			showGPSSetting();
		} else {  
			if(isFirst){
				isFirst=false;
				getFirstLocation();
			}else{
				getLocation();
			}
		}
	}	
	/**
	 * Shows the spinner for the active list, then registers for live network updates with no
	 * minimum time or distance; the listener handles the first fix and unregisters.
	 */
	public void getLocation(){
		if(isSearch){
			pb_search_location.setVisibility(View.VISIBLE);
		}else{
			pb_load_location.setVisibility(View.VISIBLE);
			tv_load_location.setText(ResourceUtil.get_str(R.string.searching_location));
		}
	    if (isNetworkEnabled){
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
	    }else{
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(location!=null){
		    	latitude = location.getLatitude();
			    longitude = location.getLongitude();
			    if(isSearch)
			    	searchPlace(latitude, longitude);
			    else
			    	getNearPlace(latitude, longitude);
			    locationManager.removeUpdates(locationListener);
		    }
	    }
	}
	/**
	 * Tries the cached last-known fix first, so the first list can load without waiting for a new
	 * fix; only when there is none does it register for live updates.
	 */
	public void getFirstLocation(){
		if(isSearch){
			pb_search_location.setVisibility(View.VISIBLE);
		}else{
			pb_load_location.setVisibility(View.VISIBLE);
			tv_load_location.setText(ResourceUtil.get_str(R.string.searching_location));
		}
		
		Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if(location!=null){
	    	latitude = location.getLatitude();
		    longitude = location.getLongitude();
		    if(isSearch)
		    	searchPlace(latitude, longitude);
		    else
		    	getNearPlace(latitude, longitude);
		    // Drops any listener left from an earlier registration, since the cached fix has
		    // already answered this request.
		    locationManager.removeUpdates(locationListener);
	    }else{
            if (isNetworkEnabled){
    			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            }
        }
	}
	/**
	 * Resets the nearby header to its idle label first, because no lookup runs until the user
	 * turns the provider on.
	 */
	public void showGPSSetting(){		
		pb_load_location.setVisibility(View.GONE);
		tv_load_location.setText(ResourceUtil.get_str(R.string.refresh_location));
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(ResourceUtil.get_str(R.string.alert_dialog_title_open_gps_setting));
		dialog.setMessage(ResourceUtil.get_str(R.string.alert_dialog_message_open_gps_setting));
		// Not cancelable, so the user must pick one of the two buttons.
		dialog.setCancelable(false);
        dialog.setPositiveButton(ResourceUtil.get_str(R.string.setting),
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialoginterface, int i){
                        Intent intent = new Intent();          
                        intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);        
                        // This request code must match the one checked in onActivityResult, which
                        // re-reads the provider state on return.
                        startActivityForResult(intent,8888);
                    }
                });
        dialog.setNegativeButton(ResourceUtil.get_str(R.string.cancel),
                new DialogInterface.OnClickListener(){        
                    public void onClick(DialogInterface dialoginterface, int i){            	
                		view_load_location.setEnabled(true);
                		view_search_location.setEnabled(true);
                    }
                });        
        dialog.show();
	}
	
	/**
	 * Sends the position as "lat,lng" in ll, reads each name from response.venues into
	 * near_place_list and sets a fresh ArrayAdapter; for example, three venues give a
	 * three-element array shown at positions 1 to 3, below the header.
	 */
	public void getNearPlace(double la,double lo){
		String link=ResourceUtil.get_str(R.string.place_api_url) + "/v2/venues/search?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&v=20140731&ll="+la+","+lo;
		HttpRequest stringRequest=new HttpRequest(this, Request.Method.POST, link, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				JSONArray array_location;
				try {
					array_location = new JSONObject(response).getJSONObject("response").getJSONArray("venues");
					int length=array_location.length();
					near_place_list=new String[length];
					for(int i=0;i<length;i++)
						near_place_list[i]=array_location.getJSONObject(i).getString("name");
					near_adapter = new ArrayAdapter(TagPlace.this, android.R.layout.simple_list_item_1, near_place_list);
					near_listview.setAdapter(near_adapter);
				} catch (JSONException e) {e.printStackTrace();}
				pb_load_location.setVisibility(View.GONE);
				tv_load_location.setText(ResourceUtil.get_str(R.string.refresh_location));
				
				view_load_location.setEnabled(true);
			}
		},new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				pb_load_location.setVisibility(View.GONE);
				tv_load_location.setText(ResourceUtil.get_str(R.string.refresh_location));
				view_load_location.setEnabled(true);
			}
		}, false);
		stringRequest.setTag(this);
		mQueue.add(stringRequest);
	}
	public void searchPlace(double la,double lo){
		// Same venue search as getNearPlace plus a query parameter taken from the place field, so
		// the results are venues near the position that match the typed text.
		String link=ResourceUtil.get_str(R.string.place_api_url) + "/v2/venues/search?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&v=20140731&ll="+la+","+lo+"&query="+StringUtil.get_tv_encode_text(et_place);
		HttpRequest stringRequest=new HttpRequest(this, Request.Method.POST, link, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				JSONArray array_location;
				try {
					array_location = new JSONObject(response).getJSONObject("response").getJSONArray("venues");
					int length=array_location.length();
					search_place_list=new String[length];
					for(int i=0;i<length;i++)
						search_place_list[i]=array_location.getJSONObject(i).getString("name");
					search_adapter = new ArrayAdapter(TagPlace.this, android.R.layout.simple_list_item_1, search_place_list);
					search_listview.setAdapter(search_adapter);
				} catch (JSONException e) {e.printStackTrace();}	
				pb_search_location.setVisibility(View.GONE);
				view_search_location.setEnabled(true);
			}
		},new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				pb_search_location.setVisibility(View.GONE);
				view_search_location.setEnabled(true);
			}
		}, false);
		stringRequest.setTag(this);
		mQueue.add(stringRequest);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//8888 intent(Setting)
		if(requestCode==8888){
			isNetworkEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER);
			if(isNetworkEnabled)
				getLocation();
			else{
				view_load_location.setEnabled(true);
				view_search_location.setEnabled(true);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	public void back(View view){
		ViewUtil.showKeyboard(this, null, false);
		finish();
	}
	@Override
	public void onStop() {
		super.onStop();
		// Leaving the screen, including for the location settings, cancels every request tagged
		// with this activity, and the headers take a tap again. On return from settings,
		// getLocation starts a new one.
		mQueue.cancelAll(this);
		pb_load_location.setVisibility(View.GONE);
		tv_load_location.setText(ResourceUtil.get_str(R.string.refresh_location));
		view_load_location.setEnabled(true);
		pb_search_location.setVisibility(View.GONE);
		view_search_location.setEnabled(true);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters in case a live request was made but no fix arrived before the screen closed.
		locationManager.removeUpdates(locationListener);
		mQueue.stop();
	}
}
