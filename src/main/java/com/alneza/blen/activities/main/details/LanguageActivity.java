/*
 * Shows the languages a device reports as supported, marks its current one, and on a tap sends a
 * set-configuration command whose four-character value starts with "05". onCreate reads the key
 * and settings models from the intent, registers a broadcast receiver, and builds the list through
 * initUI and setDefaultLanguage. The receiver completes a change in one of two ways: from a
 * configuration report whose data begins with "05", or, in Wi-Fi mode, from a non-NACK reply to
 * the set command using the value saved in langDataToBeSet at tap time.
 * handleLanguageSettingComplete then updates settingsModel, moves the check mark, hides the
 * progress and shows a confirmation dialog.
 */
package com.alneza.blen.activities.main.details;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alneza.blen.BLENActivity;
import com.alneza.blen.Define;
import com.alneza.blen.R;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.DialogManager;
import com.quavirex.nprotocol.Events;
import com.quavirex.nprotocol.FrameModel;
import com.quavirex.nprotocol.HexInt;
import com.quavirex.nprotocol.Languages;
import com.quavirex.nprotocol.SettingsModel;
import com.quavirex.nprotocol.Sources;

public class LanguageActivity extends BLENActivity implements View.OnClickListener {

	/**
	 * Holds this activity so anonymous listeners and base-class calls can pass it as the context;
	 * it is set in onCreate before the receiver is registered or any row listener is attached.
	 */
	private LanguageActivity self;

	private RelativeLayout koreanLayout;
	private ImageView koreanSelected;
	private RelativeLayout chineseSimplifiedLayout;
	private ImageView chineseSimplifiedSelected;
	private RelativeLayout chineseTraditionalLayout;
	private ImageView chineseTraditionalSelected;
	private RelativeLayout englishLayout;
	private ImageView englishSelected;
	private RelativeLayout portugueseLayout;
	private ImageView portugueseSelected;
	private RelativeLayout spanishLayout;
	private ImageView spanishSelected;
	private RelativeLayout japaneseLayout;
	private ImageView japaneseSelected;
	private ImageButton buttonRight;
	private Button buttonLeft;
	/**
	 * Target device from the intent; its moduleAddress goes into each command, so it must be
	 * present before any row is tapped.
	 */
	private KeyModel keyModel;

	/**
	 * Last frame delivered to the receiver; every broadcast overwrites it.
	 */
	private FrameModel frameModel;
	/**
	 * Value sent with the last tap, kept so the Wi-Fi branch of the receiver can finish the change
	 * from it; it stays null until a row is tapped.
	 */
	private String langDataToBeSet;
	/**
	 * Device settings from the intent: languagesSupported decides which rows are shown and
	 * currentLanguage which one is marked; it is updated in place when a change completes.
	 */
	private SettingsModel settingsModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.languages);

		buttonRight = (ImageButton) findViewById(R.id.languageButtonRight);
		buttonLeft = (Button) findViewById(R.id.languageButtonLeft);
		koreanLayout = (RelativeLayout) findViewById(R.id.koreanLayout);
		koreanSelected = (ImageView) findViewById(R.id.koreanSelected);
		chineseSimplifiedLayout = (RelativeLayout) findViewById(R.id.chineseSimplifiedLayout);
		chineseSimplifiedSelected = (ImageView) findViewById(R.id.chineseSimplifiedSelected);
		chineseTraditionalLayout = (RelativeLayout) findViewById(R.id.chineseTraditionalLayout);
		chineseTraditionalSelected = (ImageView) findViewById(R.id.chineseTraditionalSelected);
		englishLayout = (RelativeLayout) findViewById(R.id.englishLayout);
		englishSelected = (ImageView) findViewById(R.id.englishSelected);
		portugueseLayout = (RelativeLayout) findViewById(R.id.portugueseLayout);
		portugueseSelected = (ImageView) findViewById(R.id.portugueseSelected);
		spanishLayout = (RelativeLayout) findViewById(R.id.spanishLayout);
		spanishSelected = (ImageView) findViewById(R.id.spanishSelected);
		japaneseLayout = (RelativeLayout) findViewById(R.id.japaneseLayout);
		japaneseSelected = (ImageView) findViewById(R.id.japaneseSelected);

		self = this;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("onCharacteristicWriteRequest");
		registerWriteRequestReceiver(intentFilter);

		// Both models are read without a null check, and initUI dereferences settingsModel at
		// once, so a launch without EXTRA_SETTINGMODEL fails here.
		keyModel = getIntent().getParcelableExtra("EXTRA_KEYMODEL");

		settingsModel = getIntent().getParcelableExtra("EXTRA_SETTINGMODEL");

		initUI();
	}

	/**
	 * Unsupported rows use GONE so they take no space; listeners are still attached to them, but a
	 * GONE view receives no taps.
	 */
	private void initUI() {
		Languages supportedLangs = settingsModel.languagesSupported;
		if (!supportedLangs.korean) {
			koreanLayout.setVisibility(View.GONE);
		}
		if (!supportedLangs.chinese) {
			chineseSimplifiedLayout.setVisibility(View.GONE);
		}
		if (!supportedLangs.taiwanese) {
			chineseTraditionalLayout.setVisibility(View.GONE);
		}
		if (!supportedLangs.english) {
			englishLayout.setVisibility(View.GONE);
		}
		if (!supportedLangs.portuguese) {
			portugueseLayout.setVisibility(View.GONE);
		}
		if (!supportedLangs.spanish) {
			spanishLayout.setVisibility(View.GONE);
		}
		if (!supportedLangs.japanese) {
			japaneseLayout.setVisibility(View.GONE);
		}

		// Marking does not check support, so a current language whose row was hidden leaves no
		// visible mark.
		setDefaultLanguage(settingsModel.currentLanguage);

		koreanLayout.setOnClickListener(this);
		chineseSimplifiedLayout.setOnClickListener(this);
		chineseTraditionalLayout.setOnClickListener(this);
		englishLayout.setOnClickListener(this);
		portugueseLayout.setOnClickListener(this);
		spanishLayout.setOnClickListener(this);
		japaneseLayout.setOnClickListener(this);
	}

	/**
	 * Clears every mark first so that at most one shows afterwards; a value that falls to default
	 * leaves all seven cleared, and INVISIBLE keeps each row's layout unchanged.
	 */
	private void setDefaultLanguage(SettingsModel.LANGUAGES lang) {
		koreanSelected.setVisibility(View.INVISIBLE);
		chineseSimplifiedSelected.setVisibility(View.INVISIBLE);
		chineseTraditionalSelected.setVisibility(View.INVISIBLE);
		englishSelected.setVisibility(View.INVISIBLE);
		portugueseSelected.setVisibility(View.INVISIBLE);
		spanishSelected.setVisibility(View.INVISIBLE);
		japaneseSelected.setVisibility(View.INVISIBLE);

		switch (lang) {
		case KOREAN:
			koreanSelected.setVisibility(View.VISIBLE);
			break;
		case CHINESE:
			chineseSimplifiedSelected.setVisibility(View.VISIBLE);
			break;
		case TAIWANESE:
			chineseTraditionalSelected.setVisibility(View.VISIBLE);
			break;
		case ENGLISH:
			englishSelected.setVisibility(View.VISIBLE);
			break;
		case PORTUGUESE:
			portugueseSelected.setVisibility(View.VISIBLE);
			break;
		case SPANISH:
			spanishSelected.setVisibility(View.VISIBLE);
			break;
		case JAPANESE:
			japaneseSelected.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

	}

	private void registerWriteRequestReceiver(IntentFilter intentFilter) {
		// The three-argument overload with RECEIVER_NOT_EXPORTED exists only from Android 13.
		// Older versions take the app's signature permission instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mWriteRequestReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mWriteRequestReceiver, intentFilter, Define.WRITE_REQUEST_PERMISSION, null);
		}
	}

	/**
	 * Back-arrow handler; takes the View a click callback receives and just runs the normal back
	 * behaviour.
	 */
	public void onClickedLeftButton(View v) {
		onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Any open progress is hidden before the receiver registered in onCreate is released, so
		// no overlay outlives the screen.
		hideProgress(self);
		unregisterReceiver(mWriteRequestReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// selfShowing is true only between onResume and onStop.
		selfShowing = true;
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
		selfShowing = false;
		notifyStop(self);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {

		// Each case stores its value in langDataToBeSet before sending because the Wi-Fi
		// completion path reads that field back; the progress stays up until
		// handleLanguageSettingComplete or onDestroy hides it. Taps on other views fall to default
		// and send nothing.
		switch (v.getId()) {
		case R.id.chineseSimplifiedLayout:
			langDataToBeSet = "0503";
			notifyEvent(self, Events._18_SET_CONFIG_PARAMETERS, null, Define.EXTRA_TYPE_CMD, langDataToBeSet, keyModel.moduleAddress,
					self.keyModel);
			super.showProgress(this);
			break;

		case R.id.chineseTraditionalLayout:
			langDataToBeSet = "0506";
			notifyEvent(self, Events._18_SET_CONFIG_PARAMETERS, null, Define.EXTRA_TYPE_CMD, langDataToBeSet, keyModel.moduleAddress,
					self.keyModel);
			super.showProgress(this);
			break;

		case R.id.englishLayout:
			langDataToBeSet = "0502";
			notifyEvent(self, Events._18_SET_CONFIG_PARAMETERS, null, Define.EXTRA_TYPE_CMD, langDataToBeSet, keyModel.moduleAddress,
					self.keyModel);
			super.showProgress(this);
			break;

		case R.id.japaneseLayout:
			langDataToBeSet = "050A";
			notifyEvent(self, Events._18_SET_CONFIG_PARAMETERS, null, Define.EXTRA_TYPE_CMD, langDataToBeSet, keyModel.moduleAddress,
					self.keyModel);
			super.showProgress(this);
			break;

		case R.id.koreanLayout:
			langDataToBeSet = "0501";
			notifyEvent(self, Events._18_SET_CONFIG_PARAMETERS, null, Define.EXTRA_TYPE_CMD, langDataToBeSet, keyModel.moduleAddress,
					self.keyModel);
			super.showProgress(this);
			break;

		case R.id.portugueseLayout:
			langDataToBeSet = "0504";
			notifyEvent(self, Events._18_SET_CONFIG_PARAMETERS, null, Define.EXTRA_TYPE_CMD, langDataToBeSet, keyModel.moduleAddress,
					self.keyModel);
			super.showProgress(this);
			break;

		case R.id.spanishLayout:
			langDataToBeSet = "0505";
			notifyEvent(self, Events._18_SET_CONFIG_PARAMETERS, null, Define.EXTRA_TYPE_CMD, langDataToBeSet, keyModel.moduleAddress,
					self.keyModel);
			super.showProgress(this);
			break;

		default:
			break;
		}

	}

	/**
	 * Takes a value such as "050A": substring(2) drops the leading "05" and passes "0A" to HexInt,
	 * whose intVal is mapped through LANGUAGES.getEnum. Both the device report and the saved tap
	 * value come through here, so both must follow this layout; a string shorter than two
	 * characters throws.
	 */
	private void handleLanguageSettingComplete(String strLang) {
		HexInt language = new HexInt(strLang.substring(2));

		SettingsModel.LANGUAGES lang = SettingsModel.LANGUAGES.getEnum(language.intVal);
		// settingsModel is changed in place so it matches what the device now holds.
		settingsModel.currentLanguage = lang;
		setDefaultLanguage(lang);
		hideProgress(self);

		DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.language_set_done);

		switch (lang) {
		case KOREAN:
			break;
		case CHINESE:
			break;
		case TAIWANESE:
			break;
		case ENGLISH:
			break;
		case PORTUGUESE:
			break;
		case SPANISH:
			break;
		case JAPANESE:
			break;
		default:
			break;
		}
	}

	protected boolean selfShowing;

	protected String userCode;

	int msgResID;

	/**
	 * Handles the onCharacteristicWriteRequest action; a broadcast without EXTRA_FRAMEMODEL closes
	 * the screen.
	 */
	private BroadcastReceiver mWriteRequestReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			frameModel = intent.getParcelableExtra("EXTRA_FRAMEMODEL");

			if (frameModel == null) {
				finish();
				return;
			}

			switch (frameModel.event) {
			case _33_CONFIGURATION_REPORT:
				// Only the first two characters select the handler; reports starting "05" carry a
				// language value.
				if (frameModel.data.stringVal.substring(0, 2).equalsIgnoreCase("05")) {
					handleLanguageSettingComplete(frameModel.data.stringVal);
				} else if (frameModel.data.stringVal.substring(0, 2).equalsIgnoreCase("02")) {

				}
				break;

			case _18_SET_CONFIG_PARAMETERS:
				// With a NACK source nothing changes and the progress stays shown; outside Wi-Fi
				// mode, completion is left to the configuration report.
				if (frameModel.source != Sources._A2_SOURCE_SMARTPHONE_NACK) {
					if (app.connectionMode == Define.SourceMode.SourceModeWifi) {
						handleLanguageSettingComplete(self.langDataToBeSet);
					}
				}
				break;

			default:
				break;
			}

		}
	};
	Dialog alarmDialog;
	View.OnClickListener okEvent = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			alarmDialog.dismiss();
			hideProgress(self);
			hideProgress(app.getCurrentActivity());
		}
	};
}
