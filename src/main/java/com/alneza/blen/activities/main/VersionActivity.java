/*
 * Screen that shows the installed app's version name, prefixed with "V ", read from the package
 * manager for this app's own package.
 */
package com.alneza.blen.activities.main;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.alneza.blen.BLENActivity;
import com.alneza.blen.R;
import com.alneza.blen.views.BLENTextView;

public class VersionActivity extends BLENActivity {

    private BLENTextView textVersion, textBuild;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.version);
        textVersion = findViewById(R.id.textVersion);
        textBuild = findViewById(R.id.textBuild);
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;

            textVersion.setText("V " + version);

            // The build label is filled in but then hidden, so only the version line is visible.
            textBuild.setText(R.string.test_version);
            textBuild.setVisibility(View.GONE);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Back action for the header's left button.
     */
    public void onClickedLeftButton(View v) {
        onBackPressed();
    }

}
