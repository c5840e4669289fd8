/*
 * Shows the credential slots a lock reports for one credential type (PIN code, card, fingerprint,
 * iButton or Bluetooth key) and sends add, delete, read and registration requests for them through
 * notifyEvent. The slot map is fetched page by page with B1 requests. The last page creates the
 * list adapter, or refreshes the existing one. Replies come back as onCharacteristicWriteRequest
 * broadcasts into mWriteRequestReceiver, which updates the list and the local credential-name
 * table and shows result dialogs. User names live only in the local database, keyed by key id,
 * credential type and 1-based slot number. List position p always maps to slot p + 1.
 */
package com.alneza.blen.activities.main.details;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.alneza.blen.BLENActivity;
import com.alneza.blen.Define;
import com.alneza.blen.R;
import com.alneza.blen.database.Credential;
import com.alneza.blen.database.DatabaseHelper;
import com.alneza.blen.database.KeyModel;
import com.alneza.blen.utils.DialogManager;
import com.alneza.blen.utils.ILog;
import com.alneza.blen.utils.server.HuraResponseObject;
import com.alneza.blen.utils.server.ServerCallback;
import com.alneza.blen.utils.server.ServerUtils;
import com.alneza.blen.views.BLENTextView;
import com.quavirex.nprotocol.AlarmEnums;
import com.quavirex.nprotocol.CommonUtils;
import com.quavirex.nprotocol.Events;
import com.quavirex.nprotocol.FrameModel;
import com.quavirex.nprotocol.HexInt;
import com.quavirex.nprotocol.NProtocolEnums;
import com.quavirex.nprotocol.OccupiedSlots;
import com.quavirex.nprotocol.SettingsModel;
import com.quavirex.nprotocol.Sources;

import java.util.ArrayList;

public class CredentialsActivity extends BLENActivity implements View.OnClickListener {

    /**
     * Field the user last touched. Replies to a code read, a user add or a user delete write into
     * it, so it must be set before any of those requests is sent.
     */
    protected EditText currentEditText;
    private String currentETText;
    protected boolean selfShowing;
    private boolean isMeiji;
    /**
     * 1-based slot that the last delete or register action was for. onDestroy and the final B1
     * page read it after the request, so it outlives the dialog that set it.
     */
    private HexInt selectedSlot;
    private RelativeLayout hideLayout,credentialRegLayout;
    /**
     * Created by the first B4 reply and set back to null only by a credential-added reply. While
     * it is non-null, onDestroy sends the matching B4 request that ends registration mode.
     */
    private Handler regHandler;
    private Button buttonLeft;

    /**
     * Set while a single PIN-code read is in flight. A reply clears it, and so does a second touch
     * on a password field, two seconds after that touch.
     */
    private boolean requested;
    protected String phoneBDAddr;
    protected String userCode;

    private ImageButton buttonRight;
    private BLENTextView textTitl;
    private ListView cendentialListView;
    private ImageView regImage;
    /**
     * Local names for this key and credential type, reloaded from the database after each change.
     * getView and both slot lookups walk it, so it must be non-null before the adapter draws.
     */
    private ArrayList<Credential> credentialsList;
    private Dialog deleteAllDialog,bleRegDialog;
    Dialog deleteDialog;
    private NProtocolEnums.CredentialsType credentialType;
    private SettingsModel settingsModel;
    private KeyModel keyModel;
    /**
     * Null until the first B1 page arrives and after each sendB1 reset. slots holds one string per
     * position, and "1" marks an occupied slot.
     */
    private OccupiedSlots occupiedSlots;
    private FrameModel frameModel;
    private boolean firstFalse;
    private SettingsModel.LOCK_OPERATION_MODE lockOperationMode;
    public int minPwd;
    private boolean notifyChangeRequest;
    private CredentialsActivity self;
    private int moreToSend;
    private int indexToBeSendWithB1Event = 1;
    /**
     * Created only when the last B1 page has been merged. Until then the list view has no adapter.
     */
    protected CredentialsListAdapter mAdapter;

    /**
     * Written on the receiver's thread just before a runnable is posted that reads it for the
     * result dialog.
     */
    int msgResID;

    /**
     * Builds one row per slot from occupiedSlots, with the stored name from credentialsList.
     * Depending on the type, a row shows either a password field or a register/delete icon. Touch
     * and editor listeners on those views start the database writes and lock requests for that
     * slot.
     */
    public class CredentialsListAdapter extends ArrayAdapter<String> {
        private int selectedPosition = -1;
        private LayoutInflater mInflater;
        private boolean onFocus;

        class ViewHolder {
            BLENTextView userNumber;
            EditText userName;
            EditText pwdEditText;
            ImageView imgRegDel;
        }

        private View.OnFocusChangeListener focusChangedListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        };

        private View.OnFocusChangeListener userNameFocusChangedListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // save to db
                int index = (Integer) v.getTag(R.string.tag_key);
                // Saves only when the field being left is the row already marked as selected.
                // Leaving some other row does not write that row's name.
                if (selectedPosition != -1 && selectedPosition == index) {
                    saveToDatabase((EditText)v, selectedPosition);
                }
                currentEditText = (EditText) v;
                currentEditText.setTag(index);
                ILog.d("View " + index + " focus " + hasFocus + " value " + currentEditText.getText().toString());
                if (hasFocus)
                    selectedPosition = index;
                else {
                    selectedPosition = -1;
                    currentEditText.requestLayout();
                }
            }
        };

        /**
         * On finger-up, this first saves the previously selected name if it is this same row, then
         * makes this row the selected one. Returning false lets the EditText still take focus and
         * open the keyboard.
         */
        private View.OnTouchListener userNameTouchedListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // save to db
                    int index = (Integer) v.getTag(R.string.tag_key);
                    if (selectedPosition != -1 && selectedPosition == index) {
                        saveToDatabase((EditText)v, selectedPosition);
                    }

                    currentEditText = (EditText) v;
                    selectedPosition = index;

                }
                // Not consuming the event keeps the normal EditText touch handling.
                return false;
            }
        };

        Handler requestedHandler;
        /**
         * Clears the in-flight flag. It is posted two seconds after a repeat touch, so a lost
         * reply cannot block later password reads for good.
         */
        Runnable requestedRunnable = new Runnable() {
            @Override
            public void run() {
                requested = false;
            }
        };
        /**
         * The first finger-up on a password field opens the keyboard and asks the lock for that
         * slot's stored code. The _15 reply then fills the field. Touches that come while a
         * request is in flight only schedule the two-second reset and send nothing.
         */
        private View.OnTouchListener pwdTouchedListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (requested) {
                        requestedHandler = new Handler();
                        requestedHandler.postDelayed(requestedRunnable, 2000);
                        return false;
                    }
                    // Set before the request, so a second tap before the reply does not send
                    // another one.
                    requested = true;
                    currentEditText = (EditText) v;
                    int index = (Integer) v.getTag(R.string.tag_key);
                    currentEditText = (EditText) v;

                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            INPUT_METHOD_SERVICE);
                    imm.showSoftInput(currentEditText, 0);

                    selectedPosition = index;
                    if (currentEditText != null) {
                        showProgress();

                        // Request for password
                        HexInt slotNumber = new HexInt(index + 1);
                        // The slot is sent as a HexInt of position + 1. For example, row 0 asks
                        // for slot 1.
                        notifyEvent(self, Events._15_GET_1_USER_CODE, null, Define.EXTRA_TYPE_CMD, slotNumber.hexVal, keyModel.moduleAddress, self.keyModel);

                    } else {
                        requested = false;
                        requestedHandler.removeCallbacks(requestedRunnable);
                    }
                }
                return false;
            }
        };

        /**
         * The editor action on a name field copies the text into currentEditText and saves it at
         * the row stored in the field's tag. Returning false keeps the keyboard's default action.
         */
        private TextView.OnEditorActionListener userNameEditorActionListener = new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                final int index = (Integer) v.getTag(R.string.tag_key);

                currentEditText.setText(v.getText().toString());

                ILog.d("Setting name to " + v.getText().toString());
                saveToDatabase(v, index);
                return false;
            }
        };

        /**
         * The editor action on a password field hands the typed code and the row's 1-based slot to
         * handleDoneClicked.
         */
        private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {

                final int index = (Integer) v.getTag(R.string.tag_key);
                currentEditText = (EditText) v;
                HexInt slotNumber = new HexInt(index + 1);


                handleDoneClicked(currentEditText.getText().toString(), slotNumber.hexVal);
                return false;
            }
        };

        public CredentialsListAdapter(Context context, ArrayList<String> objects) {
            super(context, 0, objects);
        }

        /**
         * Linear search that returns the first credential with that slot number, or null.
         */
        private Credential getCredentialForSlot(int slotNumber) {
            for (Credential cred: credentialsList) {
                if (cred.slot_number == slotNumber)
                    return cred;
            }

            return null;
        }

        /**
         * Writes a non-blank name for slot position + 1, inserting a row if the slot has none and
         * updating it otherwise. A blank entry is not stored: the field is put back to the saved
         * name, or left empty if there is none. The stored name keeps any spaces the user typed,
         * because only the blank check trims.
         */
        private void saveToDatabase(TextView v, int position) {
            DatabaseHelper db = new DatabaseHelper(self);
            int slotNumber = position + 1;
            Credential cred = getCredentialForSlot(slotNumber);

            if (v.getText().toString().trim().length() > 0) {

                if (cred == null) {
                    ILog.d("add new credential " + v.getText().toString() + " : " + position + "1");
                    cred = new Credential();
                    // A new row takes the current key and credential type, so it shows up in the
                    // filtered reload below.
                    cred.key_id = keyModel.key_id;
                    cred.credential_type = credentialType.value.intVal;
                    cred.extra_int1 = 0;
                    cred.extra_int2 = 0;
                    cred.extra_string1 = "";
                    cred.extra_string2 = "";
                    cred.slot_number = slotNumber;
                    cred.user_name = v.getText().toString();
                    db.addCredential(cred);
                } else {
                    cred.user_name = v.getText().toString();
                    db.updateCredential(cred);
                    ILog.d("update credential " + v.getText().toString() + " : " + cred.slot_number);
                }
            } else {
                if (cred == null || cred.user_name.length() == 0) {
                    v.setText("");
                    ILog.d("Setting name to empty");
                } else {
                    v.setText(cred.user_name);
                    ILog.d("Setting name to " + cred.user_name);
                }
            }
            // Reloads the list so that later lookups see the insert or update just made.
            credentialsList = db.getAllCredentialsWithCredentialType(self.keyModel.key_id, credentialType.value.intVal);
            db.close();
            // Asks the list view to refresh its rows from the adapter again.
            cendentialListView.deferNotifyDataSetChanged();
        }


        /**
         * Decides between deleting and adding a PIN code for one slot. The minimum length is
         * checked on the untrimmed text. For example, with minPwd 4: "" asks to delete the slot,
         * "12" shows the minimum-length dialog, and "1234" sends an add. A text of only spaces,
         * shorter than minPwd, counts as blank and so asks to delete.
         */
        protected void handleDoneClicked(String strText, String hexSlotNumber) {
            if (strText.length() < minPwd) {
                if (strText.trim().length() == 0) {
                    showProgress();
                    notifyEvent(self, Events._13_DELETE_USER_CODE, null, 0, hexSlotNumber, keyModel.moduleAddress, self.keyModel);
                } else {
                    // The dialog takes its number from settingsModel.minPincodeCount, which
                    // onCreate also copied into minPwd.
                    String mgs = String.format(getString(R.string.script_12_31_1),
                            settingsModel.minPincodeCount.intVal);
                    DialogManager.showOKDialog(self, R.string.script_alert_71, mgs);
                }
            } else {
                showProgress();

                // The code is trimmed before encoding, so "1234 " passes the length check as five
                // characters and is sent as "1234".
                String hexUserCode = CommonUtils.hexStringFromNormalString(strText.trim());
                // Add payload: the slot's hex value, the literal "01", then the hex-encoded code.
                String data = String.format("%s01%s", hexSlotNumber, hexUserCode);
                notifyEvent(self, Events._12_ADD_1_USER_CODE, null, 0, data, keyModel.moduleAddress, self.keyModel);
            }
        }

        @Override
        public int getCount() {
            // Reads the current occupiedSlots field rather than the list given to the constructor.
            // The count therefore follows each new B1 map, and is 0 while a reload has cleared it.
            return occupiedSlots == null ? 0 : occupiedSlots.slots.size();
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder v;
            View view;
            // Standard ViewHolder reuse: the child views are looked up once per inflated row and
            // kept in the row's tag.
            if (convertView == null) {
                v = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.credentials_item, parent, false);
                v.userNumber = (BLENTextView)view.findViewById(R.id.userNumber);
                v.userName = (EditText)view.findViewById(R.id.userName);
                v.imgRegDel = (ImageView) view.findViewById(R.id.imgRegDel);
                v.pwdEditText = (EditText) view.findViewById(R.id.editTextPwd);
                view.setTag(v);
            } else {
                view = convertView;
                v = (ViewHolder) view.getTag();
            }

            ILog.v("Refreshing UI");
            // The row position is stored on the field because recycled views change rows. The
            // listeners read it back to work out the slot.
            v.userName.setTag(R.string.tag_key, position);
            v.userName.setTag(R.string.tag_name, "UserName"+position);
            v.userName.setOnTouchListener(userNameTouchedListener);
            v.userName.setOnEditorActionListener(userNameEditorActionListener);

            String userText = getString(R.string.script_16_51);
            int slotNumber = position + 1;
            // The label is the localized user word plus the 1-based slot, for example position 4
            // gives "... 5".
            String slotText = userText + " " + (slotNumber);
            v.userNumber.setText(slotText);

            if(self.isMeiji){
                if (self.credentialType == NProtocolEnums.CredentialsType._01_CREDENTIAL_CARD) {
                    // With isMeiji set and the card type, positions 35 to 39 (slots 36 to 40) get
                    // the master label added.
                    if(position >= 35 && position <= 39){
                        slotText += " (" + getString(R.string.master) + ")";
                        v.userNumber.setText(slotText);
                    }
                }
            }

            // Limits password entry to the lock's maximum PIN length from the settings passed in.
            int lengthOfPwd = settingsModel.maxPincodeCount.intVal;
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(lengthOfPwd);
            v.pwdEditText.setFilters(filterArray);

            // Looks up the saved name for this slot through the activity's copy of the slot
            // search.
            Credential cred = getcredentialForSlot(slotNumber);
            if (cred != null) {

                // A name shows only while the lock still reports the slot as occupied. A local
                // name for an empty slot is deleted here while the row is drawn.
                if (occupiedSlots.slots.get(position).contentEquals("1"))
                    v.userName.setText(cred.user_name);
                else
                {
                    v.userName.setText("");
                    DatabaseHelper db = new DatabaseHelper(self);
                    db.deleteCredential(cred);
                    db.close();

                    // lock_name_desc must hold a decimal number when it is not blank, because
                    // Integer.parseInt throws on anything else. If it equals this slot and the
                    // type is Bluetooth key, the row gets the my-slot hint.
                    if (self.keyModel.lock_name_desc != null && !self.keyModel.lock_name_desc.trim().isEmpty()) {
                        if (Integer.parseInt(self.keyModel.lock_name_desc.trim()) == slotNumber) {
                            if (credentialType == NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE) {
                                v.userName.setHint(getString(R.string.my_slot));
                                ILog.d("Credential Type : " + credentialType.name() + ", My slot +" + slotNumber);
                            }
                        }
                    }
                }
            } else {
                v.userName.setText("");
                if (self.keyModel.lock_name_desc != null && !self.keyModel.lock_name_desc.trim().isEmpty()) {
                    if (Integer.parseInt(self.keyModel.lock_name_desc.trim()) == slotNumber) {
                        if (credentialType == NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE) {
                            v.userName.setHint(getString(R.string.my_slot));
                            ILog.d("Credential Type : " + credentialType.name() + ", My slot +" + slotNumber);
                        }
                    }

                }
            }

            // PIN rows have no register or delete icon. Tapping the password field reads the code,
            // and confirming it adds the code or, when blank, deletes the slot.
            if (credentialType == NProtocolEnums.CredentialsType._00_CREDENTIAL_TYPE_PINCODE) {
                    v.imgRegDel.setVisibility(View.GONE);
                    v.pwdEditText.setTag(R.string.tag_key, position);
                    v.pwdEditText.setTag(R.string.tag_name, "Password"+position);
                    v.pwdEditText.setOnTouchListener(pwdTouchedListener);
                    v.pwdEditText.setOnEditorActionListener(editorActionListener);

                    // An occupied PIN slot shows a fixed mask in place of the real code. An empty
                    // slot has its name disabled, so names can only be set for occupied slots.
                    if (occupiedSlots.slots.get(position).equalsIgnoreCase("1")) {
                        ILog.d("Setting pwd to **** at line 847");
                        v.pwdEditText.setText("* * * * * *");
                        v.userName.setEnabled(true);
                    } else {
                        v.userName.setText("");
                        v.pwdEditText.setText("");
                        v.userName.setEnabled(false);
                    }

            } else {
                // Non-PIN rows hide the password field and use the icon instead: a bin for
                // occupied slots and a register button for empty ones.
                v.pwdEditText.setVisibility(View.GONE);
                    v.imgRegDel.setTag(position);
                    v.userName.setEnabled(true);
                    if (occupiedSlots.slots.get(position).equalsIgnoreCase("1")) {
                        v.imgRegDel.setBackgroundResource(R.drawable._30_bin_btn);
                        v.imgRegDel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final int tag = (Integer) v.getTag();

                                // On confirm, the delete goes ahead only when the lock is not in
                                // normal operation mode. A Bluetooth key first asks for the saved
                                // BD addresses through sendBC, and that reply sends the delete.
                                // Other types send the delete at once.
                                View.OnClickListener yesClickListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        deleteDialog.dismiss();

                                        showProgress();
                                        if (settingsModel.lockOperationMode == SettingsModel.LOCK_OPERATION_MODE.LOCK_OPERATION_NORMAL) {
                                            hideProgress();
                                            DialogManager.showOKDialog(self, R.string.script_alert_71, R.string.individual_delete_not_supported);
                                        } else {
                                            // The tag is the row position, so the slot is position
                                            // + 1. It is kept in a field because the sendBC reply
                                            // builds its delete from it.
                                            selectedSlot = new HexInt(tag + 1);
                                            if (credentialType == NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE) {
                                                self.sendBC();
                                            } else {
                                                showProgress();
                                                // Delete payload: the credential type's string value
                                                // followed by the slot's hex value.
                                                String hexData = String.format("%s%s", credentialType.value.stringVal, self.selectedSlot.hexVal);
                                                notifyEvent(self, Events._51_DELETE_1_USER_CREDENTIAL, null, 0, hexData, keyModel.moduleAddress, self.keyModel);
                                            }
                                        }
                                    }
                                };
                                View.OnClickListener noClickListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        deleteDialog.dismiss();
                                    }
                                };

                                deleteDialog = DialogManager.getOKCancelDialog(self, R.string.alert_title_alert, R.string.delete_credential_popup,
                                        R.string.script_12_30, yesClickListener, R.string.script_12_31, noClickListener);
                                deleteDialog.show();

                            }
                        });
                    } else {
                        // An empty slot cannot be named until a credential is registered into it.
                        v.imgRegDel.setBackgroundResource(R.drawable._30_r_btn);
                        v.userName.setEnabled(false);
                        v.imgRegDel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int tag = (Integer) v.getTag();

                                selectedSlot = new HexInt(tag + 1);
                                // A Bluetooth key asks for confirmation before entering
                                // registration mode. Over a Wi-Fi connection it only logs and
                                // sends nothing.
                                if (credentialType == NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE) {
                                    // BLE registration through the bridge (Wi-Fi) is not supported
                                    if (app.connectionMode != Define.SourceMode.SourceModeWifi) {
                                        View.OnClickListener okClickListener = new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                showProgress();
                                                bleRegDialog.dismiss();


                                                // Registration payload: the type, the slot, then
                                                // "00". onDestroy sends the same request ending in
                                                // "FF" if registration is still open when the screen
                                                // closes.
                                                String hexData = String.format("%s%s00", credentialType.value.stringVal, selectedSlot.hexVal);
                                                notifyEvent(self, Events._B4_SUB_CHANGE_TO_REG_MODE, null, 0, hexData, keyModel.moduleAddress, self.keyModel);
                                            }
                                        };
                                        bleRegDialog = DialogManager.getOKCancelDialog(self, R.string.alert_title_alert, R.string.confirm_enter_registration,
                                                R.string.script_12_30, okClickListener, R.string.script_12_31, null);
                                        bleRegDialog.show();
                                    } else {
                                        ILog.e("BLE registration through Bridge doesn't support.");
                                    }

                                } else {
                                    // Card, fingerprint and iButton rows enter registration at
                                    // once and show the matching prompt image over the list. The
                                    // B4 reply then starts the 20-second timeout that hides it
                                    // again.
                                    showProgress();
                                    String hexData = String.format("%s%s00", credentialType.value.stringVal, selectedSlot.hexVal);
                                    notifyEvent(self, Events._B4_SUB_CHANGE_TO_REG_MODE, null, 0, hexData, keyModel.moduleAddress, self.keyModel);

                                    // PIN and Bluetooth-key types have no case here, so no prompt
                                    // image is shown for them.
                                    switch (credentialType) {
                                        case _01_CREDENTIAL_CARD:
                                            credentialRegLayout.setVisibility(View.VISIBLE);
                                            regImage.setVisibility(View.VISIBLE);
                                            regImage.setImageResource(R.drawable._30_cardkey_popup);
                                            break;
                                        case _02_CREDENTIAL_FINGERPRINT:
                                            credentialRegLayout.setVisibility(View.VISIBLE);
                                            regImage.setVisibility(View.VISIBLE);
                                            regImage.setImageResource(R.drawable._30_fingerprint_popup);
                                            break;
                                        case _04_CREDENTIAL_IBUTTON:
                                            credentialRegLayout.setVisibility(View.VISIBLE);
                                            regImage.setVisibility(View.VISIBLE);
                                            regImage.setImageResource(R.drawable._30_ibutton_popup);
                                            break;
                                    }


                                }
                            }
                        });

                    }
            }

            return view;
        }
    }

    /**
     * Runs 20 seconds after a B4 reply if no credential-added reply cancels it first. It removes
     * the registration prompt and the progress overlay.
     */
    private Runnable regRunnable = new Runnable() {
        @Override
        public void run() {
            hideProgress();
            regImage.setVisibility(View.GONE);
            credentialRegLayout.setVisibility(View.GONE);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credentials);

        notifyChangeRequest = true;

        cendentialListView = (ListView)findViewById(R.id.cendentialListView);
        buttonRight = (ImageButton)findViewById(R.id.credentialButtonRight);
        buttonLeft = (Button)findViewById(R.id.credentialButtonLeft);
        textTitl = (BLENTextView)findViewById(R.id.credentialTitle);
        regImage = (ImageView)findViewById(R.id.credentialRegImage);
        credentialRegLayout = (RelativeLayout)findViewById(R.id.credentialRegLayout);
        hideLayout = (RelativeLayout)findViewById(R.id.hideLayout);



        buttonLeft.setOnClickListener(this);
        buttonRight.setOnClickListener(this);
        self = this;

        // Every lock reply reaches this screen through this broadcast, so it must be registered
        // before the first request goes out below.
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("onCharacteristicWriteRequest");
        // RECEIVER_NOT_EXPORTED exists from API 33. It limits the onCharacteristicWriteRequest
        // broadcast to senders inside this app; older versions ask senders for the app's signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mWriteRequestReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mWriteRequestReceiver, mIntentFilter, Define.WRITE_REQUEST_PERMISSION, null);
        }

        // getExtras() must be non-null, so the activity has to be started with extras. The
        // settings and key parcelables read below are also needed by almost every method.
        for (String key : getIntent().getExtras().keySet()) {
            ILog.d("Key " + key);
        }

        // The credential type comes from a string extra. Its value and stringVal form the first
        // part of every B1, B4 and delete payload.
        credentialType = NProtocolEnums.CredentialsType.getCredentialsType(getIntent().getStringExtra("EXTRA_CREDENTIALTYPE"));
        self.isMeiji = getIntent().getBooleanExtra("isMeiji", false);
        settingsModel = getIntent().getParcelableExtra("EXTRA_SETTINGMODEL");
        lockOperationMode = settingsModel.lockOperationMode;
        keyModel = getIntent().getParcelableExtra("EXTRA_KEYMODEL");

        // Falls back to a minimum of 4 when the settings carry no minimum PIN length. The dialog
        // in handleDoneClicked reads the same field.
        if (settingsModel.minPincodeCount == null)
            settingsModel.minPincodeCount = new HexInt(4);
        this.minPwd = settingsModel.minPincodeCount.intVal;

        // Sets the title per type. For a Bluetooth key the delete-all button is also hidden,
        // although onClick still has a guide dialog for that type.
        switch (self.credentialType) {
            case _00_CREDENTIAL_TYPE_PINCODE:
                self.textTitl.setText(R.string.script_16_41);
                break;
            case _01_CREDENTIAL_CARD:
                self.textTitl.setText(R.string.script_16_42);
                break;
            case _02_CREDENTIAL_FINGERPRINT:
                self.textTitl.setText(R.string.script_16_44);
                break;
            case _04_CREDENTIAL_IBUTTON:
                self.textTitl.setText(R.string.script_16_43);
                break;
            case _10_CREDENTIAL_RF_BLE:
                self.textTitl.setText(R.string.bluetooth_key);
                self.buttonRight.setVisibility(View.GONE);
                break;
        }

        // Starts loading the slot map at page 1 with no delay. The request is posted to the main
        // looper, so it runs after onCreate returns, once credentialsList below has been loaded.
        sendB1(true, 0);

        DatabaseHelper db = new DatabaseHelper(self);
        credentialsList = db.getAllCredentialsWithCredentialType(self.keyModel.key_id, credentialType.value.intVal);

        hideProgress();
        db.close();

        // The overlay shown at start is removed after 1.5 seconds whether or not the first B1
        // reply has arrived.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLayout.setVisibility(View.GONE);
            }
        }, 1500);

        // Cleared again in onDestroy, so the flag is true only while this screen exists.
        app.credentialMode = true;
    }

    @Override
    protected void onDestroy() {
        hideProgress();
        unregisterReceiver(mWriteRequestReceiver);
        // regHandler is non-null only after a B4 reply, which follows a register tap that set
        // selectedSlot. This branch cancels the timeout and closes registration mode on the lock.
        if (regHandler != null) {
            regHandler.removeCallbacks(regRunnable);
            String hexData = String.format("%s%sFF", credentialType.value.stringVal, selectedSlot.hexVal);
            notifyEvent(self, Events._B4_SUB_CHANGE_TO_REG_MODE, null, 0, hexData, keyModel.moduleAddress, self.keyModel);
        }
        // Cleared before super.onDestroy so code that checks it sees the screen as gone.
        app.credentialMode = false;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // selfShowing is true from onResume to onStop. The added and deleted replies use it to
        // decide whether to show their result dialog.
        selfShowing = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While the screen is stopped, result dialogs are skipped, but the database and list
        // updates still run.
        selfShowing = false;
    }

    public void onClickedHideLayout(View v) {
        ILog.d("Clicking hide layout");
    }

    /**
     * First step of a Bluetooth-key delete: asks for the BD addresses saved for selectedSlot. The
     * BC reply handler then sends the actual delete.
     */
    protected void sendBC() {
        showProgress();
        notifyEvent(self, Events._BC_SUB_MODULE_SAVED_BDADDRESSES, null, 0, selectedSlot.hexVal, keyModel.moduleAddress, self.keyModel);
    }

    /**
     * Returns the first credential in credentialsList whose slot_number matches, or null if there
     * is none. It is used by getView and by the delete replies.
     */
    protected Credential getcredentialForSlot(int slotNumber) {
        for (Credential cred: credentialsList) {
            if (cred.slot_number == slotNumber)
                return cred;
        }

        return null;
    }

    /**
     * Reloads the slot map from page 1 after the given delay in milliseconds, on the main thread.
     * Replies call it 500 ms after each add or delete so that the list shows the lock's new state.
     */
    protected void sendB1(final boolean resetList, final int delay) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing occupiedSlots makes the first B1 reply start from null instead
                        // of merging into the previous map, and getCount reports 0 until it
                        // arrives; the list is told so. Paging always restarts at index 1; the
                        // reply handler requests the remaining pages.
                        occupiedSlots = null;
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        showProgress();
                        HexInt index = HexInt.initHexIntFromInt(1);
                        String hexData = credentialType.value.stringVal+index.hexVal;
                        notifyEvent(self, Events._B1_SUB_CREDENTIAL_LIST, null, 0, hexData, keyModel.moduleAddress, self.keyModel);
                    }
                }, delay);
            }
        });
    }

    /**
     * Handles every lock reply for this screen. A broadcast without a frame closes the activity.
     * Otherwise the event decides the update: fill a PIN field, merge a slot-map page, chain a
     * Bluetooth-key delete, start the registration timeout, sync deletions and additions into the
     * database, or show an alarm dialog.
     */
    private BroadcastReceiver mWriteRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            frameModel = intent.getParcelableExtra("EXTRA_FRAMEMODEL");


            if (frameModel == null) {
                finish();
                return;
            }
            // Each reply schedules the overlay to hide. Cases that send a follow-up request show
            // it again themselves.
            hideProgress();

            switch (frameModel.event) {
                // Reply to a single PIN-code read. It clears the in-flight flag and writes the
                // decoded code into the field that asked for it.
                case _15_GET_1_USER_CODE:
                    requested = false;
                    hideProgress();
                    // The first two characters of the data are dropped, and the rest is decoded
                    // from hex into the code text.
                    userCode = frameModel.data.stringVal.substring(2);
                    userCode = CommonUtils.hexStrToString(userCode);
                    // The cursor is moved to the end so further typing appends to the shown code.
                    currentEditText.setText(userCode);
                    currentEditText.setSelection(currentEditText.getText().length());
                    break;
                case _B1_SUB_CREDENTIAL_LIST:

                    hideProgress();
                    // Merges this page into the existing map. After a sendB1 reset the map starts
                    // from null, so page 1 builds a fresh one.
                    occupiedSlots = OccupiedSlots.initWithData(occupiedSlots, frameModel.data.stringVal);

                    // The slot map arrives in pages. While currentIndex is below totalCount, page
                    // currentIndex + 1 is requested 300 ms later. The adapter is only created once
                    // the last page has been merged; an existing one is told of every page.
                    if (occupiedSlots.currentIndex < occupiedSlots.totalCount) {
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        ILog.i("Will send B1 again after 100mils");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showProgress();
                                ILog.i("Sending B1");
                                HexInt index = HexInt.initHexIntFromInt(occupiedSlots.currentIndex+1);
                                String hexData = credentialType.value.stringVal+index.hexVal;
                                notifyEvent(self, Events._B1_SUB_CREDENTIAL_LIST, null, 0, hexData, keyModel.moduleAddress, self.keyModel);
                            }
                        }, 300);

                    } else {

                        // On the last page the adapter is created once and attached, or the
                        // existing one is refreshed with the merged map.
                        if (mAdapter == null) {
                            mAdapter = new CredentialsListAdapter(CredentialsActivity.this, occupiedSlots.slots);
                            cendentialListView.setAdapter(mAdapter);
                        } else {
                            notifyChangeRequest = true;
                            mAdapter.notifyDataSetChanged();
                        }
                        // Scrolls back to the slot of the last delete or register action. A
                        // selected slot of 0 skips the scroll because there is no row at -1.
                        if (self.selectedSlot != null) {
                            if (self.selectedSlot.intVal != 0)
                                self.cendentialListView.setSelection(self.selectedSlot.intVal-1);
                        }

                        ILog.d("Slots : " + occupiedSlots.getSlots());
                        // For Bluetooth keys, the number of occupied slots is counted and stored
                        // in regCount. For example, slots ["1","0","1"] give 2.
                        if(credentialType == NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE){
                            int slotCount = 0;
                            for (int i = 0; i < self.occupiedSlots.slots.size(); i++) {
                                if (occupiedSlots.slots.get(i).equalsIgnoreCase("1"))
                                    slotCount++;
                            }
                            regCount = slotCount;
                        }
                    }

                    break ;
                // Second step of a Bluetooth-key delete. The address is kept from character 6 of
                // the data onward, and then the delete for selectedSlot is sent. A short or
                // malformed reply is caught and only logged, so no delete is sent.
                case _BC_SUB_MODULE_SAVED_BDADDRESSES:
                    try {
                        self.phoneBDAddr = frameModel.data.stringVal.substring(6);
                        String hexData = String.format("%s%s", credentialType.value.stringVal,self.selectedSlot.hexVal);
                        notifyEvent(self, Events._51_DELETE_1_USER_CREDENTIAL, null, 0, hexData, keyModel.moduleAddress, self.keyModel);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                // Registration mode has been entered. The prompt and overlay are hidden after 20
                // seconds unless a credential-added reply cancels this first.
                case _B4_SUB_CHANGE_TO_REG_MODE:

                    // The handler is made once and reused. Being non-null is also the sign
                    // onDestroy uses to close registration mode.
                    if (regHandler == null)
                        regHandler = new Handler();
                    regHandler.postDelayed(regRunnable, 20000);

                    break;

                // Only a Bluetooth key refused with a NACK source gets a dialog. A successful
                // delete is reported separately by the credential-deleted event.
                case _51_DELETE_1_USER_CREDENTIAL:
                    if(self.credentialType == NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE) {
                        //You cannot delete yourself.
                        if (frameModel.source == Sources._B2_SOURCE_MODULE_NACK) {
                            hideProgress();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (alarmDialog != null) {
                                        alarmDialog.dismiss();
                                    }
                                    alarmDialog = DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.Yourself_deletion_not_supported,  okEvent);
                                }
                            });
                        }
                    }
                    break;

                // A PIN code was deleted. The field the user last touched is cleared, the matching
                // local name is removed, and the slot map is reloaded.
                case _32_USER_DELETED:
                    app.settingChanged = true;
                    hideProgress();
                    if (currentEditText != null) {
                        currentEditText.setText("");
                        ILog.d("Setting name to empty");
                    }
                    // The slot is read from the first two characters of the data. If they give 0
                    // and the data is four characters long, the next two characters are used
                    // instead.
                    HexInt slotNumber = null;
                    try {
                        slotNumber = new HexInt(frameModel.data.toString().substring(0,2));
                    } catch (Exception e) {
                        ILog.e("Slot Number not found in User Deleted Event");
                    }

                    if (slotNumber != null && slotNumber.intVal == 0) {
                        if (frameModel.data.stringVal.length() == 4)
                            slotNumber = new HexInt(frameModel.data.toString().substring(2,4));
                    }


                    // A slot value of 255 means every slot. It matches the "FF" that the
                    // delete-all confirm sends, and all local names for this key and type are
                    // removed.
                    if (slotNumber != null && slotNumber.intVal == 255) {

                        // Each stored credential is deleted one by one, and the list is then
                        // reloaded to confirm it is empty.
                        DatabaseHelper db = new DatabaseHelper(self);
                        for (Credential cred: credentialsList) {
                            if (cred == null)
                                continue;

                            ILog.d("Deleting " + cred.user_name);
                            db.deleteCredential(cred);
                        }
                        credentialsList = db.getAllCredentialsWithCredentialType(self.keyModel.key_id, credentialType.value.intVal);
                        ILog.d("Credentials count after delete " + credentialsList.size());
                        db.close();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (alarmDialog != null) {
                                    alarmDialog.dismiss();
                                }
                                alarmDialog = DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.deleted_all_user,  okEvent);
                            }
                        });

                    } else {

                        // Otherwise only the credential for that slot is removed. A slot that
                        // cannot be parsed leaves the database as it is but still reloads the
                        // list.
                        DatabaseHelper db = new DatabaseHelper(self);
                        if (slotNumber != null) {
                            Credential cred = getcredentialForSlot(slotNumber.intVal);
                            if (cred != null) {
                                db.deleteCredential(cred);
                            }
                        }
                        credentialsList = db.getAllCredentialsWithCredentialType(self.keyModel.key_id, credentialType.value.intVal);
                        db.close();
                    }


                    // Reloads the slot map half a second later so that the list matches the lock
                    // after the delete.
                    sendB1(true, 500);

                    removeServerProgressAfter(500);
                    break;

                // A non-PIN credential was deleted. The report is acknowledged, the user is told
                // when the screen is visible, the local name or names are removed and the map is
                // reloaded.
                case _53_USER_CREDENTIAL_DELETED:

                    app.settingChanged = true;

                    hideProgress();

                    // Sends an acknowledgement for this report back to the same address, with the
                    // ACK extra type and empty data.
                    notifyEvent(self, Events._53_USER_CREDENTIAL_DELETED, null, Define.EXTRA_TYPE_ACK, "", keyModel.moduleAddress, self.keyModel);

                    // Data starting with "ff" closes the screen straight away. None of the steps
                    // below run in that case, including the database cleanup.
                    if (frameModel.data.stringVal.substring(0,2).equalsIgnoreCase("ff")) {
                        finish();
                        break;
                    }

                    if (selfShowing) {
                        if(frameModel.data.toString().equalsIgnoreCase("ffff")){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (alarmDialog != null) {
                                        alarmDialog.dismiss();
                                    }
                                    alarmDialog = DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.deleted_all_user,  okEvent);
                                }
                            });
                        }else{
                            // The card text is the default, so a type with no match below still
                            // gets a message.
                            msgResID = R.string.card_deletion_done;

                            // Data ending in "ff" after the first two characters means all
                            // credentials of the type were deleted, and that picks the type's
                            // delete-all message.
                            if (frameModel.data.toString().substring(2).equalsIgnoreCase("ff")) {
                                if (self.credentialType == NProtocolEnums.CredentialsType._01_CREDENTIAL_CARD)
                                    msgResID = R.string.all_card_has_been_deleted;
                                if (self.credentialType == NProtocolEnums.CredentialsType._02_CREDENTIAL_FINGERPRINT)
                                    msgResID = R.string.all_finger_has_been_deleted;
                                if (self.credentialType == NProtocolEnums.CredentialsType._04_CREDENTIAL_IBUTTON)
                                    msgResID = R.string.all_ibutton_has_been_deleted;
                            } else {
                                if (self.credentialType == NProtocolEnums.CredentialsType._01_CREDENTIAL_CARD)
                                    msgResID = R.string.card_deletion_done;
                                if (self.credentialType == NProtocolEnums.CredentialsType._02_CREDENTIAL_FINGERPRINT)
                                    msgResID = R.string.finger_deletion_done;
                                if (self.credentialType == NProtocolEnums.CredentialsType._04_CREDENTIAL_IBUTTON)
                                    msgResID = R.string.ibutton_deletion_done;
                                if(self.credentialType == NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE)
                                    msgResID = R.string.script_11_22;
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (alarmDialog != null) {
                                        alarmDialog.dismiss();
                                    }
                                    alarmDialog = DialogManager.showOKDialog(self, R.string.alert_title_alert, msgResID, okEvent);
                                }
                            });
                        }
                    }

                    // The slot is read from character 2 onward. For example, data of "01" followed
                    // by a slot pair gives that slot.
                    HexInt deletedSlotNumber = null;
                    try {
                        deletedSlotNumber = new HexInt(frameModel.data.stringVal.substring(2));
                    } catch (Exception e) {
                        ILog.e("Slot Number not found in the report");
                    }

                    // 255 removes every local name of this type. Any other parsed slot removes
                    // just that slot's name.
                    if (deletedSlotNumber != null && deletedSlotNumber.intVal == 255) {

                        DatabaseHelper db = new DatabaseHelper(self);
                        for (Credential cred: credentialsList) {
                            if (cred == null)
                                continue;

                            db.deleteCredential(cred);
                        }
                        // Queued with a 500 ms delay, so the list reload below finishes long
                        // before the new map is requested.
                        sendB1(true, 500);
                        credentialsList = db.getAllCredentialsWithCredentialType(self.keyModel.key_id, credentialType.value.intVal);
                        db.close();
                    } else {

                        DatabaseHelper db = new DatabaseHelper(self);
                        if (deletedSlotNumber != null) {
                            Credential cred = getcredentialForSlot(deletedSlotNumber.intVal);
                            if (cred != null) {
                                db.deleteCredential(cred);
                            }
                        }
                        sendB1(true, 500);
                        credentialsList = db.getAllCredentialsWithCredentialType(self.keyModel.key_id, credentialType.value.intVal);
                        db.close();
                    }
                    // For Bluetooth keys, the server is also told through
                    // ServerUtils.updateUsePushFromMaster, with the phone's and the connected
                    // module's addresses. All three callbacks ignore the result.
                    if(self.credentialType == NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE) {
                        ServerUtils.updateUsePushFromMaster(new ServerCallback() {
                            @Override
                            public void handleServerRequestCompleted(JsonObject object) {

                            }

                            @Override
                            public void handleHuraRequestCompleted(HuraResponseObject response) {

                            }

                            @Override
                            public void handleServerRequestFail(int errorCode) {

                            }
                        }, sm.getBDAddress(), app.connectedModuleAddr);
                    }
                    break;
                // A credential was registered. The prompt and its timeout are removed and
                // regHandler is cleared, so onDestroy no longer ends registration mode. The report
                // is then acknowledged and the map is reloaded.
                case _52_USER_CREDENTIAL_ADDED:
                    app.settingChanged = true;
                    hideProgress();
                    regImage.setVisibility(View.GONE);
                    credentialRegLayout.setVisibility(View.GONE);
                    // The handler is cancelled before it is dropped, so the 20-second hide cannot
                    // run after a completed registration.
                    if (regHandler != null) {
                        regHandler.removeCallbacks(regRunnable);
                    }
                    regHandler = null;

                    notifyEvent(self, Events._52_USER_CREDENTIAL_ADDED, null, Define.EXTRA_TYPE_ACK, "", keyModel.moduleAddress, self.keyModel);

                    sendB1(true, 500);

                    // The message defaults to the card text, and fingerprint, iButton and
                    // Bluetooth key each replace it. It is shown only while the screen is visible.
                    if (selfShowing) {
                        msgResID = R.string.card_registration_done;
                        if (self.credentialType == NProtocolEnums.CredentialsType._02_CREDENTIAL_FINGERPRINT)
                            msgResID = R.string.finger_registration_done;
                        else if (self.credentialType == NProtocolEnums.CredentialsType._04_CREDENTIAL_IBUTTON)
                            msgResID = R.string.ibutton_registration_done;
                        else if (self.credentialType == NProtocolEnums.CredentialsType._10_CREDENTIAL_RF_BLE)
                            msgResID = R.string.script_9_14;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (alarmDialog != null) {
                                    alarmDialog.dismiss();
                                }
                                alarmDialog = DialogManager.showOKDialog(self, R.string.alert_title_alert, msgResID,  okEvent);
                            }
                        });
                    }
                    break;
                // A PIN code was stored. The field is masked, any open alarm dialog is closed and
                // the slot map is reloaded, so the row's name becomes editable.
                case _31_USER_ADDED:
                    app.settingChanged = true;
                    hideProgress();

                    // Same mask that getView shows for occupied PIN slots.
                    if (currentEditText != null) {
                        ILog.d("Setting pwd to **** at line 488");
                        currentEditText.setText("* * * * * *");
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (alarmDialog != null) {
                                alarmDialog.dismiss();
                            }
                        }
                    });

                    removeServerProgressAfter(500);
                    sendB1(false, 500);
                    break;


                // Only PIN-code screens react to alarms, and only to the duplicate-data error. An
                // add that repeats an existing code ends here instead of as a user-added reply.
                case _30_ALARM_REPORT:
                    if (credentialType == NProtocolEnums.CredentialsType._00_CREDENTIAL_TYPE_PINCODE) {
                        AlarmEnums alarmType = AlarmEnums.getAlarmType(frameModel.data.stringVal);
                        if (alarmType == AlarmEnums._71_DUPLICATE_DATA_ERROR) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (alarmDialog != null) {
                                        alarmDialog.dismiss();
                                    }
                                    alarmDialog = DialogManager.showOKDialog(self, R.string.script_alert_72, R.string._71_DUPLICATE_DATA_ERROR,  okEvent);
                                }
                            });
                        }
                    }
                    break;
            }
        }
    };

    Dialog alarmDialog;

    /**
     * Shared OK handler for the result and alarm dialogs. alarmDialog must be set before it runs.
     * It also hides progress on this screen and on the app's current activity.
     */
    View.OnClickListener okEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            alarmDialog.dismiss();
            hideProgress(self);
            hideProgress(app.getCurrentActivity());
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The left button acts as back. The right button asks to delete every credential of this
        // type.
        if (v.getId() == R.id.credentialButtonLeft) {
            onBackPressed();
        } else if (v.getId() == R.id.credentialButtonRight) {
            // The card prompt is the default, so the card case needs no assignment.
            int resID = R.string.delete_all_cards;
            switch (self.credentialType) {
                case _00_CREDENTIAL_TYPE_PINCODE:
                    resID = R.string.delete_all_pin;
                    break;
                case _01_CREDENTIAL_CARD:
                    break;
                case _02_CREDENTIAL_FINGERPRINT:
                    resID = R.string.delete_all_fp;
                    break;
                case _04_CREDENTIAL_IBUTTON:
                    resID = R.string.delete_all_ibutton;
                    break;
                // Bluetooth keys cannot be deleted all at once from here. Only a guide dialog is
                // shown, and no confirm dialog is built.
                case _10_CREDENTIAL_RF_BLE:
                    DialogManager.showOKDialog(self, R.string.alert_title_alert, R.string.bluetooth_delete_all_guide);
                    return;
            }
            View.OnClickListener yesClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgress();
                    deleteAllDialog.dismiss();
                    // PIN codes are deleted with the user-code delete and slot "FF", and the reply
                    // comes back as the user-deleted event. Other types use the credential delete
                    // with the type plus "FF", answered by the credential-deleted event.
                    if (self.credentialType == NProtocolEnums.CredentialsType._00_CREDENTIAL_TYPE_PINCODE) {
                        notifyEvent(self, Events._13_DELETE_USER_CODE, null, 0, "FF", keyModel.moduleAddress, self.keyModel);
                    } else {
                        String hexData = String.format("%sFF", credentialType.value.stringVal);
                        notifyEvent(self, Events._51_DELETE_1_USER_CREDENTIAL, null, 0, hexData, keyModel.moduleAddress, self.keyModel);
                    }
                }
            };
            View.OnClickListener noClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteAllDialog.dismiss();
                }
            };
            // The dialog is kept in a field because both button handlers dismiss it.
            deleteAllDialog = DialogManager.getOKCancelDialog(self, R.string.script_alert_71, resID, R.string.script_12_30, yesClickListener, R.string.script_12_31, noClickListener);
            deleteAllDialog.show();
        }
    }

    /**
     * Hides the overlay one second later. Each call posts its own hide and none is cancelled, so a
     * hide posted shortly before a showProgress still runs after it.
     */
    private void hideProgress() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLayout.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Shows the overlay at once. It stays until a later hideProgress call's delayed hide runs.
     */
    private void showProgress() {
        hideLayout.setVisibility(View.VISIBLE);
    }
}
