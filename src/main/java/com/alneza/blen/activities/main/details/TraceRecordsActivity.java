/*
 * Shows a lock's event history in two tabs: alarm and entrance events in one, registration events
 * in the other. The user can refresh the history or ask the module to delete it. Records arrive
 * either one frame per broadcast from the Bluetooth layer, caught by mWriteRequestReceiver, or as
 * a page of server history through callback and handleHuraServerResponse. Both paths hand each
 * TraceModel to makeTraceList, which files it by event type and rebinds the list view to the
 * selected tab. CredentialsListAdapter builds each row's date, icon, message and user name,
 * looking names up through getUserName in credential lists loaded from the local database in
 * onCreate.
 */
package com.alneza.blen.activities.main.details;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;
import com.alneza.blen.BLENActivity;
import com.alneza.blen.Define;
import com.alneza.blen.Define.ReleaseProduct;
import com.alneza.blen.Define.SourceMode;
import com.alneza.blen.R;
import com.alneza.blen.database.Credential;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.DialogManager;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.server.BridgeJsonParser;
import com.alneza.blen.utils.server.BridgeUtil;
import com.alneza.blen.utils.server.HuraResponseObject;
import com.alneza.blen.utils.server.ServerCallback;
import com.alneza.blen.views.BLENTextView;
import com.alneza.blen.views.CButton;
import com.quavirex.nprotocol.AlarmEnums;
import com.quavirex.nprotocol.Events;
import com.quavirex.nprotocol.FrameModel;
import com.quavirex.nprotocol.HexInt;
import com.quavirex.nprotocol.NProtocolEnums.CredentialsType;
import com.quavirex.nprotocol.TraceModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

public class TraceRecordsActivity extends BLENActivity implements View.OnClickListener {
	/**
	 * Records shown in the alarm/entrance tab and in the registration tab. makeTraceList appends
	 * to them, and the Bluetooth refresh and the delete-all confirmation clear them.
	 */
	private ArrayList<TraceModel> entranceTraceList = new ArrayList<TraceModel>();
	private ArrayList<TraceModel> registeredTraceList = new ArrayList<TraceModel>();

	private Button buttonLeft;
	private ImageButton buttonRight;
	private BLENTextView textTitl;

	protected CredentialsListAdapter mAdapter;

	private KeyModel keyModel;
	private Dialog deleteAllDialog;

	/**
	 * True while the alarm/entrance tab is selected. Every place that rebuilds mAdapter picks
	 * entranceTraceList or registeredTraceList by this flag.
	 */
	boolean entranceMode = true;

	private CButton traceUpdate;

	private RelativeLayout alarmHistory;
	private RelativeLayout regHistory;

	private ListView traceListView;

	/**
	 * Grey for the unselected tab label and dark for the selected one, set on buttonRegHistory and
	 * buttonAlarmHistory when the tab changes.
	 */
	private int disableColor = Color.parseColor("#848484");
	private int enableColor = Color.parseColor("#231f20");

	private ArrayList<Credential> allCredentials;

	private BLENTextView buttonRegHistory;
	private BLENTextView buttonAlarmHistory;

	/**
	 * Filled once by getAllCredentials, one list per credential type, and searched by getUserName
	 * to attach a user name to a record's slot number.
	 */
	private ArrayList<Credential> cardCredentials = new ArrayList<Credential>();
	private ArrayList<Credential> pinCredentials = new ArrayList<Credential>();
	private ArrayList<Credential> bleCredentials = new ArrayList<Credential>();
	private ArrayList<Credential> fingerCredentials = new ArrayList<Credential>();
	private ArrayList<Credential> iButtonCredentials = new ArrayList<Credential>();

	private ImageView imageEntranceTrace;
	private ImageView imageRegTrace;

	private ImageView bridgeIcon;

	private FrameModel frameModel;

	/**
	 * Lets the receiver, click listeners, callback and adapter reach the activity, where this
	 * would mean the inner object.
	 */
	private TraceRecordsActivity self;

	/**
	 * True between onResume and onStop.
	 */
	protected boolean selfShowing;

	protected String phoneBDAddr;

	protected EditText currentEditText;

	public int minPwd;

	/**
	 * Frames received since the last Bluetooth refresh. The update click resets it to zero before
	 * a new request.
	 */
	protected int count;

	/**
	 * Page to ask the server for next. The post-increment in each call passes the current value
	 * and advances the field, so onCreate asks for page 1 and leaves 2. A failed reply steps it
	 * back so the same page is asked again.
	 */
	private int pageNumber = 1;

	/**
	 * onDestroy removes any pending regRunnable from regHandler.
	 */
	private Handler regHandler = new Handler();
	private Runnable regRunnable = new Runnable() {
		public void run() {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Builds the screen and registers the frame receiver. It then starts the first load: a
		// server page in Wi-Fi mode, or a trace request to the module otherwise.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trace);
		traceListView = (ListView) findViewById(R.id.traceListView);
		buttonLeft = (Button) findViewById(R.id.traceButtonLeft);
		traceUpdate = (CButton) findViewById(R.id.traceUpdate);
		// Kept disabled until the last record frame, an empty log, a deletion or a server reply
		// arrives, so a second request cannot overlap a running one.
		traceUpdate.setEnabled(false);
		buttonRight = (ImageButton) findViewById(R.id.traceButtonRight);
		textTitl = (BLENTextView) findViewById(R.id.traceTitle);
		alarmHistory = (RelativeLayout) findViewById(R.id.alarmHistory);
		regHistory = (RelativeLayout) findViewById(R.id.regHistory);

		buttonLeft.setOnClickListener(this);
		buttonRight.setOnClickListener(this);
		traceUpdate.setOnClickListener(this);
		alarmHistory.setOnClickListener(this);
		regHistory.setOnClickListener(this);

		imageEntranceTrace = (ImageView) findViewById(R.id.imageTraceEntrance);
		imageRegTrace = (ImageView) findViewById(R.id.imageRegTrace);

		buttonRegHistory = (BLENTextView) findViewById(R.id.buttonRegHistory);
		buttonAlarmHistory = (BLENTextView) findViewById(R.id.buttonAlarmHistory);

		buttonAlarmHistory.setOnClickListener(this);
		buttonRegHistory.setOnClickListener(this);

		// The registration tab starts hidden and grey, so the alarm/entrance tab is selected,
		// matching the initial value of entranceMode.
		imageRegTrace.setVisibility(View.GONE);
		buttonRegHistory.setTextColor(disableColor);

		self = this;

		// Registered before any request is sent, so frames answering the first request reach the
		// receiver. Only senders holding Define.WRITE_REQUEST_PERMISSION can deliver to it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("onCharacteristicWriteRequest");
		registerReceiver(mWriteRequestReceiver, intentFilter, Define.WRITE_REQUEST_PERMISSION, null);

		super.showProgress(self);

		// The starting intent must carry this extra, because keyModel is dereferenced without a
		// check just below and in every later request.
		keyModel = getIntent().getParcelableExtra("EXTRA_KEYMODEL");

		// Runs before any record is shown, because getUserName reads the per-type lists this
		// fills.
		getAllCredentials();
		

		bridgeIcon = (ImageView) findViewById(R.id.bridgeIcon);

		bridgeIcon.setVisibility(View.GONE);

		// Server history and module history are both requested here, and the two tab indicators
		// are coloured by the source in use.
		if (app.connectionMode == SourceMode.SourceModeWifi) {
			loadNetworkTrace(callback, self.keyModel, self.pageNumber++);
			imageEntranceTrace.setBackgroundColor(getResources().getColor(
					R.color.elvimex_blue));
			imageRegTrace.setBackgroundColor(getResources().getColor(
					R.color.elvimex_blue));

		} else {
			imageEntranceTrace.setBackgroundColor(getResources().getColor(
					R.color.yale_yellow));
			imageRegTrace.setBackgroundColor(getResources().getColor(
					R.color.yale_yellow));
			notifyEvent(self,
					Events._B6_SUB_GET_TRACE_RECORDS, null, 0,
					"0000000000", keyModel.moduleAddress, self.keyModel);
		}
		
	}

	/**
	 * Reads every credential stored for this key and sorts each one into a per-type list by
	 * comparing credential_type with each CredentialsType's int value. Credentials of any other
	 * type stay only in allCredentials. The per-type lists are appended to and never cleared, so
	 * this is meant to run once, from onCreate.
	 */
	private void getAllCredentials() {
		DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());

		allCredentials = dbHelper.getAllCredentials(keyModel.key_id);
		dbHelper.getAllCredentialsWithCredentialType(keyModel.key_id, 1);

		dbHelper.close();

		for (Credential c : allCredentials) {

			if (c.credential_type == CredentialsType._00_CREDENTIAL_TYPE_PINCODE.value.intVal) {
				pinCredentials.add(c);
			} else if (c.credential_type == CredentialsType._01_CREDENTIAL_CARD.value.intVal) {
				cardCredentials.add(c);
			} else if (c.credential_type == CredentialsType._02_CREDENTIAL_FINGERPRINT.value.intVal) {
				fingerCredentials.add(c);
			} else if (c.credential_type == CredentialsType._04_CREDENTIAL_IBUTTON.value.intVal) {
				iButtonCredentials.add(c);
			} else if (c.credential_type == CredentialsType._10_CREDENTIAL_RF_BLE.value.intVal) {
				bleCredentials.add(c);
			}
		}

	}

	/**
	 * Pairs with the registration in onCreate. Unregistering a receiver that is not registered
	 * throws IllegalArgumentException, so the two must stay matched.
	 */
	@Override
	protected void onDestroy() {
		hideProgress(self);
		unregisterReceiver(mWriteRequestReceiver);
		if (regHandler != null) {
			regHandler.removeCallbacks(regRunnable);
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		selfShowing = true;

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cleared before notifyStop so anything reading selfShowing sees the screen as hidden.
		selfShowing = false;
		notifyStop(self);

		
	}

	/**
	 * Handles each frame the Bluetooth layer broadcasts. Only _B6_SUB_GET_TRACE_RECORDS frames are
	 * acted on; each carries one record as a hex string with a small header of count fields in
	 * front.
	 */
	private BroadcastReceiver mWriteRequestReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			frameModel = intent.getParcelableExtra("EXTRA_FRAMEMODEL");

			if (frameModel == null) {
				return;
			}
			
			switch (frameModel.event) {
			case _B6_SUB_GET_TRACE_RECORDS: {
				// A frame with empty data is taken as the end of a delete-all. Both lists are
				// emptied and the active tab is rebound so the view shows no rows.
				if (frameModel.data.stringVal.length() == 0) {
					DialogManager.showOKDialog(self, R.string.alert_title_alert,
							R.string.trace_delete_completed);

					entranceTraceList.clear();
					registeredTraceList.clear();

					self.hideProgress(self);
					traceUpdate.setEnabled(true);

					if (entranceMode) {
						mAdapter = new CredentialsListAdapter(self,
								entranceTraceList);
					} else {
						mAdapter = new CredentialsListAdapter(self,
								registeredTraceList);
					}
					traceListView.setAdapter(mAdapter);
					return;
				}
				// The record body is parsed with the older layout from its offset for modules below
				// version 34, and with the newer layout otherwise.
				TraceModel model;
				if (BridgeUtil.getModuleVersion(keyModel.key_type) < 34) {
					model = TraceModel
							.initTraceModelForOldModule(frameModel.data.stringVal
									.substring(6));
				} else {
					model = TraceModel
							.initTraceModelWithData(frameModel.data.stringVal
									.substring(8));
				}

				ILog.d(model.toString());

				// Both fields are first read at the offsets used by version 34 and above; for
				// older modules the block below overwrites them with fields two characters
				// earlier. Either way the data must be at least eight characters long.
				String start = frameModel.data.stringVal.substring(2, 6);
				HexInt startNumber = new HexInt(start);
				
				String current = frameModel.data.stringVal.substring(6, 8);
				HexInt currentNumber = new HexInt(current);
				
				if (BridgeUtil.getModuleVersion(keyModel.key_type) < 34) {
					start = frameModel.data.stringVal.substring(0, 4);
					startNumber = new HexInt(start);
					
					current = frameModel.data.stringVal.substring(4, 6);
					currentNumber = new HexInt(current);
				}
				
				// A count field of zero means the lock holds no records. The spinner is closed, the
				// update button works again, and nothing is counted or listed.
				if (startNumber.intVal == 0) {
					self.hideProgress(self);
					traceUpdate.setEnabled(true);
					return;
				}

				// The start field holds one more than the number of records. With start 5, the
				// frame whose current field is 4 is treated as the last one.
				ILog.e("Total : " + (startNumber.intVal - 1) + ", current : "
						+ currentNumber.intVal);

				// This counts every frame received since the last request. It is compared with
				// the total when the last record arrives.
				count++;

				// On the last frame the spinner closes and the button is re-enabled. If, with
				// start 5, fewer than 4 frames were counted by then, the missing-data alert is
				// shown.
				if ((startNumber.intVal - 1) == currentNumber.intVal) {
					self.hideProgress(self);
					traceUpdate.setEnabled(true);

					if(count < startNumber.intVal - 1){
						DialogManager.showOKDialog(self, R.string.script_alert_71,
								R.string.some_of_data_is_missing_try_to_refresh_again);
					}
				}
				
				// Every frame with a non-zero start field is listed, including the last one and
				// frames that arrive after a missing-data alert.
				makeTraceList(model);
			}
				break;
			default: {
			}
				break;
			}

		}
	};

	/**
	 * Files one record by event type. User and credential added or deleted events and
	 * configuration reports go to the registration list. Alarm reports, credential unlocks and
	 * _74_ALNEZA_EVENT go to the entrance list, and any other type is dropped. A new adapter over
	 * the active tab's list is then set, so the view reflects the whole list after each record.
	 */
	private void makeTraceList(TraceModel model) {
		switch (model.eventType) {
		case _31_USER_ADDED:
		case _32_USER_DELETED:
		case _33_CONFIGURATION_REPORT:
		case _52_USER_CREDENTIAL_ADDED:
		case _53_USER_CREDENTIAL_DELETED:
			registeredTraceList.add(model);
			break;

		case _74_ALNEZA_EVENT:
		case _30_ALARM_REPORT:
		case _57_USER_CREDENTIAL_UNLOCK:
			entranceTraceList.add(model);
			break;
		default:
			break;
		}

		if (entranceMode) {
			mAdapter = new CredentialsListAdapter(self, entranceTraceList);
		} else {
			mAdapter = new CredentialsListAdapter(self, registeredTraceList);
		}
		traceListView.setAdapter(mAdapter);
	}

	/**
	 * Returns the user_name of the credential in the matching per-type list whose slot_number
	 * equals the given slot. If several match, the last one wins; if none match, or the type has
	 * no list, it returns an empty string. When ver is 102 it returns the lock name instead.
	 */
	private String getUserName(CredentialsType type, int slot_number) {
		if(ver == 102){
			return keyModel.lock_name;
		}
		String name = "";
		switch (type) {
		case _01_CREDENTIAL_CARD:
			for (Credential c : cardCredentials) {
				if (c.slot_number == slot_number) {
					name = c.user_name;
				}
			}
			break;

		case _02_CREDENTIAL_FINGERPRINT:

			for (Credential c : fingerCredentials) {
				if (c.slot_number == slot_number) {
					name = c.user_name;
				}
			}
			break;

		case _04_CREDENTIAL_IBUTTON:
			for (Credential c : iButtonCredentials) {
				if (c.slot_number == slot_number) {
					name = c.user_name;
				}
			}
			break;

		case _10_CREDENTIAL_RF_BLE:
			for (Credential c : bleCredentials) {
				if (c.slot_number == slot_number) {
					name = c.user_name;
				}
			}
			break;

		case _00_CREDENTIAL_TYPE_PINCODE:
			for (Credential c : pinCredentials) {
				if (c.slot_number == slot_number) {
					name = c.user_name;
				}
			}
			break;
		default:
			break;
		}
		return name;
	}

	@Override
	public void onClick(View v) {
		// Dispatches the back button, delete-all, update and the two tab selectors, which each
		// have both a layout and a text label as click targets.
		switch (v.getId()) {
		case R.id.traceButtonLeft:
			finish();
			break;

		case R.id.traceButtonRight: {
			// Delete-all needs a live Bluetooth connection and is refused in Wi-Fi mode, since the
			// request goes to the module itself.
			if (!app.connected) {
				DialogManager.showOKDialog(self, R.string.script_alert_71, R.string.script_12_31_2);
				return;
			}
			
			if(app.connectionMode == SourceMode.SourceModeWifi){
				DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.online_delete_not_possible);
				return;
			}
			// On confirmation the delete request is sent and the screen is emptied at once. The
			// update button stays disabled until the receiver sees the frame with empty data and
			// re-enables it.
			View.OnClickListener okListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteAllDialog.dismiss();
					notifyEvent(self,
							Events._B6_SUB_GET_TRACE_RECORDS, null, 0,
							"FFFFFFFFFF", keyModel.moduleAddress,
							self.keyModel);
					traceUpdate.setEnabled(false);
					entranceTraceList.clear();
					registeredTraceList.clear();

					if (entranceMode) {
						mAdapter = new CredentialsListAdapter(self,
								entranceTraceList);
					} else {
						mAdapter = new CredentialsListAdapter(self,
								registeredTraceList);
					}
					traceListView.setAdapter(mAdapter);
				}
			};

			// Kept in a field so okListener can dismiss it. The cancel choice has no listener and
			// only closes the dialog.
			deleteAllDialog = DialogManager.getOKCancelDialog(self,
					R.string.alert_title_alert, R.string.trace_delete_alert,
					R.string.script_12_30, okListener, R.string.script_12_31, null);
			deleteAllDialog.show();
		}
			break;
		case R.id.traceUpdate: {
			// Refresh is allowed either with a live connection or when a bridge is registered for
			// this key.
			if(!app.connected && !isBridgeRegistered(self.keyModel))  {
				DialogManager.showOKDialog(self, R.string.script_alert_71, R.string.script_12_31_2);
				return;
			}
			traceUpdate.setEnabled(false);
			super.showProgress(self);
			if (app.connectionMode == SourceMode.SourceModeWifi) {
				// Server pages are appended to the lists already on screen, so each press loads
				// one more page of older history.
				loadNetworkTrace(callback, self.keyModel, self.pageNumber++);
			} else {
				// Bluetooth frames are appended and counted, so the old records and the count must
				// be cleared before asking again. Otherwise every record would be listed twice.
				entranceTraceList.clear();
				registeredTraceList.clear();
				count = 0;

				notifyEvent(self,
						Events._B6_SUB_GET_TRACE_RECORDS, null, 0,
						"0000000000", keyModel.moduleAddress, self.keyModel);
			}
			break;
		}
		case R.id.alarmHistory:
		// Selects the alarm/entrance tab: the flag, label colours, adapter and indicator images
		// change together so later rebinds keep showing this tab.
		case R.id.buttonAlarmHistory: {
			buttonRegHistory.setTextColor(disableColor);
			buttonAlarmHistory.setTextColor(enableColor);
			entranceMode = true;

			mAdapter = new CredentialsListAdapter(self, entranceTraceList);
			traceListView.setAdapter(mAdapter);
			imageEntranceTrace.setVisibility(View.VISIBLE);
			imageRegTrace.setVisibility(View.INVISIBLE);

			for (TraceModel model : entranceTraceList) {
				if (model.eventType == Events._30_ALARM_REPORT) {
					AlarmEnums alarmType = AlarmEnums.getAlarmType(model.twoByteData.hexVal);

				}
			}
		}
			break;
		case R.id.regHistory:
		// Selects the registration tab, mirroring the alarm/entrance case with the flag set to
		// false.
		case R.id.buttonRegHistory: {
			buttonRegHistory.setTextColor(enableColor);
			buttonAlarmHistory.setTextColor(disableColor);

			entranceMode = false;

			mAdapter = new CredentialsListAdapter(self, registeredTraceList);
			ILog.d(registeredTraceList.toString());
			traceListView.setAdapter(mAdapter);

			imageEntranceTrace.setVisibility(View.INVISIBLE);
			imageRegTrace.setVisibility(View.VISIBLE);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Writes the frame string passed as the first parameter through DatabaseHelper.addTrace on a
	 * background thread.
	 */
	private class InsertTrace extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			String frameStr = params[0];
			DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());

			dbHelper.addTrace(frameStr);

			return null;
		}
	}

	/**
	 * Builds the trace rows. getCount reads the size of the list it was given directly, and the
	 * activity builds a new adapter whenever the list or tab changes.
	 */
	public class CredentialsListAdapter extends ArrayAdapter<TraceModel> {
		/**
		 * Holds a row's views in the row's tag, so a recycled row skips the findViewById calls.
		 */
		class ViewHolder {
			BLENTextView textDate;
			BLENTextView textMessage;
			BLENTextView textKeyName;
			ImageView imgIcon;
			ImageView traceItemBridgeImage;
		}

		private LayoutInflater mInflater;
		private ArrayList<TraceModel> list;

		public CredentialsListAdapter(Context context,
				ArrayList<TraceModel> objects) {
			super(context, 0, objects);
			list = objects;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (list != null && position < list.size()) {

				TraceModel tracemodel = list.get(position);

				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.trace_item, parent, false);
					holder = new ViewHolder();
					holder.textMessage = (BLENTextView) convertView
							.findViewById(R.id.textMessage);
					holder.textKeyName = (BLENTextView) convertView
							.findViewById(R.id.textKeyName);
					holder.imgIcon = (ImageView) convertView
							.findViewById(R.id.imgIcon);
					holder.traceItemBridgeImage = (ImageView) convertView
							.findViewById(R.id.traceItemBridgeImage);
					holder.textDate = (BLENTextView) convertView
							.findViewById(R.id.textDate);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Recycled rows keep earlier values, so the name and bridge marker are reset here
				// because many branches below never set them.
				holder.textKeyName.setText("");
				holder.traceItemBridgeImage.setVisibility(View.INVISIBLE);

				// The date string is read as year, month, day, hour and minute at characters 0–3,
				// 4–5, 6–7, 8–9 and 10 onward, and shown as yyyy.MM.dd / HH:mm. It must be at
				// least ten characters long or substring throws.
				String year = tracemodel.date.substring(0, 4);
				String fullDate = String.format("%s.%s.%s"
						+ " / " + "%s:%s",
						year,
						tracemodel.date.substring(4, 6),
						tracemodel.date.substring(6, 8),
						tracemodel.date.substring(8, 10),
						tracemodel.date.substring(10));

				// A year of 2000, or one containing F, is shown as the no_time_setting text
				// instead of a date.
				if (year.equalsIgnoreCase("2000")
						|| year.toUpperCase().contains("F")) {
					holder.textDate
							.setText(R.string.no_time_setting);
				} else {

					if(Define.RELEASE_PRODUCT == ReleaseProduct.YALE){
						/* server times are in GMT+09:00; shift them to the device zone */
						if (app.connectionMode == SourceMode.SourceModeWifi) {
							try {
								Date date = new Date();
								// The "z" pattern gives the device's zone name. Only a name of the
								// form GMT+hh:mm can be split into hours and minutes below; any
								// other form keeps the unshifted date.
								String dateString = new SimpleDateFormat("z")
								.format(date);
								ILog.d("Zone diff : " + dateString);
								if (dateString.equalsIgnoreCase("GMT+09:00")) {
									holder.textDate
									.setText(fullDate);
								} else {
									// Parsing and the later formatting use the device's default
									// zone, so they cancel out and only the millisecond arithmetic
									// shifts the time.
									Date serverDate = new SimpleDateFormat(
											"yyyyMMddHHmm", Locale.ENGLISH)
											.parse(tracemodel.date);

									// Takes nine hours off the server time, leaving it as GMT. For
									// a device zone of GMT+05:30 the parts "+05" and "30" then add
									// 5 hours and 30 minutes, 19,800,000 ms, so a server time of
									// 14:30 is shown as 11:00.
									serverDate.setTime(serverDate.getTime() - (9 * 60 * 60 * 1000L));
									ILog.d("Server date : " + serverDate);
									dateString = dateString.replace("GMT", "");
									String[] zones = dateString.split(":");
									if (zones.length >= 2) {
										long newDateTime = 0;

										newDateTime = newDateTime+ (60 * 60 * 1000 * Integer.parseInt(zones[0]));
										newDateTime = newDateTime + (60 * 1000 * Integer.parseInt(zones[1]));

										Date afterDate = new Date(
												serverDate.getTime()
												+ newDateTime);

										String dateFormat = new SimpleDateFormat("yyyyMMddHHmm").format(afterDate);
										dateFormat = String.format("%s.%s.%s"
												+ " / " + "%s:%s",
												dateFormat.substring(0, 4),
												dateFormat.substring(4, 6),
												dateFormat.substring(6, 8),
												dateFormat.substring(8, 10),
												dateFormat.substring(10));

										ILog.d("Zone effected date : "
												+ dateFormat);

										holder.textDate
										.setText(dateFormat);

									} else {
										holder.textDate
										.setText(fullDate);
									}

								}
							} catch (Exception e) {
								// A parse or number failure falls back to the server time as
								// received.
								holder.textDate
								.setText(fullDate);

							}
						} else {
							holder.textDate
							.setText(fullDate);
						}

					}else{
						holder.textDate.setText(fullDate);
					}

				}
				// twoByteData is four hex characters: the first two are the credential type byte
				// and the rest the slot. For example "0105" gives type 1 and slot 5.
				HexInt type_number = new HexInt(tracemodel.twoByteData.hexVal.substring(0, 2));
				HexInt slot_number = new HexInt(tracemodel.twoByteData.hexVal.substring(2));

				switch (tracemodel.eventType) {
				case _30_ALARM_REPORT: {
					// Every alarm report starts with the speaker icon; the cases below replace it
					// for keypad, RF and reset events.
					holder.imgIcon.setBackgroundResource(R.drawable._36_speaker_icon);

					AlarmEnums alarmType = AlarmEnums.getAlarmType(tracemodel.twoByteData.hexVal);

					switch (alarmType) {
					case _13_KEYPAD_UNLOCK:

						// Slot 0xFB shows the master-code unlock and 0xF0 the one-time-code
						// unlock. Other slots depend on operationMode: 0xAA gives a numbered PIN
						// unlock with its user name, while 0xBB with slot 1 or 2 gives the normal
						// or visitor message.
						if (slot_number.intVal == 0xFB) {
							holder.imgIcon.setBackgroundResource(R.drawable._36_m_icon);
							holder.textMessage
							.setText(R.string._13_KEYPAD_UNLOCK_MASTER);
						} else if (slot_number.intVal == 0xF0) {
							holder.imgIcon.setBackgroundResource(R.drawable._36_o_icon);
							holder.textMessage
							.setText(R.string.unlock_by_onetime_code);
						} else {
							holder.imgIcon.setBackgroundResource(R.drawable._36_u_icon);
							if (tracemodel.operationMode.intVal == 0xAA) {
								holder.textMessage
								.setText(String
										.format(getString(R.string._13_KEYPAD_UNLOCK),
												slot_number.intVal));

								holder.textKeyName
								.setText(getUserName(
										CredentialsType._00_CREDENTIAL_TYPE_PINCODE,
										slot_number.intVal));

							} else if (tracemodel.operationMode.intVal == 0xBB) {
								if (slot_number.intVal == 0x01) {

									holder.textMessage
									.setText(R.string._13_KEYPAD_UNLOCK_NORMAL);
								} else if (slot_number.intVal == 0x02) {
									holder.imgIcon
									.setBackgroundResource(R.drawable._36_v_icon);
									holder.textMessage
									.setText(R.string.unlock_by_visitor_code);
								}
							}
						}

						break;
					case _1601_MANUAL_UNLOCK_CYLINDER_INTHUMBTURN_HANDLE:
					case _A101_TAMPER_ALARM_KEYPAD_EXCEED_CODE_ENTRY_LIMIT:
					case _A102_TAMPER_ALARM_FRONT_ESCUTCHEON_REMOVE_FROM_MAIN:
					case _A103_TAMPER_ALARM_INTRUSION_ALARM:
					case _A104_TAMPER_ALARM_HIGH_TEMMPERATURE_ALARM:
					case _1602_MANUAL_UNLOCK_INSIDE_BUTTON:
					case _0900_ALARM_DEADBOLD_JAM_LOCKING:
					case _0901_ALARM_DEADBOLD_JAM_UNLOCKING:
					case _A701_ALARM_LOW_BATTERY:
					case _71_DUPLICATE_DATA_ERROR:
					case _7000_MASTER_CODE_CHANGE:
					case _3000_LOCK_RESET_TO_FACTORY_DEFAULT:
					case _70FB_MASTER_CODE_CHANGE_OVER_RF:
					case _9B00_INNER_FORCE_LOCK_ENABLED:
					case _9C01_LOCK_FAIL_BECAUSE_INNER_FORCE_LOCK_ENABLED:
					case _9C02_UNLOCK_FAIL_BECAUSE_INNER_FORCE_LOCK_ENABLED:
					case _8100_RIGH_HANDED_INSTALL:
					case _8101_LEFT_HANDED_INSTALL: {
						// The message is the string resource named exactly like the enum constant.
						// getIdentifier returns 0 when no such resource exists, and the raw
						// constant name is shown instead.
						String alarmName = alarmType.name();

						int id = getResources().getIdentifier(alarmName,
								"string", getPackageName());

						if (id == 0) {
							holder.textMessage.setText(alarmName);
						} else
							holder.textMessage.setText(id);
					}
					break;

					case _1901_RF_UNLOCK:
						holder.imgIcon
						.setBackgroundResource(R.drawable._36_rf_icon);

						// Slot 0 shows the generic RF text. Other slots have 16 taken off when 16
						// or more, and the bridge marker shows only above 16: slot 18 gives index
						// 2 with the marker, and slot 5 gives index 5 without it.
						if (slot_number.intVal == 0) {
							holder.textMessage
							.setText(getString(R.string.Unlocked_by_RF));
						} else {
							int index = slot_number.intVal;
							if (index >= 16) {
								index -= 16;
							}

							if (index > 0) {
								if (slot_number.intVal > 16) {
									holder.traceItemBridgeImage
									.setVisibility(View.VISIBLE);
								} else {
									holder.traceItemBridgeImage
									.setVisibility(View.INVISIBLE);
								}
								holder.textMessage
								.setText(String.format(
										getString(R.string.Unlocked_by_x_Bluetooth),
										index));

								holder.textKeyName
								.setText(getUserName(
										CredentialsType._10_CREDENTIAL_RF_BLE,
										index));
							}
						}
						break;

					case _3001_LOCK_RESET_OVER_RF: {
						holder.imgIcon
						.setBackgroundResource(R.drawable._36_rf_icon);
						// Uses the same name-to-resource lookup as the alarm group above, but with
						// the RF icon.
						String alarmName = alarmType.name();

						int id = getResources().getIdentifier(
								alarmName,
								"string",
								getPackageName());

						if (id == 0) {
							holder.textMessage.setText(alarmName);
						} else
							holder.textMessage.setText(id);
					}
					break;
					default:
						break;
					}
				}
					break;

				case _31_USER_ADDED: {
					holder.imgIcon.setBackgroundResource(R.drawable._36_u_icon);
					// Modules below version 34 carry the PIN number in the type byte instead of
					// the slot byte.
					int pincode_number = slot_number.intVal;// specific pincode
					// number
					if (BridgeUtil.getModuleVersion(keyModel.key_type) < 34) {
						pincode_number = type_number.intVal;
					}

					// Operation mode 0xBB or number 0 give an unnumbered message, with number 2 as
					// the visitor PIN. Any other number gives a numbered message with the user's
					// name. Number 0xF0 then replaces either message with the one-time PIN text.
					if (tracemodel.operationMode.intVal == 0xBB
							|| pincode_number == 0x00) {
						if (pincode_number == 0x02) {
							holder.imgIcon
							.setBackgroundResource(R.drawable._36_v_icon);
							holder.textMessage
							.setText(R.string.visitor_pincode_registration_done);
						} else {
							holder.textMessage
							.setText(R.string.pincode_added_done);
						}
					} else {
						holder.textMessage.setText(String.format(getString(R.string.pincode_x_added_done), pincode_number));
						holder.textKeyName
						.setText(getUserName(
								CredentialsType._00_CREDENTIAL_TYPE_PINCODE,
								pincode_number));
					}
					if (pincode_number == 0xF0) {
						holder.imgIcon
						.setBackgroundResource(R.drawable._36_o_icon);
						holder.textMessage
						.setText(R.string.one_time_pincode_registration_done);
					}
				}

					break;
				case _32_USER_DELETED: {
					holder.imgIcon.setBackgroundResource(R.drawable._36_u_icon);
					// Chosen from the slot or type byte by module version, as for an added user.
					int pincode_number = slot_number.intVal;
					if (BridgeUtil.getModuleVersion(keyModel.key_type) < 34) {
						pincode_number = type_number.intVal;
					}

					if (tracemodel.operationMode.intVal == 0xBB
							|| pincode_number == 0x00) {
						holder.textMessage
						.setText(R.string.pincode_deletion_done);
					} else {
						holder.textMessage.setText(String.format(getString(R.string.pincode_x_deletion_done), pincode_number));
					}
					// These checks run after the message above and replace it. 0xFF means all
					// users deleted, 0xF0 a one-time PIN, and 0xBB with number 2 a visitor PIN.
					if (pincode_number == 0xFF) {
						holder.textMessage.setText(R.string.deleted_all_user);
					} else if (pincode_number == 0xF0) {
						holder.imgIcon
						.setBackgroundResource(R.drawable._36_o_icon);
						holder.textMessage
						.setText(R.string.one_time_pincode_deletion_done);
					} else {
						if (tracemodel.operationMode.intVal == 0xBB
								&& pincode_number == 0x02) {
							holder.imgIcon
							.setBackgroundResource(R.drawable._36_v_icon);
							holder.textMessage
							.setText(R.string.visitor_pincode_deletion_done);
						}
					}
				}

					break;

				// Configuration reports set no icon or message in this switch.
				case _33_CONFIGURATION_REPORT: {

				}
					break;
				case _52_USER_CREDENTIAL_ADDED: {
					// A generic numbered message is set first, or the registration-done text for
					// slot 0xFF. The type-specific cases below replace it.
					if (slot_number.intVal == 0xFF) {
						holder.textMessage.setText(
								R.string.card_registration_done);
					} else {
						holder.textMessage.setText(String.format("%s %d", getString(R.string.script_16_51), slot_number.intVal));
					}

					CredentialsType type = CredentialsType.getCredentialsType(type_number.hexVal);
					// A type byte without a CredentialsType keeps the message above, with the card
					// icon and no name, as a deletion does.
					if (type == null) {
						holder.imgIcon
						.setBackgroundResource(R.drawable._36_card_icon);
						break;
					}
					holder.textKeyName.setText(getUserName(type, slot_number.intVal));

					switch (type) {
					case _01_CREDENTIAL_CARD:
						holder.textMessage.setText(String
								.format(getString(R.string.card_x_added_done),
										slot_number.intVal));
						holder.imgIcon
						.setBackgroundResource(R.drawable._36_card_icon);

						if (slot_number.intVal == 0xFF) {
							holder.textMessage
							.setText(R.string.card_registration_done);
						}

						break;

					case _02_CREDENTIAL_FINGERPRINT:
						holder.imgIcon
						.setBackgroundResource(R.drawable._37_hand_icon);

						holder.textMessage
						.setText(String.format(getString(R.string.fingerprint_x_added_done), slot_number.intVal));

						break;

					case _04_CREDENTIAL_IBUTTON:
						holder.textMessage.setText(
								String.format(getString(R.string.ibutton_x_added_done),
										slot_number.intVal));
						holder.imgIcon
						.setBackgroundResource(R.drawable._36_ibutton_key_icon);

						if (slot_number.intVal == 0xFF) {
							holder.textMessage
							.setText(R.string.ibutton_registration_done);
						}

						break;

					case _10_CREDENTIAL_RF_BLE:

						holder.imgIcon
						.setBackgroundResource(R.drawable._36_rf_icon);
						// The same minus-16 index as the RF unlock. Index 0, which comes from slot
						// 0 or 16, is reported as a bridge being added and shows the bridge
						// marker.
						int index = slot_number.intVal;
						if (index >= 16) {
							index -= 16;
						}

						if (index > 0) {
							holder.traceItemBridgeImage
							.setVisibility(View.INVISIBLE);
							holder.textMessage
							.setText(String.format(
									getString(R.string.bluetooth_x_added_done),
									index));
						} else {
							holder.traceItemBridgeImage
							.setVisibility(View.VISIBLE);
							holder.textMessage
							.setText(R.string.bridge_has_been_added);
						}
						break;

					default:
						holder.imgIcon
						.setBackgroundResource(R.drawable._36_card_icon);
						break;
					}
				}

					break;

				case _53_USER_CREDENTIAL_DELETED: {
					// Slot 0xFF means all users deleted, and a type byte of 0xFF as well means all
					// credentials deleted. Otherwise a numbered deletion message is set.
					if (slot_number.intVal == 0xFF) {
						holder.textMessage.setText(
								R.string.deleted_all_user);
						if (type_number.intVal == 0xFF) {
							holder.textMessage
							.setText(R.string.all_credential_deleted);
						}
					} else {
						holder.textMessage
						.setText(String.format("%s %d %s", getString(R.string.script_16_51), slot_number.intVal, getString(R.string.deleted)));
					}

					// For card, fingerprint, iButton and BLE types the case below replaces the
					// message chosen above. Any other type keeps it and gets the card icon.
					CredentialsType type = CredentialsType.getCredentialsType(type_number.hexVal);

					if (type == null) {
						holder.imgIcon
						.setBackgroundResource(R.drawable._36_card_icon);
					} else {
						switch (type) {
						case _01_CREDENTIAL_CARD:
							holder.textMessage
							.setText(String.format(
									getString(R.string.card_x_deletion_done),
									slot_number.intVal));
							holder.imgIcon
							.setBackgroundResource(R.drawable._36_card_icon);
							if (slot_number.intVal == 0xFF) {
								holder.textMessage
								.setText(R.string.all_card_has_been_deleted);
							}

							break;

						case _02_CREDENTIAL_FINGERPRINT:
							holder.textMessage
							.setText(String.format(
									getString(R.string.fingerprint_x_deletion_done),
									slot_number.intVal));
							holder.imgIcon
							.setBackgroundResource(R.drawable._37_hand_icon);
							if (slot_number.intVal == 0xFF) {
								holder.textMessage
								.setText(R.string.all_finger_has_been_deleted);
							}

							break;

						case _04_CREDENTIAL_IBUTTON:
							holder.imgIcon
							.setBackgroundResource(R.drawable._36_ibutton_key_icon);
							holder.textMessage
							.setText(String.format(
									getString(R.string.ibutton_x_deletion_done),
									slot_number.intVal));
							if (slot_number.intVal == 0xFF) {
								holder.textMessage
								.setText(R.string.all_ibutton_has_been_deleted);
							}
							break;

						case _10_CREDENTIAL_RF_BLE:

							holder.imgIcon
							.setBackgroundResource(R.drawable._36_rf_icon);
							// Slot 0xFF means every BLE credential was deleted. Other slots use
							// the minus-16 index, and index 0 is reported as a bridge deletion
							// with the bridge marker.
							if (slot_number.intVal == 0xFF) {
								holder.textMessage
								.setText(R.string.all_ble_has_been_deleted);
							} else {

								int index = slot_number.intVal;
								if (index >= 16) {
									index -= 16;
								}

								if (index > 0) {
									holder.traceItemBridgeImage
									.setVisibility(View.INVISIBLE);
									holder.textMessage
									.setText(String.format(
											getString(R.string.bluetooth_x_deletion_done),
											index));

								} else {
									holder.traceItemBridgeImage
									.setVisibility(View.VISIBLE);
									holder.textMessage
									.setText(R.string.bridge_has_been_deleted);
								}
							}

							break;

						default:
							holder.imgIcon
							.setBackgroundResource(R.drawable._36_card_icon);
							break;
						}
					}
				}
					break;
				case _57_USER_CREDENTIAL_UNLOCK: {
					CredentialsType type = CredentialsType.getCredentialsType(type_number.hexVal);

					// The Bluetooth text with the slot number is the default. Card, fingerprint
					// and iButton replace it, while BLE and the default case keep it.
					String message = String
							.format(getString(R.string.Unlocked_by_x_Bluetooth),
									slot_number.intVal);

					// A type byte without a CredentialsType takes the default case's icon and
					// message, with no name.
					if (type == null) {
						holder.imgIcon
						.setBackgroundResource(R.drawable._36_card_icon);
						holder.textMessage.setText(message);
						break;
					}
					holder.textKeyName.setText(getUserName(type, slot_number.intVal));

					switch (type) {
					case _01_CREDENTIAL_CARD:
						holder.imgIcon
						.setBackgroundResource(R.drawable._36_card_icon);
						message = String
								.format(getString(R.string.Unlocked_by_x_Card),
										slot_number.intVal);
						break;

					case _02_CREDENTIAL_FINGERPRINT:
						holder.imgIcon
						.setBackgroundResource(R.drawable._37_hand_icon);
						message = String
								.format(getString(R.string.Unlocked_by_x_Fingerprint),
										slot_number.intVal);
						break;

					case _04_CREDENTIAL_IBUTTON:
						holder.imgIcon
						.setBackgroundResource(R.drawable._36_ibutton_key_icon);

						message = String
								.format(getString(R.string.Unlocked_by_x_iButton),
										slot_number.intVal);
						break;
					case _10_CREDENTIAL_RF_BLE:
						holder.imgIcon
						.setBackgroundResource(R.drawable._36_rf_icon);
						break;

					default:
						holder.imgIcon
						.setBackgroundResource(R.drawable._36_card_icon);
						break;
					}
					holder.textMessage.setText(message);
				}
					break;

				case _74_ALNEZA_EVENT: {// as Secure mode changed event.

					holder.imgIcon
					.setBackgroundResource(R.drawable._36_speaker_icon);
					// Slot byte AA shows the advanced-mode message, and any other value the
					// normal-mode message.
					if (slot_number.hexVal.equalsIgnoreCase("AA"))
						holder.textMessage
						.setText(R.string.mode_change_advance);
					else{
						holder.textMessage
						.setText(R.string.mode_change_normal);
					}
					break;
				}
				default:
					break;
				}
			}

			return convertView;
		}
	}

	/*****************
	 * packet test
	 ****************/
	public void onClickedMode(View v) {
		// The pressed button's label picks the request data. "1" and "2" build it from their
		// prefix, the start field, "00" and the end field: label "1" with start "01" and end "05"
		// sends "0100010005". "0", "3" and "10" send fixed strings, and "0" matches the normal
		// refresh.
		EditText startText = (EditText)findViewById(R.id.startText);
		EditText endText = (EditText)findViewById(R.id.endText);
		
		Button b = (Button) v;
		if (b.getText().toString().equalsIgnoreCase("0")) {

			notifyEvent(self, Events._B6_SUB_GET_TRACE_RECORDS, null, 0,
					"0000000000", keyModel.moduleAddress, self.keyModel);
		} else if (b.getText().toString().equalsIgnoreCase("1")) {
			String s = "0100" + startText.getText()+"00"+endText.getText();
			notifyEvent(self, Events._B6_SUB_GET_TRACE_RECORDS, null, 0,
					s, keyModel.moduleAddress, self.keyModel);
		} else if (b.getText().toString().equalsIgnoreCase("2")) {
			String s = "0200" + startText.getText()+"00"+endText.getText();
			notifyEvent(self, Events._B6_SUB_GET_TRACE_RECORDS, null, 0,
					s, keyModel.moduleAddress, self.keyModel);
		} else if (b.getText().toString().equalsIgnoreCase("3")) {
			notifyEvent(self, Events._B6_SUB_GET_TRACE_RECORDS, null, 0,
					"0300000000", keyModel.moduleAddress, self.keyModel);
		} else if (b.getText().toString().equalsIgnoreCase("10")) {
			notifyEvent(self, Events._B6_SUB_GET_TRACE_RECORDS, null, 0,
					"1000000000", keyModel.moduleAddress, self.keyModel);
		}
	}

	/**
	 * getUserName returns the lock name instead of a user name when this is 102.
	 */
	int ver = 103;

	/**
	 * Only device-log replies reach the activity's handler. A JSONException raised there is caught
	 * and printed, while the plain completion and failure callbacks only log.
	 */
	ServerCallback callback = new ServerCallback() {

		@Override
		public void handleServerRequestCompleted(JsonObject result) {
			ILog.d("Server request done");
		}

		@Override
		public void handleHuraRequestCompleted(HuraResponseObject result) {
			try {
				handleHuraServerResponse(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void handleServerRequestFail(int responseCode) {
			ILog.e("Server request Error " + responseCode);
		}

	};

	/**
	 * Handles only API_14_DEVICE_LOG replies. The update button is re-enabled for every such
	 * reply, success or failure.
	 */
	public void handleHuraServerResponse(HuraResponseObject result) throws JSONException {
		showServerProgress(false);

		switch (result.api) {
		case API_14_DEVICE_LOG: {
			traceUpdate.setEnabled(true);
			if (result.exception != null) {
				// Steps back the page taken by the post-increment so the next press asks for the
				// same page: if page 3 failed, pageNumber returns from 4 to 3.
				pageNumber--;

				showHuraServerError(self, result.exception, result.responseCode);
				return;
			}

			if (result.responseCode == 200) {
				// Each entry of the history array goes through makeTraceList, so server records
				// are filed and rebound the same way as Bluetooth frames.
				ArrayList<TraceModel> list = BridgeJsonParser.getServerLog(result.jsonObject.getJSONArray("history"));
				for (TraceModel model : list) {
					makeTraceList(model);
				}

			} else {
				// A 404 shows the no-more-history dialog and leaves pageNumber advanced. Any other
				// status steps it back and shows the server error.
				if(result.responseCode == 404){
					showServerProgress(false);
					showOKDialogActivity(self,
							R.string.no_more_history_to_load,
							1);
				}else{
					pageNumber--;

					showHuraServerError(self, result.exception, result.responseCode);
				}
			}
		}
		default: {
		}
			break;
		}
	}
}
