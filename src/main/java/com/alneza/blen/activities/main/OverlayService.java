/*
 * Started service that draws a two-button alert as a system overlay window above other apps and
 * the lock screen. Each start command replaces the current overlay. Yes, No, or a tap anywhere on
 * the layout removes it, and so does destroying the service. mView and mWindowManager are the
 * shared state that ties showing to hiding.
 */
package com.alneza.blen.activities.main;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.alneza.blen.R;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.views.BLENTextView;
import com.alneza.blen.views.CButton;

public class OverlayService extends Service {

    private static final String TAG = "OverlayService";
    WindowManager mWindowManager;
    View mView;
    Animation mAnimation;

    public OverlayService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command shows the overlay anew; one already showing is removed first.
        showDialog();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Inflates the dialog layout, fills in the fixed title and message, wires every tap to
     * hideDialog, and adds the view to the window manager.
     */
    private void showDialog() {

        // Removes any overlay still attached, so that at most one view is added at a time.
        hideDialog();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        final View layout = inflater.inflate(R.layout.ok_dialog,null);
        // The overlay window type depends on the platform level: TYPE_APPLICATION_OVERLAY from
        // Android O onward, and TYPE_PHONE before that.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                0,
                0,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.RGBA_8888
                );

        BLENTextView text = (BLENTextView) layout.findViewById(R.id.alert_details);
        text.setText(R.string.will_you_like_to_open_toast);
        BLENTextView title = (BLENTextView) layout.findViewById(R.id.alert_title);
        title.setText(R.string.alert_title_alert);

        // Hides the single-button row, so only the Yes and No pair is shown.
        LinearLayout oneLayout = (LinearLayout) layout.findViewById(R.id.oneButtons);
        oneLayout.setVisibility(View.GONE);

        CButton yes = (CButton) layout.findViewById(R.id.alert_yes);
        CButton no = (CButton) layout.findViewById(R.id.alert_cancel);

        yes.setClickable(true);
        no.setClickable(true);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDialog();
                ILog.d("Clicked yes");
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDialog();
                ILog.d("Clicked NO");
            }
        });

        // A tap anywhere on the layout also closes the overlay.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDialog();
                ILog.d("Clicked view");
            }
        });

        mView = layout;
        mWindowManager.addView(layout,params);
    }

    /**
     * Does nothing if no overlay is showing. Clearing mView afterwards makes repeated calls
     * harmless.
     */
    private void hideDialog(){
        if(mView != null && mWindowManager != null) {
            mWindowManager.removeView(mView);
            mView = null;
        }
    }

    @Override
    public void onDestroy() {
        // Removes the overlay before the service ends, so the view is not left attached to the
        // window manager.
        hideDialog();
        super.onDestroy();
    }

}
