/*
 * Runs an eight-page swipeable intro with a dot image tracking the page, then checks the device
 * and opens the main key list. The right button and a swipe past the last page both reach
 * onClickedRightButton. That method pages forward or, on page 7, starts validateAppRequirement,
 * where each failed check shows a dialog that reruns the chain on dismissal until gotoMain or
 * finish. With the helpMode extra the last page is a dead end, so the intro can be browsed without
 * leaving.
 */
package com.alneza.blen.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.alneza.blen.BLENActivity;
import com.alneza.blen.R;
import com.alneza.blen.activities.main.MainKeyListActivity;
import com.alneza.blen.le.BleUtil;
import com.alneza.blen.utils.DialogManager;
import com.alneza.blen.utils.ILog;

public class ActivityIntro extends BLENActivity {
	
	/**
	 * Counts consecutive onPageScrolled calls that report page 7; any other position resets it to
	 * 0.
	 */
	private int lastCount;
	/**
	 * True when opened with the helpMode extra; then page 7 neither auto-advances nor runs the
	 * requirement checks.
	 */
	private boolean helpMode;
	
	private ScreenSlidePagerAdapter mAdapter;
	private ViewPager mViewPager;
	private ActivityIntro self;
	private ImageView imagePage;
	
	/**
	 * Latch that lets the automatic advance fire only once per stay on page 7.
	 */
	private boolean done = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		
		self = this;
		mAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.intro_pager);
		mViewPager.setAdapter(mAdapter);
		imagePage = (ImageView) findViewById(R.id.imagePage);
		
		helpMode = (getIntent().getBooleanExtra("helpMode", false));
		
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Pages 0 to 7 map in order to the dot drawables _03_dots1 to _03_dots8.
				if(position==0)
				{
					imagePage.setBackgroundResource(R.drawable._03_dots1);					
				}
				if(position==1)
				{
					imagePage.setBackgroundResource(R.drawable._03_dots2);					
				}				
				if(position==2)
				{
					imagePage.setBackgroundResource(R.drawable._03_dots3);					
				}				
				if(position==3)
				{
					imagePage.setBackgroundResource(R.drawable._03_dots4);					
				}				
				if(position==4)
				{
					imagePage.setBackgroundResource(R.drawable._03_dots5);					
				}				
				if(position==5)
				{
					imagePage.setBackgroundResource(R.drawable._03_dots6);					
				}
				if(position==6)
				{
					imagePage.setBackgroundResource(R.drawable._03_dots7);					
				}
				if(position==7)
				{
					imagePage.setBackgroundResource(R.drawable._03_dots8);
					// Scrolling past the last page moves on automatically
					if(!helpMode) {
						// The first page-7 callback only sets lastCount to 1. The second makes it
						// 2, sets done and calls onClickedRightButton(null), which ignores its
						// view. Later callbacks keep counting, but done blocks a repeat.
						lastCount++;
						if(lastCount > 1 && (done == false)) {
							done = true;
							onClickedRightButton(null);
						}
					}
				}
				else {
					// Leaving page 7 rearms the counter and the latch for the next visit.
					lastCount = 0;
					done = false;
				}
			}

			@Override
			public void onPageSelected(int position) {
				
			}
        	
        });
	}
	/**
	 * Pages 0 to 6 step forward one page; page 7 starts the checks unless in help mode, where the
	 * tap does nothing.
	 */
	public void onClickedRightButton(View v) {
		int index = mViewPager.getCurrentItem();
		if(index < 7) {
			mViewPager.setCurrentItem(++index);
		}
		else {
			if(!helpMode) {
				validateAppRequirement();
			}
		}
	}
	
	/**
	 * The checks run in order: Bluetooth (where BLE is supported), then location, then BLE support.
	 * Each dismissal reruns the whole chain, so the dialog comes back until the setting is on. Only
	 * missing BLE support ends the activity.
	 */
	private void validateAppRequirement() {

		if(BleUtil.isBLESupported(self) && !new BleUtil(self).isBluetoothOn()) {
			// Dismissing reruns the chain from the top, so once Bluetooth is on the next run moves
			// on to the location check.
			DialogManager.showOKDialog(app.getCurrentActivity(), R.string.alert_title_alert, R.string.bluetooth_off_for_forground)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					validateAppRequirement();
				}
			});
			
		}
		else if(!isGPSEnable()) {			
			DialogManager.showOKDialog(app.getCurrentActivity(), R.string.alert_title_alert, R.string.gps_disable_alert)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					validateAppRequirement();
				}
			});
		}
		// If system does not support Bluetooth Low Energy feature, show message & exit.
		else if(!BleUtil.isBLESupported(self)) {
			DialogManager.showOKDialog(app.getCurrentActivity(), R.string.alert_title_alert, R.string.script_alert_74)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
		}
		
		else {
			gotoMain();	
		}
	}
	
	
	/**
	 * Any exception while getting the service or querying the GPS provider counts as disabled,
	 * which shows the location dialog again.
	 */
	private boolean isGPSEnable() {
		try {
			LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch(Exception e) {
			return false;
		}
	}
	
	private void gotoMain() { 
		Intent i = new Intent(getApplicationContext(), MainKeyListActivity.class);
		startActivity(i);
		// Finishing drops the intro from the back stack, so Back from the main screen does not
		// return here.
		finish();
	}
	
	public void onClickedLeftButton(View v) {
		int index = mViewPager.getCurrentItem();
		// On the first page Back is delegated and the method returns, so the index never goes
		// below 0.
		if(index == 0) {
			onBackPressed();
			return;
		}
		mViewPager.setCurrentItem(--index);
	}
	
	private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			ILog.d("Page index : "+position);
			switch (position) {
				case 0:
					return new FragementIntro1();
				case 1:
					return new FragementIntro2();
				case 2:
					return new FragementIntro3();
				case 3:
					return new FragementIntro4();
				case 4:
					return new FragementIntro5();				
				case 5:
					return new FragementIntro6();
				case 6:
					return new FragementIntro7();
				case 7:
					return new FragementIntro8();
				default:
					return null;
			}
		}

		@Override
		public int getCount() {
			// Must stay at 8 to match the cases in getItem and the page-7 checks in the listener
			// and right button; the null default is unreachable while it does.
			return 8;
		}

	}	
}
