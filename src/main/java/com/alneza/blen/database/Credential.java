/*
 * Holds one credential record as plain public fields, with a constructor that fills every field
 * except ID and a toString for logging.
 */
package com.alneza.blen.database;

public class Credential {

	public int ID;
	public String credential_data;
	public int credential_type;
	public int extra_int1;
	public int extra_int2;
	public String extra_string1;
	public String extra_string2;
	public String key_id;
	public int slot_number;
	public byte[] user_img;
	public String user_name;
	
	public Credential() {
		
	}
	
	/**
	 * ID is not a parameter, so it keeps its default 0 here; user_img keeps the reference passed
	 * in.
	 */
	public Credential(String credential_data, int credential_type,
			int extra_int1, int extra_int2, String extra_string1,
			String extra_string2, String key_id, int slot_number,
			byte[] user_img, String user_name) {
		super();
		this.credential_data = credential_data;
		this.credential_type = credential_type;
		this.extra_int1 = extra_int1;
		this.extra_int2 = extra_int2;
		this.extra_string1 = extra_string1;
		this.extra_string2 = extra_string2;
		this.key_id = key_id;
		this.slot_number = slot_number;
		this.user_img = user_img;
		this.user_name = user_name;
	}

	/**
	 * The labels for extra_int2, extra_string1 and extra_string2 read pushSending, moduleUniqueKey
	 * and pushNickName, not the field names.
	 */
	@Override
	public String toString() {
		// The image's length is printed instead of its bytes; no image prints as size 0.
		return "\nCredential [ID=" + ID + ", credential_data="
				+ credential_data + ", credential_type=" + credential_type
				+ ", extra_int1=" + extra_int1 + ", pushSending="
				+ extra_int2 + ", moduleUniqueKey=" + extra_string1
				+ ", pushNickName=" + extra_string2 + ", key_id=" + key_id
				+ ", slot_number=" + slot_number + ", user_img= imageSize : " + (user_img == null ? 0 : user_img.length) +", user_name=" + user_name
				+ "]";
	}

}
