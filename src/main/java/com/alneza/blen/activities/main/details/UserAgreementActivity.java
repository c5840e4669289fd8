/*
 * Collects agreement to two terms, plus a third check that toggles both, and lets the user
 * continue only when both are agreed. onClick keeps agreedAll equal to agreedSmartliving and
 * agreedPrivacy taken together, and sets each check image to match its flag. The agree button
 * records the result in sm. On full agreement it starts LoginActivity with the key model from the
 * intent, then finishes this screen after 1000 ms.
 */
package com.alneza.blen.activities.main.details;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.alneza.blen.BLENActivity;
import com.alneza.blen.R;
import com.alneza.blen.activities.main.bridge.LoginActivity;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.DialogManager;

public class UserAgreementActivity extends BLENActivity implements View.OnClickListener {

	/**
	 * agreedAll is true exactly when both other flags are true; each onClick case keeps that rule.
	 */
	private boolean agreedAll;
	private boolean agreedSmartliving;
	private boolean agreedPrivacy;

	private ImageView agreeAllImage;
	private ImageView agreeSmartLiving;
	private ImageView agreePrivacy;
	
	private Button agreeButton;
	
	private KeyModel selectedKeyModel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_agreement);
		
		agreeAllImage = (ImageView) findViewById(R.id.checkAgreeAll);
		agreeSmartLiving = (ImageView) findViewById(R.id.checkSmartLiving);
		agreePrivacy = (ImageView) findViewById(R.id.checkPrivacy);
		agreeButton = (Button) findViewById(R.id.agreeButton);
		
		agreeAllImage.setOnClickListener(this);
		agreeSmartLiving.setOnClickListener(this);
		agreePrivacy.setOnClickListener(this);
		agreeButton.setOnClickListener(this);

		selectedKeyModel = getIntent().getParcelableExtra("EXTRA_KEYMODEL");		
	}
	
	public void onClickedMoreSmartliving(View v) {
		startDescActivity(1);
	}
	
	public void onClickedMorePrivacy(View v) {
		startDescActivity(2);
	}
	
	/**
	 * Receives 1 from onClickedMoreSmartliving and 2 from onClickedMorePrivacy and passes it on
	 * unchanged as the mode extra.
	 */
	private void startDescActivity(int mode) {
		Intent intent = new Intent(getApplicationContext(), UserAgreementDescActivity.class);
		intent.putExtra("mode", mode);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.checkAgreeAll:
			// Toggling the all check sets both terms to its new state, so checking it while one
			// term is already checked also checks the other.
			if (agreedAll) {
				agreedAll = false;
				agreedSmartliving = false;
				agreedPrivacy = false;
				
				agreeAllImage.setBackgroundResource(R.drawable.btn_uncheck);
				agreeSmartLiving.setBackgroundResource(R.drawable.btn_uncheck);
				agreePrivacy.setBackgroundResource(R.drawable.btn_uncheck);
			} else {
				agreedAll = true;
				agreedSmartliving = true;
				agreedPrivacy = true;
				
				agreeAllImage.setBackgroundResource(R.drawable.btn_check);
				agreeSmartLiving.setBackgroundResource(R.drawable.btn_check);
				agreePrivacy.setBackgroundResource(R.drawable.btn_check);
			}
			break;
		case R.id.checkSmartLiving:
			// Unchecking a term always clears agreedAll; checking it sets agreedAll only when the
			// other term is already checked.
			if (agreedSmartliving) {
				agreedAll = false;
				agreedSmartliving = false;
				
				agreeAllImage.setBackgroundResource(R.drawable.btn_uncheck);
				agreeSmartLiving.setBackgroundResource(R.drawable.btn_uncheck);
			} else {
				agreedSmartliving = true;
				agreeSmartLiving.setBackgroundResource(R.drawable.btn_check);
				
				if (agreedPrivacy) {
					agreedAll = true;
					agreeAllImage.setBackgroundResource(R.drawable.btn_check);
				}
			}
			break;
		case R.id.checkPrivacy:
			if (agreedPrivacy) {
				agreedAll = false;
				agreedPrivacy = false;
				
				agreeAllImage.setBackgroundResource(R.drawable.btn_uncheck);
				agreePrivacy.setBackgroundResource(R.drawable.btn_uncheck);
			} else {
				agreedPrivacy = true;
				agreePrivacy.setBackgroundResource(R.drawable.btn_check);
				
				if (agreedSmartliving) {
					agreedAll = true;
					agreeAllImage.setBackgroundResource(R.drawable.btn_check);
				}
			}
			break;
		case R.id.agreeButton:
			if (agreedAll) {//동의시
				sm.setTnCAgreed(true);
				Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
				intent.putExtra("EXTRA_KEYMODEL", selectedKeyModel);
				startActivity(intent);

				// This screen finishes 1000 ms after LoginActivity is started, not at once.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 1000);
			}
			else{//미동의시
				// The refusal is stored too, so an earlier true in sm is replaced by false.
				sm.setTnCAgreed(false);
				DialogManager.showOKDialog(this, R.string.alert_title_alert, R.string.tnc_must_agree_alert);
			}
			break;
		}
	}

}
