/*
 * Splash screen that records Bluetooth, GPS and a device address in the shared settings object sm,
 * registers receivers that keep those flags current, and sends the phone address to the server. On
 * the first launch it also derives and stores a default session key for every key in the database.
 * Each resume posts a 2-second check that validates the device and then calls gotoMain, which
 * starts the intro or key-list screen and finishes this activity. The Bluetooth receiver can also
 * call gotoMain early once Bluetooth turns on and keys exist. The remaining methods run key
 * agreement, hashing and AES helpers on fixed or generated inputs and log the results.
 */
package com.alneza.blen;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.elvimex.helper.DefineHelper;
import com.google.gson.JsonObject;
import com.alneza.blen.activities.ActivityIntro;
import com.alneza.blen.activities.main.MainKeyListActivity;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.le.BleUtil;
import com.alneza.blen.utils.DialogManager;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.SMManager;
import com.alneza.blen.utils.secure.SKData;
import com.alneza.blen.utils.secure.SecureProtocolUtils;
import com.alneza.blen.utils.secure.curve25519.Curve25519;
import com.alneza.blen.utils.secure.curve25519.Curve25519KeyAgreement;
import com.alneza.blen.utils.secure.curve25519.Curve25519KeyPairGenerator;
import com.alneza.blen.utils.secure.curve25519.Curve25519PrivateKey;
import com.alneza.blen.utils.secure.curve25519.Curve25519PublicKey;
import com.alneza.blen.utils.server.BridgeUtil;
import com.alneza.blen.utils.server.HuraResponseObject;
import com.alneza.blen.utils.server.ServerCallback;
import com.alneza.blen.utils.server.ServerUtils;
import com.quavirex.nprotocol.CommonUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * Members such as sm, app, isAppWentToBg, showServerProgress, sendLoginBroadcast and
 * updateRefreshTime are not declared here, so they come from BLENActivity.
 */
@SuppressLint("ResourceAsColor")
public class LauncherActivity extends BLENActivity {
	/**
	 * The receiver object is kept so that onDestroy unregisters the same instance that onCreate
	 * registered.
	 */
	private BTOnOffReveiver btOnOffReveiver;
	/**
	 * Gives the anonymous classes and helpers below the activity itself, for example for
	 * isBLESupported(self).
	 */
	private LauncherActivity self;
	private String displayLanguage;
	BleUtil bleUtil;
	private ImageView logoImage;
	private VideoView view;
	/**
	 * Set true on an STATE_ON broadcast and false on any other Bluetooth state change.
	 */
	private boolean stateOn;
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the activity, so the
	 * delayed launch check runs on the UI thread.
	 */
	private final Handler checkHandler = new Handler();
    /**
     * Sends Hura responses to handleHuraServerResponse and only logs the other outcomes.
     */
    ServerCallback callback =  new ServerCallback()
	{
		@Override
		public void handleServerRequestCompleted(JsonObject response) 
		{
			ILog.d("Server request done");
		}

		@Override
		public void handleHuraRequestCompleted(HuraResponseObject response) 
		{
			try {
				// A JSONException, for example from a missing access_token, is printed here and
				// not passed on.
				handleHuraServerResponse(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void handleServerRequestFail(int resultCode) 
		{
			ILog.e("Server request Error "+resultCode);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_launcher);
		self = this;
		bleUtil = new BleUtil(self);
		sm.setManufacturer(Build.MANUFACTURER);
		isAppWentToBg=false;
		logoImage=(ImageView) findViewById(R.id.imageLogo);
		view = (VideoView) findViewById(R.id.videoViewElvimex);
		if(Define.RELEASE_PRODUCT == Define.ReleaseProduct.ELVIMEX)
        {
			logoImage.setVisibility(View.GONE);
			String uriPath = "android.resource://" + getPackageName() + "/2131361797";
			Uri uri = Uri.parse(uriPath);
			view.setVideoURI(uri);
			// Places the video surface above the window so that the rest of the layout does not
			// cover it.
			view.setZOrderOnTop(true);
			view.start();

        }
		else
		{
			//adding animation to launcher
			view.setVisibility(View.GONE);
			logoImage.setBackgroundResource(R.drawable.launcher_anim);
			// The drawable set on the previous line is read back, and the cast succeeds only if
			// launcher_anim is an animation-list.
			AnimationDrawable frameAnimation = (AnimationDrawable) logoImage.getBackground();
			frameAnimation.start();

		}

		//set gps information
		sm.setGPSOn(bleUtil.isGPSEnable(getApplicationContext()));
		//set bluetooth information
		sm.setBluetoothOn(bleUtil.isBluetoothOn());
		// The FCM ID is logged only when it is non-empty.
		if (!sm.getFCMID().equals("")) {
			ILog.d("FCM ID : " + sm.getFCMID());
		}
		// The three-letter ISO 639-2 code, such as "kor", "jpn" or "zho", which gotoMain matches
		// by substring.
		displayLanguage = Locale.getDefault().getISO3Language();
		ILog.d("lang : " + displayLanguage);

		ILog.d("MAC ADDRESS ################################################################################");
		// The address is built only while none is stored, so later launches reuse the saved value.
		if(sm.getBDAddress() ==null || sm.getBDAddress().trim().isEmpty())
		{
			String finalAddr = getBluetoothMacAddress();
			if(finalAddr!=null)
			{
				ILog.d("BluetoothMacAddress : "+finalAddr);
				// Strips separators, so "AA:BB:CC:DD:EE:FF" becomes the 12-character
				// "AABBCCDDEEFF" that the length check below expects.
				finalAddr = finalAddr.replaceAll( ":", "" );
			}
			// Falls back to the Wi-Fi MAC when the Bluetooth result is null, empty, shorter than
			// 12 characters or contains a run of six zeros.
			if(finalAddr==null || finalAddr.isEmpty() || finalAddr.length()<12 || finalAddr.contains("000000")) {

				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wInfo = wifiManager.getConnectionInfo();
				String macAddress = wInfo.getMacAddress();
				ILog.d("WifiMacAddress : "+macAddress);
				finalAddr = macAddress.replaceAll( ":", "" );
			}
			// The same test is applied again to the Wi-Fi value, and a failure falls through to a
			// random address.
			if(finalAddr==null || finalAddr.isEmpty() || finalAddr.length()<12 || finalAddr.contains("000000"))
			{
				// Asks for 6 random bytes as hex, which is 12 characters when two digits are
				// written per byte, and so passes the length test.
				finalAddr = CommonUtils.getRandomByteHexString(6);
				ILog.d("Addr containing 000000 so regenerate again : "+finalAddr);
			}
			// Stripped once more so that every source, the random one included, is saved without
			// colons.
			finalAddr = finalAddr.replaceAll( ":", "" );
			ILog.d("Saving final Addr : "+finalAddr);
			sm.setBDAddress(finalAddr);
		}
		ILog.d("MAC ADDRESS ################################################################################");

		/***** broadcasting receiver for tracing Bluetooth turn on/off ******/
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		btOnOffReveiver = new BTOnOffReveiver();
		this.registerReceiver(btOnOffReveiver, filter);

        /***** broadcasting receiver for tracing GPS turn on/off ******/
		IntentFilter filter1 = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        this.registerReceiver(gpsReceiver, filter1);

		// Sends mode 3008 with the stored address in upper case and a literal module address.
		// Either result is only logged.
		ArrayList<NameValuePair> nparray = new ArrayList<NameValuePair>();
		NameValuePair param1 = new BasicNameValuePair("mode", "3008");
		NameValuePair param2 = new BasicNameValuePair("blenPhoneAddr", ""+SMManager.getInstance().getBDAddress().toUpperCase());
		NameValuePair param3 = new BasicNameValuePair("blenModuleAddr", "ModuleAddr");
		nparray.add(param1);
		nparray.add(param2);
		nparray.add(param3);
		ServerUtils.requestServer(nparray, new ServerCallback()
		{
			@Override
			public void handleHuraRequestCompleted(HuraResponseObject response) {

			}
			
			@Override
			public void handleServerRequestFail(int resultCode) {
				ILog.d("Send BLEN_ADD_USER fail");
			}
			
			@Override
			public void handleServerRequestCompleted(JsonObject response) {
				ILog.d("Send BLEN_ADD_USER successfully");
			}
		});
		
		// The flag is set before the loop, so a key whose generation throws is not tried again on
		// later launches.
		if(!sm.isDefaultSKDone())
		{
			sm.setDefaultSKDone(true);
			DatabaseHelper db =  new DatabaseHelper(getApplicationContext());
			List<KeyModel> klist = db.getAllKeys();
			for (KeyModel keyModel : klist)
			{
				// The alias is the module address plus "SKr"; the else branch reads keys back
				// under the same alias.
				String alias = keyModel.moduleAddress+"SKr";
				String defaultSK;
				try {
					// Each key is derived and stored on its own, so an exception skips only that
					// key and the loop goes on.
					defaultSK = SecureProtocolUtils.generateDefaultSK(keyModel,sm);
					SKData data = SecureProtocolUtils.storeSKToKeyStore(defaultSK, alias);
					sm.storeSK(data);
					ILog.d("Makig defaultKey and storing :"+data.toString());
				} catch (InvalidKeySpecException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			// Later launches only log the session keys already stored for each database key.
			DatabaseHelper db =  new DatabaseHelper(getApplicationContext());
			List<KeyModel> klist = db.getAllKeys();
			for (KeyModel keyModel : klist)
			{
				String alias = keyModel.moduleAddress+"SKr";
				SKData sk = sm.getSK(alias);
				if(sk!=null)
					ILog.d(sk.toString());
			}
		}
	}

	private String getBluetoothMacAddress() {
		String currentMacAddress = "";
		// On API 23 and up, the address is read through reflection on the adapter's mService. No
		// adapter, or any reflection failure, returns "", which the caller treats as invalid.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null)
			return currentMacAddress;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			try {
				Field mServiceField = mBluetoothAdapter.getClass().getDeclaredField("mService");
				mServiceField.setAccessible(true);

				Object btManagerService = mServiceField.get(mBluetoothAdapter);

				if (btManagerService != null) {
					// getAddress is called by reflection on the service object. It may return
					// null, which the caller checks before stripping colons.
					currentMacAddress = (String) btManagerService.getClass().getMethod("getAddress").invoke(btManagerService);
				}
			} catch (NoSuchFieldException e) {

			} catch (NoSuchMethodException e) {

			} catch (IllegalAccessException e) {

			} catch (InvocationTargetException e) {

			}
		} else {
			// Below API 23 the public adapter call gives the address directly.
			currentMacAddress = mBluetoothAdapter.getAddress();
		}
		return currentMacAddress;
	}





	/**
	 * Hides the server progress first, for every response. Only API_16_REFRESH_TOKEN is handled: a
	 * 200 response with no exception marks the login, stores access_token as the SSO token,
	 * broadcasts the login and updates the refresh time. Failed or non-200 responses change
	 * nothing.
	 */
	public void handleHuraServerResponse(HuraResponseObject response) throws JSONException 
	{
	showServerProgress(false);
    	switch(response.api)
		{
			case API_16_REFRESH_TOKEN:
				if(response.exception !=null || response.responseCode != HttpURLConnection.HTTP_OK)
				;
				else
				{
					BridgeUtil.setServerLogin(true);
					BridgeUtil.setServerSSOToken(response.jsonObject.getString("access_token"));
					sendLoginBroadcast(true);
					updateRefreshTime();
				}
			break;
		}
	}

	@Override
	protected void onResume() {
		// Each resume posts a new 2000 ms check, and onPause removes it if it has not run yet.
		super.onResume();

		// Every resume posts a fresh 2000 ms callback; onPause cancels one still pending.
		checkHandler.postDelayed(new Runnable() {
			@Override
			public void run() 
			{
			    // With at least one key the device requirements are checked. With none, one
			    // product branch still requires BLE support and API 21 or later, and the others go
			    // straight to main.
			    if(sm.getKeyCount() > 0)
			    	validateAppRequirement();
				else if(DefineHelper.RELEASE_PRODUCT == Define.ReleaseProduct.YALE_CHINA)  //YALE CHINA EXCLUSIVE
				{
					if(!bleUtil.isBLESupported(self))
					{
						// When BLE is missing, the dialog finishes the activity once it is
						// dismissed.
						DialogManager.showOKDialog(app.getCurrentActivity(), R.string.alert_title_alert, R.string.script_alert_74).setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								finish();
							}
						});
					}
					else
					{
						// Below Lollipop (API 21) the product branch shows a different alert,
						// which also finishes the activity.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
						{
							DialogManager.showOKDialog(app.getCurrentActivity(), R.string.alert_title_alert, R.string.script_alert_73).setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialogInterface) {
									finish();
								}
							});
						}  else {
							gotoMain();
						}
					}

				}
				else
					gotoMain();
			}
		}, 2000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A null token removes every pending callback, so leaving within 2 s stops navigation
		// until the next resume posts again.
		checkHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Both receivers are unregistered before super.onDestroy. Each was registered once in
		// onCreate.
		this.unregisterReceiver(this.btOnOffReveiver);
		this.unregisterReceiver(this.gpsReceiver);
		super.onDestroy();
	}

	/** broadcast receiver for tracking BT on/off state */
	private class BTOnOffReveiver extends BroadcastReceiver {
		/**
		 * A missing EXTRA_STATE reads as -1 and, like TURNING_ON, TURNING_OFF or OFF, is recorded
		 * as Bluetooth off.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();  
	        if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
	            if(intent.getIntExtra(
	            		BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
					stateOn = true;
					sm.setBluetoothOn(true);
					// With no keys, turning Bluetooth on only updates the flag, and the resume
					// timer still decides where to go.
					if(sm.getKeyCount() <=0)
					{

					}
					else
					{
						// With keys present, any Bluetooth dialog is dismissed before leaving for
						// the main screen.
						if(bluetoothDialog != null)
		                	bluetoothDialog.dismiss();

						gotoMain();
					}

	            } else {
					stateOn = false;
					sm.setBluetoothOn(false);
				}
	        }
		}
	}


	/**
	 * Holds the GPS state from the last provider-change broadcast, and mirrors it into sm.
	 */
	boolean gpsOn = false;
	/**
	 * Kept so that validateAppRequirement can dismiss an earlier GPS alert before showing a new
	 * one.
	 */
	Dialog gpsDialog;
	/**
	 * When non-null, it is dismissed by the Bluetooth receiver before navigating.
	 */
	Dialog bluetoothDialog;

	private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
				try {
					// GPS_PROVIDER is queried after every provider change. Any exception is
					// swallowed and the earlier flags stay as they were.
					LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						gpsOn = true;
						sm.setGPSOn(true);
					} else {
						gpsOn = false;
						sm.setGPSOn(false);
					}
				} catch(Exception ex){}
			}
		}
	};

	private void gotoMain()
	{

		// Returns early, with nothing started or finished, when isValidDuration is false.
		if(!isValidDuration()) return;

		isAppWentToBg = false;
		if(Define.RELEASE_PRODUCT == Define.ReleaseProduct.ELVIMEX)
        {
			// In this product branch, the intro is shown only when no first key is registered and
			// the language code contains "ko", as "kor" does.
			if (!sm.isFirstKeyRegistered()) {
				if(displayLanguage.contains("ko")){
					startActivity(new Intent(getApplicationContext(), ActivityIntro.class));
				} else {
					startActivity(new Intent(getApplicationContext(), MainKeyListActivity.class));

				}
			} else {
                startActivity(new Intent(getApplicationContext(), MainKeyListActivity.class));


            }
        }
		else if(Define.RELEASE_PRODUCT == Define.ReleaseProduct.YALE_CHINA)  //YALE CHINA EXCLUSIVE
		{
			// In this branch, the intro is shown whenever no first key is registered.
			if (!sm.isFirstKeyRegistered()) {
				startActivity(new Intent(getApplicationContext(), ActivityIntro.class));
			}
			else
			{
				startActivity(new Intent(getApplicationContext(), MainKeyListActivity.class));

			}

		}   //YALE CHINA EXCLUSIVE
		else
        {
			if (!sm.isFirstKeyRegistered())
			{
				// "ja" does not occur in "jpn", so both are tested; "zh" matches "zho". Japanese
				// and Chinese users skip the intro.
				if(displayLanguage.contains("ja") || displayLanguage.contains("jpn"))
				{
					startActivity(new Intent(getApplicationContext(), MainKeyListActivity.class));
				}
				else if (displayLanguage.contains("zh")) {
					startActivity(new Intent(getApplicationContext(), MainKeyListActivity.class));
				}
				else {
					startActivity(new Intent(getApplicationContext(), ActivityIntro.class));
				}
			}
			else
				startActivity(new Intent(getApplicationContext(), MainKeyListActivity.class));

        }
		// The splash finishes after any start, so Back does not return to it.
		finish();
	}

	private void openSetting(SETTINGMODE mode) {
		
		// Any mode other than WIFI opens the Bluetooth settings. NEW_TASK lets the settings screen
		// start outside this task.
		String setting = (mode == SETTINGMODE.WIFI) ? Settings.ACTION_WIFI_SETTINGS : Settings.ACTION_BLUETOOTH_SETTINGS;
		Intent intent = new Intent(setting);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private enum SETTINGMODE {
		WIFI, BLUETOOTH
	}
	
	private void validateAppRequirement()
	{
		// Bluetooth off does not block launch here: main opens at once and the GPS and BLE checks
		// are skipped.
		if(!bleUtil.isBluetoothOn())
			gotoMain();
		else if(!bleUtil.isGPSEnable(getApplicationContext()))
		{
			// Any earlier GPS alert is dismissed first, so only one is shown, and dismissing the
			// new one still leads to main.
			if(gpsDialog != null)
            	gpsDialog.dismiss();
			gpsDialog = DialogManager.showOKDialog(
                    app.getCurrentActivity(),
                    R.string.alert_title_alert,
                    R.string.gps_disable_alert);
			gpsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						gotoMain();
					}
				});
		}
		else
		{
			// With Bluetooth and GPS on, missing BLE support shows an alert that finishes the
			// activity, and otherwise main opens.
			if(!bleUtil.isBLESupported(self))
			{
				DialogManager.showOKDialog(app.getCurrentActivity(), R.string.alert_title_alert, R.string.script_alert_74).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						finish();
					}
				});
			}
			else
				gotoMain();
		}

	}


	/**
	 * Builds two Curve25519 key pairs from fixed hex, and each side computes the shared secret
	 * from its own private key and the other's public key, so the two logged secrets should match.
	 * SK is SHA-256 of that secret and EK is MD5 of SK. Data encrypted with Alice's EK is then
	 * decrypted with Bob's. Any exception propagates to the caller.
	 */
	public void keyExchangeTest() throws Exception
	{
		Curve25519KeyPairGenerator keyGen = new Curve25519KeyPairGenerator();
		Curve25519PrivateKey alice_private_key = new Curve25519PrivateKey(CommonUtils.hexStringToByteArray("78DA8A051FD5E957BE55FDC6A8DBB8D830708FBC03643C9D236520AB7044921E"));
	 	Curve25519PublicKey alice_public_key = new Curve25519PublicKey(CommonUtils.hexStringToByteArray("FCE8A293F08AA5C94B557CF2D0E754DB25A5537112193B0A9F59D9BAEB6DD008"));
		KeyPair alice_keypair = new KeyPair(alice_public_key,alice_private_key);

		ILog.e("alice_secrete_key : "+toHexString(alice_keypair.getPrivate().getEncoded()));
		ILog.e("alice_public_key : "+toHexString(alice_keypair.getPublic().getEncoded()));

		Curve25519PrivateKey bob_private_key = new Curve25519PrivateKey(
				CommonUtils.hexStringToByteArray("D8FBF85B011A24D20CF7A0330D745A700B9346435182DC7BC440D23CBE9F3D7F"));
		Curve25519PublicKey bob_public_key = new Curve25519PublicKey(CommonUtils.hexStringToByteArray("3F660FF36A9CD4ACF03745CB67373CD989BFCA01F13A2113D30CAAABDB4E170D"));
		KeyPair bob_keypair = new KeyPair(bob_public_key, bob_private_key);

		ILog.e("bob_secret_key : "+toHexString(bob_keypair.getPrivate().getEncoded()));
		ILog.e("bob_public_key : "+toHexString(bob_keypair.getPublic().getEncoded()));


		Curve25519KeyAgreement aliceKeyAgree = new Curve25519KeyAgreement(alice_keypair.getPrivate());
		aliceKeyAgree.doFinal(bob_keypair.getPublic());
		SecretKey alice_shared_key = aliceKeyAgree.generateSecret(Curve25519.ALGORITHM);
		Curve25519KeyAgreement bobKeyAgree = new Curve25519KeyAgreement(bob_keypair.getPrivate());
		bobKeyAgree.doFinal(alice_keypair.getPublic());
		SecretKey bob_shared_key = bobKeyAgree.generateSecret(Curve25519.ALGORITHM);

		ILog.e("Alice_common_shared_key : "+toHexString(alice_shared_key.getEncoded()));
		ILog.e("Bob_common_shared_key : "+toHexString(bob_shared_key.getEncoded()));

//		AUTH_SK = SHA256(CSK)
		byte[] alice_SK = SecureProtocolUtils.SHA256(alice_shared_key.getEncoded());
		byte[] bob_SK = SecureProtocolUtils.SHA256(bob_shared_key.getEncoded());

		ILog.e("Alice Shared Key (SK) = SHA256(CSK): "+toHexString(alice_SK));
		ILog.e("Bob Shared Key (SK) =  SHA256(CSK): "+toHexString(bob_SK));

//		EK = MD5(AUTH_SK)
		byte[] alice_EK = SecureProtocolUtils.MD5(alice_SK);
		byte[] bob_EK = SecureProtocolUtils.MD5(bob_SK);

		ILog.e("Alice EK = MD5(SK): "+toHexString(alice_EK));
		ILog.e("Bob EK = MD5(SK): "+toHexString(bob_EK));

		// The plaintext is three hex fragments joined into one string.
		String dataToBeEncrypted = "06"+"10A0010100B0"+"010203040506070809";

		String alice_encrypted_data = SecureProtocolUtils.encryptAES128(dataToBeEncrypted, alice_EK);
		String bob_decrypted_data = SecureProtocolUtils.decryptAES128(alice_encrypted_data, bob_EK);

		ILog.e("Data to be encrypt : "+dataToBeEncrypted);
		ILog.e("Alice alice_encrypted_data : "+alice_encrypted_data);
		ILog.e("Bob bob_decrypted_data : "+bob_decrypted_data);
	}
    /**
     * Writes two uppercase hex digits per byte: high nibble, then low. The & 0xFF stops sign
     * extension, so byte -1 becomes 255 and gives "FF", and 0x0A gives "0A". An empty array
     * returns "".
     */
    public String toHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

	/**
	 * The lookup table for toHexString, indexed by a nibble value from 0 to 15.
	 */
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Round-trips the data through AES-128 with one key and logs the plaintext, ciphertext and
	 * result.
	 */
	private void encryptTest(byte[] key, String dataToBeEncrypted)
	{
		String encrypted = SecureProtocolUtils.encryptAES128(dataToBeEncrypted, key);
		String decrypted = SecureProtocolUtils.decryptAES128(encrypted, key);

		ILog.e("Data to be encrypt : "+dataToBeEncrypted);
		ILog.e("Encrypted : "+encrypted);
		ILog.e("Decrypted : "+decrypted);
	}

	/**
	 * Decrypts only, logging the input and the result.
	 */
	private void dectyptTest(byte[] key, String encrypted_data)
	{
		String decrypted = SecureProtocolUtils.decryptAES128(encrypted_data, key);
		ILog.e("Data : "+encrypted_data);
		ILog.e("Decrypted : "+decrypted);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Generates two secp256r1 pairs from the platform provider and runs ECDH both ways. Alice's
	 * secret is read through generateSecret(String) and Bob's as raw bytes. Every exception is
	 * printed and swallowed.
	 */
	private void testCurve()
	{
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			ECGenParameterSpec ecParameterSpec = new ECGenParameterSpec("secp256r1");
		    generator.initialize(ecParameterSpec);
		    KeyPair alice_keypair = generator.generateKeyPair();

			ILog.e("alice_secrete_key : "+CommonUtils.toHexString(alice_keypair.getPrivate().getEncoded()));
			ILog.e("alice_public_key : "+CommonUtils.toHexString(alice_keypair.getPublic().getEncoded()));

			/** Bob */
			KeyPairGenerator generator1 = KeyPairGenerator.getInstance("EC");
			generator1.initialize(ecParameterSpec);
			KeyPair bob_keypair = generator1.generateKeyPair();

			ILog.e("bob_secret_key : "+CommonUtils.toHexString(bob_keypair.getPrivate().getEncoded()));
			ILog.e("bob_public_key : "+CommonUtils.toHexString(bob_keypair.getPublic().getEncoded()));

			KeyAgreement aliceKeyAgree = KeyAgreement.getInstance("ECDH");
			aliceKeyAgree.init(alice_keypair.getPrivate());
			aliceKeyAgree.doPhase(bob_keypair.getPublic(), true);

			SecretKey alice_shared_key = aliceKeyAgree.generateSecret("secp256r1");
			KeyAgreement bobKeyAgree = KeyAgreement.getInstance("ECDH");
			bobKeyAgree.init(bob_keypair.getPrivate());
			bobKeyAgree.doPhase(alice_keypair.getPublic(), true);
			byte[] bob_shared_key = bobKeyAgree.generateSecret();

			ILog.e("Alice details "+aliceKeyAgree.getAlgorithm()+", "+aliceKeyAgree.getProvider().getName()+", "+alice_shared_key.getAlgorithm());
			ILog.e("Bob details "+bobKeyAgree.getAlgorithm()+", "+bobKeyAgree.getProvider().getName());

			ILog.e("Alice_common_shared_key : "+toHexString(alice_shared_key.getEncoded()));
			ILog.e("Bob_common_shared_key : "+toHexString(bob_shared_key));

		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The hex strings must hold PKCS#8 and X.509 encodings of EC keys, or generatePrivate or
	 * generatePublic throws InvalidKeySpecException.
	 */
	private KeyPair generateKeyPair(String privHex, String pubHex) throws NoSuchAlgorithmException, InvalidKeySpecException {

		// Create a private key from the encoded PKCS#8 string.
		KeyFactory keyFactory = KeyFactory.getInstance("EC");
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(CommonUtils.hexStringToByteArray(privHex));
		PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
		// Create a public key from the encoded X.509 string.
		X509EncodedKeySpec publicKeySpecs = new X509EncodedKeySpec(CommonUtils.hexStringToByteArray(pubHex));
		PublicKey publicKey = keyFactory.generatePublic(publicKeySpecs);

		return new KeyPair(publicKey, privateKey);
	}

	private void testmakingEK()
	{
		// Hashes a fixed hex string and passes it and three literals positionally to
		// testGeneratingDefaultSKandEK, then logs the returned bytes.
		String defaultsk = SecureProtocolUtils.SHA256("D10D1AD3B6D899418F58B2DB48B0");
		String mbd = "3E6D5C2F1FE27E23";
		String bbd = "FD4336052BDE";
		String buad = "864298964df2";
		byte[] generatedDefaultKey = testGeneratingDefaultSKandEK(defaultsk,mbd,bbd,buad);
		ILog.d("EK generated : "+ CommonUtils.toHexString(generatedDefaultKey));
	}

	/**
	 * pwd must be hex, since it is decoded to bytes for MD5. The digest in hex plus keySuffixed is
	 * hashed with SHA-256, and that hash goes to generatePBKDF2Key with pwd as salt and the
	 * arguments 128 and 128. The hex key comes back as bytes, or null when either exception is
	 * caught.
	 */
	public byte[] testGeneratingEK(String pwd,String keySuffixed)
    {
		try {
			byte[] md5 = null;
			md5 = SecureProtocolUtils.MD5(CommonUtils.hexStringToByteArray(pwd));
			String SHA256hash = SecureProtocolUtils.SHA256(CommonUtils.toHexString(md5) + keySuffixed);
			String key = SecureProtocolUtils.generatePBKDF2Key(SHA256hash, pwd, 128, 128);
			ILog.e("Salt : "+pwd);
			ILog.e("pwd = SHA256[MD5[SK] + 8bytes_key] : ");
			ILog.e("pwd = SHA256["+ CommonUtils.toHexString(md5)+" + "+keySuffixed+"] : ");
			ILog.e("pwd : "+SHA256hash);
			ILog.e("EK : "+key);
			return CommonUtils.hexStringToByteArray(key);
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		return null;
    }

	/**
	 * SHA-256 of pwd, MBD and BBD joined in that order is passed to generatePBKDF2Key with BAUD as
	 * salt and the arguments 128 and 256, giving SK. SK is then fed with BBD to testGeneratingEK.
	 * Returns SK as bytes, or null after a caught exception.
	 */
	public byte[] testGeneratingDefaultSKandEK(String BAUD, String BBD, String MBD, String pwd)
    {
		try {
			byte[] md5 = SecureProtocolUtils.MD5(CommonUtils.hexStringToByteArray(BAUD));
			String SHA256hash = SecureProtocolUtils.SHA256(pwd+MBD + BBD);
			String sk = SecureProtocolUtils.generatePBKDF2Key(SHA256hash, BAUD, 128, 256);
			ILog.e("Salt : "+BAUD);
			ILog.e("pwd = SHA256[BBD + MBD + 8bytes key] : ");
			ILog.e("pwd = SHA256["+pwd+" + "+MBD+" + "+ BBD+"] : ");
			ILog.e("pwd : "+SHA256hash);
			ILog.e("SK : "+sk);
			ILog.e("EK : "+ testGeneratingEK(sk,BBD) );
			return CommonUtils.hexStringToByteArray(sk);
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		return null;
    }

	/**
	 * gotoMain consults this first; as written it returns true for every call.
	 */
	private boolean isValidDuration()
	{
		return true;
	}




}
