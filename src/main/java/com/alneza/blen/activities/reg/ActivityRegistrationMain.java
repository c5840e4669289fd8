/*
 * Runs an eight-page registration wizard in a swipeable pager. Its page fragments hold a
 * back-reference to this activity and write the lock name and the location into its public fields.
 * The page-scroll callback acts as the gatekeeper: it pushes the user back from page 2 while the
 * lock name is empty, shows location alerts and briefly locks paging on page 3, and on page 7
 * either demands a location or starts Bluetooth setup. The left and right buttons step through the
 * same pages, and the dot indicator image is chosen from the page number.
 */
package com.alneza.blen.activities.reg;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.alneza.blen.BLENActivity;
import com.alneza.blen.R;
import com.alneza.blen.database.Location;
import com.alneza.blen.utils.DialogManager;

public class ActivityRegistrationMain extends BLENActivity {
	private SectionsPagerAdapter mAdapter;
	private CustomViewPager mViewPager;
	private int currentPage;
	/**
	 * Set once Bluetooth setup has started from page 7, so later scroll callbacks on that page
	 * don't start it again; nothing shown here clears it.
	 */
	protected boolean alreadyStart;
	private ImageView imagePage;
	private ActivityRegistrationMain self;
	/**
	 * Limits the page-3 alerts to one showing per pass; scrolling back to page 0 resets it.
	 */
	private boolean shownOnce;
	private Dialog locationDialog;
	private Dialog keyNameMissingDialog;
	private boolean keyNameMissingDialogShown;
	// To show location missing alert once we clicked
	private boolean locationMissingDialogShown;
	/**
	 * The page-7 fragment, assigned by the adapter when it builds page 7, or created in the scroll
	 * callback if the adapter has not built it yet.
	 */
	private FragementReg8 fragment8;
	/**
	 * Holds the trimmed text written by the name-entry fragment; an empty value blocks moving past
	 * page 2.
	 */
	public String lockName = "";
	public Location location;
	public Button regMainButtonRight;
	public Bitmap selectedBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg_main);

		self = this;
		mAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (CustomViewPager) findViewById(R.id.regMain_Intro_pager);
		mViewPager.setAdapter(mAdapter);
		imagePage = (ImageView) findViewById(R.id.regMainImagePage);
		regMainButtonRight = (Button) findViewById(R.id.regMainButtonRight);
		
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// onPageScrolled fires many times per swipe, so once-only flags guard the alerts
				// below; returning to the first page rearms them.
				if (position == 0) {
					keyNameMissingDialogShown = false;
					shownOnce = false;
					locationMissingDialogShown = false;
				}
				currentPage = position;
				// key name missing
				if (currentPage == 2) {
						if (lockName.length() < 1) {
							// Queues a second, animated jump back to page 1 after 500 ms, on top
							// of the immediate jump below.
							mViewPager.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									mViewPager.setCurrentItem(1, true);
								}
							}, 500);
							// If the alert from an earlier callback is still open, only the
							// delayed jump back is queued.
							if (keyNameMissingDialog != null && keyNameMissingDialog.isShowing()) {
								return;
							}
							keyNameMissingDialog = DialogManager.showOKDialog(
									ActivityRegistrationMain.this,
									R.string.alert_title_alert,
									R.string.script_6_4);
							mViewPager.setCurrentItem(position - 1);
							// The dot image is set here because the return skips the general
							// indicator update at the end of the method.
							imagePage.setBackgroundResource(R.drawable._03_dots2);
							return;
						}
				} else if (currentPage == 3) {
					//Location alert message
					if (shownOnce) {
						return;
					}
					shownOnce = true;
					// Check gps is enabled or not & according to fire event
					LocationManager lm = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
					if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						// GPS is disabled; tell the user.
						View.OnClickListener listener = new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								// The field is read when the user clicks, by which time the
								// showOKDialog call below has assigned it.
								locationDialog.dismiss();
							}
						};
						locationDialog = DialogManager.showOKDialog(
								ActivityRegistrationMain.this,
								R.string.alert_title_alert,
								R.string.gps_disable_alert,
								listener);
					}
					DialogManager.showOKDialog(self,
							R.string.alert_title_alert,
							R.string.location_request_alert);
					// Locks paging and shows a progress indicator for 2000 ms, then restores both.
					mViewPager.setPagingEnabled(false);
					showProgress(ActivityRegistrationMain.this);
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							hideProgress(ActivityRegistrationMain.this);
							mViewPager.setPagingEnabled(true);
						}
					}, 2000);
				} else if (currentPage == 7 && !alreadyStart) {
					// With no location, the first attempt shows an alert and jumps back four
					// pages, from 7 to 3, where the location alerts live; later attempts fall
					// through and start setup.
					if (location == null && !locationMissingDialogShown) {
						locationMissingDialogShown = true;
						DialogManager.showOKDialog(ActivityRegistrationMain.this,
								R.string.alert_title_alert,
								R.string.label_description);
						mViewPager.setCurrentItem(currentPage - 4);
						imagePage.setBackgroundResource(R.drawable._03_dots4);
						return;
					}
					mViewPager.setPagingEnabled(false);
					alreadyStart = true;
					if (fragment8 == null) {
						fragment8 = new FragementReg8();
						fragment8.regMain = self;
					}
					fragment8.setupBluetooth();
				}
				
				// Indicator images are numbered from 1, so page 0 maps to _03_dots1 and page 7 to
				// _03_dots8.
				String imageName = "_03_dots"+(currentPage + 1);
				int id = self.getResources().getIdentifier(imageName, "drawable", getPackageName());
				imagePage.setBackgroundResource(id);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
	}

	public void onClickedRightButton(View view) {
		moveToNextPage();
	}
	/**
	 * Called by the right button and by the first two fragments. Whether the button is enabled
	 * depends on the page being left: on page 1 it is enabled only when a lock name exists. On
	 * page 2 with no name, it shows the alert and steps back to page 1. Page 7 is the last page,
	 * so nothing happens there.
	 */
	public void moveToNextPage() {
		int currentPagePointer = mViewPager.getCurrentItem();
		if (currentPagePointer == 1) {
			if (lockName.length() < 1) {
				regMainButtonRight.setEnabled(false); 
			} else {
				regMainButtonRight.setEnabled(true);
			}
		} else {
			regMainButtonRight.setEnabled(true);
		}
		
		if (currentPagePointer == 2) {
			if (lockName.length() < 1) {
				DialogManager.showOKDialog(ActivityRegistrationMain.this,
						R.string.alert_title_alert, R.string.script_6_4);
				mViewPager.setCurrentItem(currentPagePointer - 1);
				imagePage.setBackgroundResource(R.drawable._03_dots2);
				return;
			}
		} else if (currentPagePointer == 7) {
			// Stay on same page
			return;
		}
		mViewPager.setCurrentItem(currentPagePointer + 1);
	}

	/**
	 * On the first and last pages the left button acts as the system back action; on every other
	 * page it goes back one page.
	 */
	public void onClickedLeftButton(View view) {
		if (mViewPager.getCurrentItem() == 0 || mViewPager.getCurrentItem() == 7) {
			self.onBackPressed();
		} else {
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
		}
	}

	private void turnGPSOn() {
		String provider = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		if (!provider.contains("gps")) { // if gps is disabled
			final Intent poke = new Intent();
			poke.setClassName("com.android.settings",
					"com.android.settings.widget.SettingsAppWidgetProvider");
			poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
			poke.setData(Uri.parse("3"));
			sendBroadcast(poke);
		}
		
	}

	private void turnGPSOff() {
		String provider = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (provider.contains("gps")) { // if gps is enabled
			final Intent poke = new Intent();
			poke.setClassName("com.android.settings",
					"com.android.settings.widget.SettingsAppWidgetProvider");
			poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
			poke.setData(Uri.parse("3"));
			sendBroadcast(poke);
		}
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	private class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * The page order does not follow the class numbers: page 3 is FragementReg7, pages 4 and 5
		 * get no activity reference, and page 7 is stored in fragment8 for the scroll callback.
		 */
		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				FragementReg1 fragment1 = new FragementReg1();
				fragment1.regMain = self;
				return fragment1;
			case 1:
				FragementReg2 fragment2 = new FragementReg2();
				fragment2.regMain = self;
				return fragment2;
			case 2:
				FragementReg3 fragment3 = new FragementReg3();
				fragment3.regMain = self;
				return fragment3;
			case 3:
				FragementReg7 fragment7 = new FragementReg7();
				fragment7.regMain = self;
				return fragment7;

			case 4:
				return new FragementReg4();
			case 5:
				return new FragementReg5();
			case 6:
				FragementReg6 fragment6 = new FragementReg6();
				fragment6.regMain = self;
				return fragment6;
			case 7:
				fragment8 = new FragementReg8();
				fragment8.regMain = self;
				return fragment8;

			default:
				return null;
			}
		}

		@Override
		public int getCount() {
			// Show 8 total pages.
			return 8;
		}
	}

}
