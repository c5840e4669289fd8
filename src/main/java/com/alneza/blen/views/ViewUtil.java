/*
 * Shows and hides a full-screen progress overlay on an activity, and shows an alert-style custom
 * toast. The overlay is held in one static field, so hideProgress can remove only the most
 * recently shown overlay. Showing twice without hiding leaves the earlier one on screen. All three
 * methods touch views and must run on the main thread.
 */
package com.alneza.blen.views;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alneza.blen.BLENApplication;
import com.alneza.blen.R;

public class ViewUtil {
	private static View view;
	
	public static void showProgress(Activity activity){
		if(activity == null) return;
		LayoutInflater inflater = activity.getLayoutInflater();

		ViewGroup layout = (ViewGroup) activity.findViewById(R.id.progress);
		
		// With a non-null root, inflate attaches the layout to that root and returns the root. If
		// a progress view is already on screen, adding it again throws because it has a parent,
		// and the catch absorbs that.
		view = inflater.inflate(R.layout.progress, layout);
		
		try {
			
			activity.addContentView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
			// swallow touches so the views behind the progress overlay stay inactive
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			
		} catch (Exception e) {
		}
	}

	public static void hideProgress(Activity activity){
		
		// Removes the last overlay whatever activity is passed. The cast requires its parent to be
		// a FrameLayout, and any failure, such as no overlay ever shown, is ignored.
		try {
					((FrameLayout)view.getParent()).removeView(view);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Reuses the alert layout with its two-button row hidden and shows it as a long toast centred
	 * on screen. Nothing happens when there is no current activity.
	 */
	public static void showNotificationToast(String moduleAddress, String message){
		if(BLENApplication.getApp().getCurrentActivity() == null) return;
		LayoutInflater inflater = BLENApplication.getApp().getCurrentActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.ok_toast, (ViewGroup)BLENApplication.getApp().getCurrentActivity().findViewById(R.id.toast_layout_root));
		
		((BLENTextView) layout.findViewById(R.id.alert_details)).setText(message);
		((BLENTextView) layout.findViewById(R.id.alert_title)).setText(R.string.alert_title_alert);
		
		((LinearLayout) layout.findViewById(R.id.twoButtons)).setVisibility(View.GONE);
		
		Toast toast = new Toast(BLENApplication.getApp().getCurrentActivity());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
}
