/*
 * Carries one key's record (lock, module, push, registration and location values plus a key image)
 * as public fields that can be passed between Android components in a Parcel. The Parcel
 * constructor and writeToParcel must handle the fields in exactly the same order, since a Parcel
 * is read back by position, and CREATOR ties the two into the Parcelable contract. The image bytes
 * can be set from a Bitmap as PNG and decoded back to a Bitmap.
 */
package com.alneza.blen.database;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class KeyModel implements Parcelable {

	public int ID;
	public String key_id;
	public String bridge_bdaddr;
	public String counter_keys;
	public int bridgeRegInfo ;
	public int pushSending;
	public int pushReceiving;
	public String moduleUniqueKey;
	public String pushNickName;
	public String lockProtocolVersion;
	
	public int key_index;
	public byte[] key_img;
	public String lock_info;
	public String lock_name;
	public String lock_name_desc;
	public String master_code;
	public boolean master_verified;
	public String module_bdaddr;
	public int reg_count;
	public String reg_time;

    public String latitude;
    public String longitude;
    public int radius;

    public String moduleAddress;
    public String key_type;
	/**
	 * keyIndex is set by neither constructor and is not written to the parcel, so it is 0 after a
	 * parcel round trip.
	 */
	public int keyIndex;

	public KeyModel() {
	}


	/**
	 * Fills every parcelled field except ID, which stays 0 until assigned.
	 */
	public KeyModel(String key_id, String bridge_bdaddr, String counter_keys,
                    int bridgeRegInfo, int pushSending, int pushReceiving, String moduleUniqueKey, String pushNickName,
                    String lockProtocolVersion, int key_index, byte[] key_img, String lock_info,
                    String lock_name, String lock_name_desc, String master_code,
                    boolean master_verified, String module_bdaddr, int reg_count, String reg_time,
                    String latitude, String longitude, int radius, String moduleAddress, String key_type) {
		super();
		this.key_id = key_id;
		this.bridge_bdaddr = bridge_bdaddr;
		this.counter_keys = counter_keys;
		this.bridgeRegInfo = bridgeRegInfo;
		this.pushSending = pushSending;
		this.pushReceiving = pushReceiving;
		this.moduleUniqueKey = moduleUniqueKey;
		this.pushNickName = pushNickName;
		this.lockProtocolVersion = lockProtocolVersion;
		this.key_index = key_index;
		this.key_img = key_img;
		this.lock_info = lock_info;
		this.lock_name = lock_name;
		this.lock_name_desc = lock_name_desc;
		this.master_code = master_code;
		this.master_verified = master_verified;
		this.module_bdaddr = module_bdaddr;
		this.reg_count = reg_count;
		this.reg_time = reg_time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;

        this.moduleAddress = moduleAddress;

        this.key_type = key_type;
	}

	/**
	 * Reads fields in the order writeToParcel wrote them; adding, removing or reordering a field
	 * on one side only shifts every later value into the wrong field.
	 */
	public KeyModel(Parcel in) {
		ID = in.readInt();
		key_id = in.readString();
		bridge_bdaddr = in.readString();
		counter_keys = in.readString();
		bridgeRegInfo = in.readInt();
		pushSending = in.readInt();
		pushReceiving = in.readInt();
		moduleUniqueKey = in.readString();
		pushNickName = in.readString();
		lockProtocolVersion = in.readString();
		key_index = in.readInt();
		// The array is sized from the length written just before the bytes, so readByteArray gets
		// a buffer of exactly the written size; an empty image gives a zero-length array.
		key_img = new byte[in.readInt()];
		in.readByteArray(key_img);
		lock_info = in.readString();
		lock_name = in.readString();
		lock_name_desc = in.readString();
		master_code = in.readString();
		// The boolean travels as an int: 1 means true, any other value false.
		master_verified = in.readInt() == 1;
		module_bdaddr = in.readString();
		reg_count = in.readInt();
		reg_time = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        radius = in.readInt();
        moduleAddress = in.readString();
        key_type = in.readString();
	}

	@Override
	public int describeContents() {
		// No file descriptors are parcelled, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ID);
		dest.writeString(key_id);
		dest.writeString(bridge_bdaddr);
		dest.writeString(counter_keys);
		dest.writeInt(bridgeRegInfo);
		dest.writeInt(pushSending);
		dest.writeInt(pushReceiving);
		dest.writeString(moduleUniqueKey);
		dest.writeString(pushNickName);
		dest.writeString(lockProtocolVersion);
		dest.writeInt(key_index);
		// key_img must be non-null when parcelling. The length goes first so the reader can
		// allocate the buffer before readByteArray fills it.
		dest.writeInt(key_img.length);
		dest.writeByteArray(key_img);
		dest.writeString(lock_info);
		dest.writeString(lock_name);
		dest.writeString(lock_name_desc);
		dest.writeString(master_code);
		dest.writeInt(master_verified ? 1 : 0);
		dest.writeString(module_bdaddr);
		dest.writeInt(reg_count);
		dest.writeString(reg_time);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeInt(radius);
        dest.writeString(moduleAddress);
        dest.writeString(key_type);
	}

	/**
	 * Android looks up this static CREATOR field to rebuild KeyModel objects from a Parcel;
	 * newArray lets it create typed arrays.
	 */
	public static final Parcelable.Creator<KeyModel> CREATOR = new Parcelable.Creator<KeyModel>() {
		public KeyModel createFromParcel(Parcel in) {
			return new KeyModel(in);
		}

		public KeyModel[] newArray(int size) {
			return new KeyModel[size];
		}
	};

	@Override
	public String toString() {
		// Arrays.toString prints every image byte, so a large image makes a long log line; a null
		// image prints as null.
		return "\nKeyModel{" +
				"ID=" + ID +
				", key_id='" + key_id + '\'' +
				", bridge_bdaddr='" + bridge_bdaddr + '\'' +
				", counter_keys='" + counter_keys + '\'' +
				", bridgeRegInfo=" + bridgeRegInfo +
				", pushSending=" + pushSending +
				", pushReceiving=" + pushReceiving +
				", moduleUniqueKey='" + moduleUniqueKey + '\'' +
				", pushNickName='" + pushNickName + '\'' +
				", lockProtocolVersion='" + lockProtocolVersion + '\'' +
				", key_index=" + key_index +
				", key_img=" + Arrays.toString(key_img) +
				", lock_info='" + lock_info + '\'' +
				", lock_name='" + lock_name + '\'' +
				", lock_name_desc='" + lock_name_desc + '\'' +
				", master_code='" + master_code + '\'' +
				", master_verified=" + master_verified +
				", module_bdaddr='" + module_bdaddr + '\'' +
				", reg_count=" + reg_count +
				", reg_time='" + reg_time + '\'' +
                ", latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", radius=" + radius +
                ", moduleAddress='" + moduleAddress + '\'' +
				", key_type='" + key_type + '\'' +
                '}';
	}

	/**
	 * PNG is lossless, so the quality argument 0 has no effect; the compressed bytes replace
	 * key_img.
	 */
	public void setBytesFromBitmap(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
		key_img = stream.toByteArray();
	}
	/**
	 * Returns null whenever key_id has fewer than 10 characters (a 9-character key_id gives null)
	 * without looking at the image; otherwise key_img must be non-null, and BitmapFactory returns
	 * null for bytes it cannot decode.
	 */
	public Bitmap getImage(){
		if(key_id.length() < 10){
			return null;
		}
		return BitmapFactory.decodeByteArray(key_img, 0, key_img.length);
	}
}
