/*
 * Shows one help screen whose title comes from the "title" extra and whose picture is chosen from
 * the "tag" extra, defaulting to 1; the left button acts as Back.
 */
package com.alneza.blen.activities.main;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.alneza.blen.BLENActivity;
import com.alneza.blen.R;
import com.alneza.blen.views.BLENTextView;

public class ActivityHelp extends BLENActivity {
	private ImageView image;
	private ImageView image2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_help);
		image = (ImageView)findViewById(R.id.helpImage);
		image2 = (ImageView)findViewById(R.id.helpImage2);
		
		setImage(getIntent().getIntExtra("tag", 1));
		
		BLENTextView text = (BLENTextView)findViewById(R.id.helpTitle);
		text.setText(getIntent().getStringExtra("title"));
	}

	private void setImage(int tag) {
		// Hidden first so only tag 10 shows the second image.
		image2.setVisibility(View.GONE);
		// Tag 1 and any tag without a case, such as 0 or 13, keep this default. Example: tag 4
		// selects _42_help_5 and tag 5 selects _42_help_4.
		int resId = R.drawable._42_help_1;
		switch (tag) {
		case 2: resId = R.drawable._42_help_2; break;
		case 3: resId = R.drawable._42_help_3; break;
		case 4: resId = R.drawable._42_help_5; break;
		case 5: resId = R.drawable._42_help_4; break;
		case 6: resId = R.drawable._42_help_6; break;
		case 7: resId = R.drawable._42_help_7; break;
		case 8: resId = R.drawable._42_help_8; break;
		case 9: resId = R.drawable._42_help_9; break;
		case 10: 
			image2.setVisibility(View.VISIBLE);
			image2.setVisibility(View.VISIBLE);
			resId = R.drawable._42_help_11_1;
			break;
		case 11: resId = R.drawable._42_help_12; break;
		case 12: resId = R.drawable._42_help_13; break;
		
		}
		
		image.setBackgroundResource(resId);
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public void onClickedLeftButton(View v) {
		onBackPressed();
	}
}
