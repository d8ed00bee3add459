package de.tordevo.dropyalib.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable friend; the order in Friend(Parcel) must match writeToParcel exactly.
 */
public class Friend implements Parcelable{
	
	public static final int PICTURE_NONE = 1;
	/**
	 * Values for the picture field.
	 */
	public static final int PICTURE_DROPYA = 2;
	public static final int PICTURE_FACEBOOK = 3;

	public int iD;
	
	/** Friend: aka login name */
	public String name;
	
	public String first_name;
	public String last_name;
	public String email;
	public String birthday;
	public String location;
	
	/** Friend: gender */
	public int gender;
	
	/** Friend: gender values */
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;
	
	public String fbid;
	
	/** Friend: status from objects status confirmation 
	 * <p>0		unconfirmed, requested<br />
	 * 1		confirmed</p>
	 * <p>
	 * For the Float Button:
	 * 2 		not a friend, but in list
	 * 3 		not a friend and not in list
	 * 4 		delete friend
	 * </p>
	 */
	public int status;
	
	public int picture;
		
	public Friend(){}
	
    /**
     * name is written after both name parts, not in field-declaration order.
     */
    public Friend(Parcel in){
    	iD = in.readInt();
    	first_name = in.readString();
    	last_name = in.readString();
    	name = in.readString();
    	birthday = in.readString();
    	gender = in.readInt();
    	email = in.readString();
    	location = in.readString();
    	fbid = in.readString();
    	status = in.readInt();
    	picture = in.readInt();
    }
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(iD);
        dest.writeString(first_name);
        dest.writeString(last_name);
        dest.writeString(name);
        dest.writeString(birthday);
        dest.writeInt(gender);
        dest.writeString(email);
        dest.writeString(location);
        dest.writeString(fbid);
        dest.writeInt(status);
        dest.writeInt(picture);
	}
	
 	public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {

 		@Override
 	    public Friend createFromParcel(Parcel in) {
 	        return new Friend(in);
 	    }

 		@Override
 	    public Friend[] newArray(int size) {
 	        return new Friend[size];
 	    }
 	};
 	
 	/**
 	 * Set gender.
 	 * @param gender
 	 */
	public void setGender(String gender){
		// Unknown non-null strings leave gender unchanged, while null sets it to -1.
		if(gender == null) this.gender = -1;
		else if(gender.equals("male")) this.gender = GENDER_MALE;
		else if(gender.equals("female")) this.gender = GENDER_FEMALE;
	}
	
	/**
	 * Get gender as String
	 * @return male or female
	 */
	public String getGender(){
		// Returns null for any value other than 1 or 2.
		String sgender = null;
		if(this.gender == GENDER_MALE) sgender = "male";
		else if(this.gender == GENDER_FEMALE) sgender = "female";
		return sgender;
	}
}
