/*
 * Runs the app's main screen: a five-tab bar whose middle tab toggles a publish menu instead of
 * showing content, plus background work tied to this screen. onCreate sets up the views and the
 * shared Volley queue, logs into the chat service, fetches the unread badge count and starts a
 * repeating location upload. The badge is refreshed on tab changes, in onResume and on chat
 * events, always through refreshUI or get_notification_count. Camera and gallery picks come back
 * through onActivityResult and open CreateBlackboardActivity. Chat event listening and the
 * helper's activity stack are registered in onResume and released in onStop.
 */
package com.raldedex.nightcat.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.raldedex.nightcat.DemoHXSDKHelper;
import com.raldedex.nightcat.R;
import com.raldedex.nightcat.base.BaseActivity;
import com.raldedex.nightcat.controller.HXSDKHelper;
import com.raldedex.nightcat.fragment.BlackboardFragment;
import com.raldedex.nightcat.fragment.ForumFragment;
import com.raldedex.nightcat.fragment.NoticeFragment;
import com.raldedex.nightcat.fragment.PersonalFragment;
import com.raldedex.nightcat.util.ImageUtil;
import com.raldedex.nightcat.util.IntentUtil;
import com.raldedex.nightcat.util.ResourceUtil;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.raldedex.nightcat.util.ViewUtil;
import com.raldedex.nightcat.widget.HttpRequest;
import com.raldedex.nightcat.widget.OnSwipeTouchListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import com.raldedex.nightcat.util.StringUtil;

public class MainActivity extends BaseActivity implements View.OnTouchListener, EMEventListener{

	/**
	 * The two request codes let onActivityResult tell a camera result from a gallery result.
	 */
	private final int REQUEST_CODE_TAKE_PHOTO = 8563;
	private final int REQUEST_CODE_FROM_GALLERY = 8564;
	
	/**
	 * Static so the static get_notification_count can update the badge; it is bound in initTabHost
	 * to the view inside the Notice tab's indicator.
	 */
	public static TextView tv_notification_count;
	FragmentTabHost tabHost;
	Uri image_uri;
	/**
	 * Created in registerID; get_notification_count uses this static queue, so it works only after
	 * registerID has run.
	 */
	static RequestQueue mQueue;
	/**
	 * Both icon arrays are indexed by tab position and must follow the order tabs are added in
	 * initTabHost; index 2 (Publish) uses the same image in both, so it never looks selected.
	 */
	int[] tab = {R.drawable.blackboard_tab,R.drawable.forum_tab, R.drawable.publish_tab,  R.drawable.notification_tab,	R.drawable.personal_tab };
	int[] tab_clicked = {R.drawable.blackboard_clicked_tab,R.drawable.forum_clicked_tab,R.drawable.publish_tab,R.drawable.notification_clicked_tab, R.drawable.personal_clicked_tab};
	/**
	 * Index of the last content tab shown, starting at 0 (Blackboard); onTabChanged jumps back to
	 * it when Publish is tapped.
	 */
	int currentTab;
	LinearLayout linear_publish;
	boolean doubleBackToExitPressedOnce = false;
	LocationManager locationManager;
	/**
	 * Swipe handlers that dispatchTouchEvent offers every touch to, managed through
	 * registerMyTouchListener and unRegisterMyTouchListener.
	 */
	private ArrayList<OnSwipeTouchListener> myTouchListeners = new ArrayList<OnSwipeTouchListener>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		// Order matters: registerID creates mQueue and linear_publish, which initTabHost's
		// listeners and get_notification_count rely on.
		registerID();
		initTabHost();
		loginIM();
		get_notification_count(this);
		userLocationTimer();
	}
	
	/**
	 * On the first run only, marks the blackboard for refresh, clears the stored flag so this
	 * happens once, and opens Tutorial with lastPageBack set.
	 */
	public void checkTutorial(){
		Boolean isFirstTutorial = SharedPreferencesUtil.getIsFirstTutorial();
        if (isFirstTutorial) {
        	BlackboardFragment.isNeedRefresh=true;
        	SharedPreferencesUtil.setIsFirstTutorial(false);
        	Bundle b=new Bundle();
        	b.putBoolean("lastPageBack", true);
            IntentUtil.startActivityWithBundle(this, Tutorial.class, b);
        }
	}
	
	public void registerID(){
		mQueue = Volley.newRequestQueue(this);
		linear_publish=(LinearLayout)findViewById(R.id.linear_publish);
		// Tapping the publish menu's own background closes it.
		linear_publish.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				linear_publish.setVisibility(View.GONE);
			}
		});
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
	}
	
	public void initTabHost(){
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
						
		// Each tab gets its own inflated indicator view holding its icon.
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.item_main_tab, null);
		ImageView iv = (ImageView) tabIndicator.findViewById(R.id.iv_main_tab);
		// Blackboard is the first tab and so the initially selected one, which is why it alone
		// starts with its clicked icon.
		iv.setImageBitmap(ImageUtil.getLocalBitmap(this, tab_clicked[0]));
		tabHost.addTab(tabHost.newTabSpec("Blackboard").setIndicator(tabIndicator),
				BlackboardFragment.class, null);
		tabIndicator = LayoutInflater.from(this).inflate(R.layout.item_main_tab, null);
		iv = (ImageView) tabIndicator.findViewById(R.id.iv_main_tab);
		iv.setImageBitmap(ImageUtil.getLocalBitmap(this, tab[1]));
		tabHost.addTab(tabHost.newTabSpec("Forum").setIndicator(tabIndicator),
				ForumFragment.class, null);
		tabIndicator = LayoutInflater.from(this).inflate(R.layout.item_main_tab, null);
		iv = (ImageView) tabIndicator.findViewById(R.id.iv_main_tab);
		iv.setImageBitmap(ImageUtil.getLocalBitmap(this, tab[2]));
		// the publish tab only toggles the publish menu
		iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(linear_publish.getVisibility()==View.GONE){
					linear_publish.setVisibility(View.VISIBLE);
				}else{
					linear_publish.setVisibility(View.GONE);
				}
				
			}
		});
		// A null fragment class gives this tab no content; onTabChanged switches straight back to
		// the previous tab.
		tabHost.addTab(tabHost.newTabSpec("Publish").setIndicator(tabIndicator),
				null, null);
		tabIndicator = LayoutInflater.from(this).inflate(R.layout.item_main_tab, null);
		iv = (ImageView) tabIndicator.findViewById(R.id.iv_main_tab);
		iv.setImageBitmap(ImageUtil.getLocalBitmap(this, tab[3]));
		// Only the Notice indicator's badge view is kept, since it is the one that shows the
		// unread count.
		tv_notification_count = (TextView)tabIndicator.findViewById(R.id.tv_notification_count);
		tabHost.addTab(tabHost.newTabSpec("Notice").setIndicator(tabIndicator),
				NoticeFragment.class, null);
		tabIndicator = LayoutInflater.from(this).inflate(R.layout.item_main_tab, null);
		iv = (ImageView) tabIndicator.findViewById(R.id.iv_main_tab);
		iv.setImageBitmap(ImageUtil.getLocalBitmap(this, tab[4]));
		tabHost.addTab(tabHost.newTabSpec("Personal").setIndicator(tabIndicator),
				PersonalFragment.class, null);
								
        tabHost.getTabWidget().setDividerDrawable(null);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {					
				try{
				
					// Redraws every icon: the selected index gets its tab_clicked image, the rest
					// their tab image; for example, selecting index 3 highlights Notice only.
					int index = tabHost.getCurrentTab();
		            int count = tabHost.getTabWidget().getChildCount();
		            for (int i = 0; i < count; i++) {
		                ImageView iv = (ImageView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.iv_main_tab);
		                if (index == i) {
		                    iv.setImageBitmap(ImageUtil.getLocalBitmap(MainActivity.this,tab_clicked[i]));
		                } else {
		                    iv.setImageBitmap(ImageUtil.getLocalBitmap(MainActivity.this,tab[i]));
		                }
		             }
		           
		            // the publish tab has no content, so return to the previous tab
		            if(tabHost.getCurrentTabTag().equals("Publish")){
		            	// Switching back fires this listener again with the restored index, which
		            	// redraws the icons for that tab.
		            	tabHost.setCurrentTab(currentTab);
		            }else{
		            	// Opening Notice hides the badge; going to any other content tab fetches a
		            	// fresh count.
		            	if(tabHost.getCurrentTabTag().equals("Notice")){
		            		tv_notification_count.setVisibility(View.GONE);
		            	}else{
		            		get_notification_count(MainActivity.this);	           		            		
		            	}
		            	// Only content tabs are recorded, so currentTab never points at Publish.
		            	currentTab=index;
		            	hiddenButton();
		            }
				
	            }catch(Exception e){
	            	e.printStackTrace();
	            }
			}
		});
	}
	
	/**
	 * Does nothing when no IM id is stored; if the chat SDK is already logged in it only loads
	 * conversations, otherwise it logs in with the stored id and key and loads conversations on
	 * the UI thread on success. Progress and errors are not acted on.
	 */
	public void loginIM() {
		if (SharedPreferencesUtil.getImID() !=null) {
			if (EMChat.getInstance().isLoggedIn()) {
				EMChatManager.getInstance().loadAllConversations();
			} else {
				
				EMChatManager.getInstance().login(
						SharedPreferencesUtil.getImID(),
						SharedPreferencesUtil.getSecretKey(),
						new EMCallBack() {// 回调
							@Override
							public void onSuccess() {
								runOnUiThread(new Runnable() {
									public void run() {
										EMChatManager.getInstance().loadAllConversations();
									}
								});

							}

							@Override
							public void onProgress(int progress, String status) {

							}
							@Override
							public void onError(int code, String message) {

							}
						});
			}

		}
	}
	
	
	public void hiddenButton(){
		if(linear_publish.getVisibility()==View.VISIBLE){
			linear_publish.setVisibility(View.GONE);
		}
	}
	
    public void registerMyTouchListener(OnSwipeTouchListener listener){    	
    	myTouchListeners.add(listener);
    }
    public void unRegisterMyTouchListener(OnSwipeTouchListener listener){
    	myTouchListeners.remove(listener);
    }
		
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	try{
    		// a tap outside the publish menu and the tab bar closes the menu
    		if(ev.getAction()==MotionEvent.ACTION_UP){
    			if(!ViewUtil.isPointInsideView(ev.getRawX(), ev.getRawY(), linear_publish)){
    				if(!ViewUtil.isPointInsideView(ev.getRawX(), ev.getRawY(), tabHost.getTabWidget())){
    					hiddenButton();
    				}
    			}
    		}
	        // Each swipe listener is called with a null view; the first one returning true
	        // consumes the event and stops normal dispatch.
	        for (OnSwipeTouchListener listener : myTouchListeners) {
	        	if(listener.onTouch(null, ev)){
	        		return true;
	        	}
	        }
	
	        return super.dispatchTouchEvent(ev);
    	}catch(Exception e){
    		return true;
    	}
        
    }
    
    /**
     * Fetches the server's unread notification count, adds the unread chat count and shows the sum
     * on the Notice badge.
     */
    public static void get_notification_count(Context ctx){
		// Cancels any pending count request tagged with the same context (the tag is set below),
		// so only the latest request can update the badge.
		mQueue.cancelAll(ctx);
		String link = StringUtil.server() + "/api/UserNotification/getUnReadNotificationCount?userID=" + SharedPreferencesUtil.getUserID();

		HttpRequest get_count_request = new HttpRequest(ctx, link,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							
							int unreadMsg=getUnreadImMsgCountTotal();
							int count = Integer.parseInt(response);
							int totalCount=unreadMsg+count;
							// Example: server reports 3 and chat has 2 unread, so the badge shows
							// "5"; 100 or more shows "99+", and 0 hides the badge. A non-numeric
							// response is caught and leaves the badge unchanged.
							if (totalCount != 0) {
								tv_notification_count.setVisibility(View.VISIBLE);
								if (totalCount >= 100) {
									tv_notification_count.setText("99+");
								} else {
									tv_notification_count.setText(""
										+ totalCount);
								}
							} else {
								tv_notification_count.setVisibility(View.GONE);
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
		get_count_request.setTag(ctx);
		mQueue.add(get_count_request);
	}
    
    /**
     * Returns all unread chat messages minus those in chat-room conversations, or 0 when not
     * logged in; for example, 10 unread with 4 in chat rooms gives 6.
     */
    public static int getUnreadImMsgCountTotal() {
		int unreadMsgCountTotal = 0;
		int chatroomUnreadMsgCount = 0;
		if (EMChat.getInstance().isLoggedIn()) {
			unreadMsgCountTotal = EMChatManager.getInstance().getUnreadMsgsCount();
			for (EMConversation conversation:EMChatManager.getInstance().getAllConversations().values()){
				if(conversation.getType() == EMConversation.EMConversationType.ChatRoom)
				chatroomUnreadMsgCount=chatroomUnreadMsgCount+conversation.getUnreadMsgCount();
			}
		}
	
		return unreadMsgCountTotal-chatroomUnreadMsgCount;
	}
    
    /**
     * One-shot listener: it unregisters itself on the first fix, so each timer tick uploads at
     * most one location.
     */
    LocationListener locationListener = new LocationListener() {
	    public void onLocationChanged(Location loc) { 
	    	 double Latitude = loc.getLatitude();  
	           double Longitude = loc.getLongitude();
	           locationManager.removeUpdates(this);
	           updateUserLocation(Latitude,Longitude);
	    }   
	    public void onProviderDisabled(String provider) { }    
	    public void onProviderEnabled(String provider) { } 
	    public void onStatusChanged(String provider, int status, Bundle extras) { } 
	};

	/**
	 * Ticks immediately and then every 300000 ms (five minutes); the request is made on the UI
	 * thread so updates arrive on the main looper, and nothing happens on a tick when the network
	 * provider is disabled.
	 */
	public void userLocationTimer(){
		Timer timer = new Timer();  
		timer.schedule(new TimerTask() {  
		    @Override  
		    public void run() {  
		    	runOnUiThread(new Runnable() {
					public void run() {
						boolean isNetworkEnabled = locationManager
			    		  .isProviderEnabled(LocationManager.NETWORK_PROVIDER); 
			    		    if (isNetworkEnabled) { 
			    		        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,  
			  			              locationListener); 
			    		    }
					}
		    	});
		    }
		}, 0, 300000);     
	}
	
	/**
	 * Sends the coordinates as query parameters of a POST through the shared queue; the response
	 * and any error are ignored.
	 */
	public void updateUserLocation(double latitude, double longitude){
		String link = StringUtil.server() + "/api/User/updateUserLocation?userID="
				+ SharedPreferencesUtil.getUserID()+"&latitude="+latitude+"&longitude="+longitude;
		Log.d("",link);

		HttpRequest updateUserLocation = new HttpRequest(this, Request.Method.POST, link,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				}, true);
		mQueue.add(updateUserLocation);
 

	}
	
    /**
     * The photo path is kept in image_uri because the camera writes to the EXTRA_OUTPUT file, and
     * onActivityResult reads that field rather than the result intent.
     */
    public void from_camera(View v){
		try{
			Intent intent_camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String filename = "IMG_"+System.currentTimeMillis() + ".jpg";
			File file = new File(Environment.getExternalStorageDirectory()+"/NightCat", filename);
			image_uri = Uri.fromFile(file);
			intent_camera.putExtra(MediaStore.EXTRA_OUTPUT, image_uri);
			startActivityForResult(intent_camera, REQUEST_CODE_TAKE_PHOTO);
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(this, "无法开启相机", Toast.LENGTH_SHORT).show();
		}
		
	}
    
    public void from_gallery(View v){
		try{
			Intent i = new Intent(Intent.ACTION_PICK,  android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, REQUEST_CODE_FROM_GALLERY);
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(this, "无法开启相册", Toast.LENGTH_SHORT).show();
		}
		
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	
		// The publish menu is closed whatever the outcome; results other than RESULT_OK do nothing
		// more.
		hiddenButton();
		if(resultCode==RESULT_OK){
			if(requestCode == REQUEST_CODE_FROM_GALLERY){
				Bundle b = new Bundle();
				b.putString("type", "create");
				// Gallery results carry the picked image as the intent's data URI.
				b.putString("imageUri", data.getData().toString());
				IntentUtil.startActivityWithBundle(this, CreateBlackboardActivity.class, b);
			}else if(requestCode == REQUEST_CODE_TAKE_PHOTO){
				Bundle b = new Bundle();
				b.putString("type", "create");
				b.putString("imageUri", image_uri.toString());
				IntentUtil.startActivityWithBundle(this, CreateBlackboardActivity.class, b);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    
	@Override
	public void onBackPressed() {
		// Exit needs two back presses within 2000 ms: the first shows the hint and arms the flag,
		// which the delayed runnable clears; a second press in time starts ForExit and finishes
		// this activity.
		if (doubleBackToExitPressedOnce) {
			IntentUtil.startNewActivity(this, ForExit.class);
			super.onBackPressed();
			return;
		}
		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, ResourceUtil.get_str(R.string.toast_hint_push_back_again), Toast.LENGTH_SHORT)
				.show();

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		return false;
	}
	
	@Override
	public void onResume() {
		MobclickAgent.onResume(this);
		// Same icon redraw as onTabChanged, reapplied when the screen returns to the foreground.
		int count = tabHost.getTabWidget().getTabCount();
        for (int i = 0; i < count; i++) { 
        		ImageView iv = (ImageView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.iv_main_tab);
        	if (tabHost.getCurrentTab() == i) {
        		iv.setImageBitmap(ImageUtil.getLocalBitmap(MainActivity.this,tab_clicked[i]));
            } else {
                iv.setImageBitmap(ImageUtil.getLocalBitmap(MainActivity.this,tab[i]));
            }
         }
		refreshUI();
		
		EMChatManager.getInstance().activityResumed();
		DemoHXSDKHelper sdkHelper = (DemoHXSDKHelper) DemoHXSDKHelper.getInstance();
        sdkHelper.pushActivity(MainActivity.this);
		// Listens for new, offline and conversation-list events; this registration and
		// pushActivity are undone in onStop.
		EMChatManager.getInstance().registerEventListener(this,
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage, EMNotifierEvent.Event.EventOfflineMessage, EMNotifierEvent.Event.EventConversationListChanged });

		
		super.onResume();
	}
	
	 /**
	  * On the Notice tab the fragment refreshes its own count; on any other tab the badge count is
	  * fetched again.
	  */
	 public void refreshUI() {
     	if(tabHost.getCurrentTabTag().equals("Notice")){
     		NoticeFragment noticeFragment= (NoticeFragment) getSupportFragmentManager().findFragmentByTag("Notice");
     		noticeFragment.get_notification_count();
     	}else{
     		get_notification_count(this);
     	}
       }
	 
	 @Override
	 protected void  onNewIntent(Intent intent) { 
		 
		 super.onNewIntent(intent);
	 }
	 
	@Override
	 protected void onStop() {
		 EMChatManager.getInstance().unregisterEventListener(this);
		 DemoHXSDKHelper sdkHelper = (DemoHXSDKHelper) DemoHXSDKHelper.getInstance();
	
	     sdkHelper.popActivity(this);
		super.onStop();
	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		// All three events refresh the count; only a new message also goes through the notifier.
		switch (event.getEvent()) {
		case EventNewMessage:
			
			EMMessage message = (EMMessage) event.getData();

			// 提示新消息
			HXSDKHelper.getInstance().getNotifier().onNewMsg(message);
            
			refreshUI();
			break;
		case EventOfflineMessage:
			refreshUI();
			break;
		case EventConversationListChanged:
			refreshUI();
			break;
		default:
			break;
		}
	}
	 
	@Override
	public void onPause() {
		super.onPause();
		 MobclickAgent.onPause(this);
	}
	 
	 
}
