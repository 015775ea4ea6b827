/*
 * Shows a pager of five tutorial images with a row of dots that tracks the current page. onCreate
 * builds the views and pager before reading the isLoginPage flag from the intent; when it is set
 * the back icon is hidden and the exit is a drag past the last page, which marks the tutorial as
 * seen and finishes. The page-change listener shares lastPageChange between its scroll-state and
 * scroll callbacks to detect that drag. Resume and pause report page start and end to the
 * analytics agent.
 */
package com.raldedex.nightcat.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.raldedex.nightcat.R;
import com.raldedex.nightcat.adapter.TutorialAdapter;
import com.raldedex.nightcat.util.SharedPreferencesUtil;
import com.umeng.analytics.MobclickAgent;

public class Tutorial extends Activity{
	private ViewPager viewPager;
	private ImageView[] imageViews;
	private ViewGroup viewGroup;
	TutorialAdapter adapter;
	boolean isLoginPage;
	
	/**
	 * The length of this array sets both the pager's pages and the number of dots.
	 */
	private int[] imgResources = new int[]{R.drawable.tutorial_1, R.drawable.tutorial_2, R.drawable.tutorial_3, R.drawable.tutorial_4, R.drawable.tutorial_5};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);
		registerID();
		initViewPager();
		getPassData();
	}
	
	public void registerID(){
		viewGroup = (ViewGroup)findViewById(R.id.viewGroup);
		viewPager = (ViewPager)findViewById(R.id.guidePages);
	}
	
	public void initViewPager(){
		viewGroup = (ViewGroup) findViewById(R.id.viewGroup);
		viewPager = (ViewPager) findViewById(R.id.guidePages);
		adapter = new TutorialAdapter(Tutorial.this, imgResources);
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new PagerChangeListener());
		
		// One dot per image, the first marked selected to match the pager's initial page 0.
		imageViews = new ImageView[imgResources.length];
		for (int i = 0; i < imgResources.length; i++) {
			ImageView imageView = new ImageView(Tutorial.this);
			imageViews[i] = imageView;
			if (i == 0) {
				imageViews[i].setImageResource(R.drawable.dots_selected);
			} else {
				imageViews[i].setImageResource(R.drawable.dots);
			}
			viewGroup.addView(imageViews[i]);
		}
	}
	
	public void getPassData(){
		// getBoolean yields false when the key is absent, so the back icon stays visible unless a
		// caller asks otherwise.
		isLoginPage = getIntent().getExtras().getBoolean("isLoginPage");	
		if(isLoginPage){
			findViewById(R.id.iv_back).setVisibility(View.GONE);
		}
	}
	
	/**
	 * True only while a drag has started on the last page; onPageScrolled reads it.
	 */
	boolean lastPageChange = false;
	
	private class PagerChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
			int lastIdx = adapter.getCount() - 1;
			int curItem = viewPager.getCurrentItem();

			// Example: with five images lastIdx is 4; a drag starting on page 4 sets the flag,
			// while any other state or page clears it.
			if(curItem == lastIdx && state == ViewPager.SCROLL_STATE_DRAGGING){
				lastPageChange = true;
			}
			else{
				lastPageChange = false;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
			int lastIdx = adapter.getCount() - 1;
			// dragging past the last page closes the tutorial when opened from login
			if (lastPageChange && position == lastIdx && isLoginPage) {
				// Clearing the flag before finishing records that the tutorial has been shown.
				SharedPreferencesUtil.setIsFirstTutorial(false);
				finish();
			}
		}

		@Override
		public void onPageSelected(int page) {
			// Resets every dot to unselected and highlights only the dot for the new page.
			for (int i = 0; i < imageViews.length; ++i) {
				if (page != i) {
					imageViews[i].setImageResource(R.drawable.dots);
				} else {
					imageViews[page].setImageResource(R.drawable.dots_selected);
				}
			}
		}
	}
	
	public void back(View v){
		finish();
	}
	
	public void onResume() {
		super.onResume();
		// The same fixed page name is used in onPause so each start pairs with an end.
		MobclickAgent.onPageStart("备课教学");
	    MobclickAgent.onResume(this);
	}
	
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPageEnd("备课教学");
	    MobclickAgent.onPause(this);
	}
}
