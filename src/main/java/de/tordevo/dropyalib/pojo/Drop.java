package de.tordevo.dropyalib.pojo;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parcelable drop; the parcel layout in Drop(Parcel) and writeToParcel must match field for field,
 * including the nested attachment and receiver blocks.
 */
public class Drop implements Parcelable{

	/** Drop: ID */
	public int iD;
	
	/** Drop: Vendor */
	public String vendor;
	
	/** Drop: vendor_info: phone, e.g. */
	public String vendor_info;
	
	/** Drop: The Dropped text */
	public String text;
	
	/** Drop: attachments and their counts per type */
	public int numberAudioFiles;
	public int numberImageFiles;
	public List<Attachment> attachments;
	
	/** Drop: RFID or QR Code or Part-Number */
	public String qrcode;

	/** Drop: sender id */
	public int sender_id;
	
	/** Drop: sender name */
	public String sender_name;
	
	/** Drop: geo latitude */
	public double latitude;
	
	/** Drop: geo longitudes */
	public double longitude;
	
	/** Drop: geo location from latitude and longitude, automatically set by class Location */
	public Location location;
	
	/** Drop: geo radius */
	public int radius;
	
	/** Drop: valid from */
	public long validFrom = -1;
	
	/** Drop: valid until */
	public long validTo = -1;
	
	/**
	 * Drop: purpose, purpose for example: private or public<br />
	 *  1 = private (default)<br />
	 *  2 = public
	 */
	public int purpose = 1;
	
	/** Drop: icon, icon id */
	public int icon = 0;
	
	/** Drop: packageid */
	public int packageid = -1;
	
	/**
	 * Drop: visibility<br />
	 * visible = 0<br />
	 * map only = 1<br />
	 * no map = 2<br />
	 */
	public int visibility = 1;
	
	/** Drop: seen, date when the drop was read */
	public long seen = -1;
	
	/** Drop: reported */
	public boolean reported = false;
	
	/** Drop: remove drop, when app closes */
	public boolean removeOnExit = false;
	
	/** Drop: has the user read the drop? */
	public boolean read = false;
	
	/** Drop: is this package in own posession? */
	public boolean active = true;
	
	/** list of receiver ids of the friends */
	public List<Long> receiver;
	
	public static final String S_PUBLIC = "public";
	public static final String S_PRIVATE = "private";
	public static final String S_VISIBLE = "visible";
	public static final String S_MAPONLY = "maponly";
	public static final String S_NOMAP = "nomap";
	public static final int DROP_PRIVATE = 1;
	public static final int DROP_PUBLIC = 2;
	
	public static final int VISIBILITY_VISIBLE = 0;
	public static final int VISIBILITY_MAP_ONLY = 1;
	public static final int VISIBILITY_NOMAP = 2;
	
	public Drop(){}
	
	/** Drop: get packageid */
	public Integer getPackageId(){
		// Values below 1 mean no package, so callers get null instead of 0 or -1.
		if(packageid < 1) return null;
		return packageid;
	}
	
	/** Drop: tells the drop own location */
	public void initLocation(){
		// Must run after latitude and longitude are set; isInRadius reads location.
		location = getLocation(latitude,longitude);
	}
	
	/** Drop: get location by latitude, longitude */
	private Location getLocation(double latitude, double longitude){
		Location drop_location = new Location("gps");
		drop_location.setLatitude(latitude);
		drop_location.setLongitude(longitude);
		return drop_location;
	}
	
	/** Drop: The drop is in radius and active by time; a validTo of -1 means no time limit */
	public boolean isInRadius(Location current_pos,float max_accuracy){
		boolean valid = true;
		// max_accuracy is not used; only the drop radius in metres counts.
		int accuracy_radius = radius;
		if(current_pos.distanceTo(location)<accuracy_radius){
			if((validFrom > System.currentTimeMillis() || 
						validTo < System.currentTimeMillis()) && validTo != -1){
				valid = false;
			}else{
				valid = true;
			}
		}else{
			valid = false;
		}
		return valid;
	}
	
	/** Drop: Get Drop from parcel */
    protected Drop(Parcel in){
    	iD = in.readInt();
    	vendor = in.readString();
    	vendor_info = in.readString();
    	text = in.readString();
    	sender_id = in.readInt();
    	sender_name = in.readString();
    	latitude = in.readDouble();
    	longitude = in.readDouble();
    	// The location is written as a Parcelable and read with a null class loader.
    	this.location = in.readParcelable(null);
    	radius = in.readInt();
    	validFrom = in.readLong();
    	validTo = in.readLong();
    	purpose = in.readInt();
    	icon = in.readInt();
    	packageid = in.readInt();
    	visibility = in.readInt();
    	seen = in.readLong();
    	reported = Boolean.valueOf(in.readString());
    	removeOnExit = Boolean.valueOf(in.readString());
    	read = Boolean.valueOf(in.readString());
    	active = Boolean.valueOf(in.readString());
    	
    	// Attachments are written inline without the dropid; each one is rebuilt with this drop's
    	// iD.
    	int size = in.readInt();
    	if(size>0){
	    	for(int i=0;i<size;i++){
	    		int attachmentid = in.readInt();
	    		int type = in.readInt();
	    		String filename = in.readString();
	    		Attachment att = new Attachment(attachmentid, filename,type,iD);
	    		att.state = in.readInt();
	    		att.toDelete = Boolean.valueOf(in.readString());
	    		// addAttachment also recounts image and audio files, so the counts are not stored
	    		// in the parcel.
	    		addAttachment(att);
	    	}
    	}
    	// Receiver block follows: a count, then that many longs.
    	size = in.readInt();
    	if(size>0){
	    	for(int i=0;i<size;i++){
	    		addReceiver(in.readLong());
	    	}
    	} 
    }
    
    /**
     * Drop: Set purpose. Unknown or null strings set the purpose to -1.
     * @param purpose
     */
    public void setPurpose(String purpose){
		// Any string other than "private" or "public" leaves purpose at -1.
		this.purpose = -1;
		if(purpose == null) this.purpose = -1;
		else if(purpose.equals(Drop.S_PRIVATE))
			this.purpose = DROP_PRIVATE;
		else if(purpose.equals(Drop.S_PUBLIC))
			this.purpose = DROP_PUBLIC;
    }
    
    /**
     * Drop: Set visibility. Unknown or null strings set the visibility to -1.
     * @param visibility
     */
    public void setVisibility(String visibility){
		// Unknown strings leave visibility at -1.
		this.visibility = -1;
		if(visibility == null) this.visibility = -1;
		else if(visibility.equals(Drop.S_NOMAP))
				this.visibility = VISIBILITY_NOMAP;
		else if(visibility.equals(Drop.S_MAPONLY))
				this.visibility = VISIBILITY_MAP_ONLY;
		else if(visibility.equals(Drop.S_VISIBLE))
				this.visibility = VISIBILITY_VISIBLE;
    }
    
    /**
     * Drop: Get visibility as String.
     * @return visibility
     */
    public String getVisibility(){
    	String v = "visible";
    	if(visibility == VISIBILITY_NOMAP) v = "nomap";
    	else if(visibility == VISIBILITY_VISIBLE) v = "visible";
    	else v = "maponly";
    	return v;
    }
    
    /**
     * Add attachment to drop
     * @param att
     */
	public void addAttachment(Attachment att){
		if(attachments == null){
			attachments = new ArrayList<Attachment>();
		}
		attachments.add(att);
		// Only image and audio attachments are counted; video and game add to the list but not to
		// a counter.
		switch(att.type){
		case Attachment.FILE_TYPE_IMAGE: numberImageFiles++;
			break;
		case Attachment.FILE_TYPE_AUDIO: numberAudioFiles++;
			break;
		}
	}
	
    /**
     * Remove attachment from drop
     * @param att
     */
	public void removeAttachment(Attachment att){
		// Counters drop even if the attachment was not in the list, so they can go below the real
		// count.
		if(attachments != null) attachments.remove(att);
		switch(att.type){
		case Attachment.FILE_TYPE_IMAGE: numberImageFiles--;
			break;
		case Attachment.FILE_TYPE_AUDIO: numberAudioFiles--;
			break;
		}
	}
	
    /**
     * Drop: Get list of file names for type.<br />
     * FILE_TYPE:
     *  1 = image
     *  2 = audio
     *  3 = video
     *  4 = game
     * @param filetype
     * @return list of file names, or null if there are none
     */
	public ArrayList<String> getFileNames(int filetype){
		if(attachments!= null){
			ArrayList<String> filenames = new ArrayList<String>();
			for(Attachment att : attachments){
				if(att.type == filetype )filenames.add(att.path);
			}
			// An empty result is returned as null, the same as having no attachments.
			if(filenames.size()<=0) filenames = null;
			return filenames;
		}else return null;
	}
	
	/** 
	 * Get attachment count.
	 * @return attachment count
	 */
	public int getAttachmentsCount(){
		return attachments == null ? 0 : attachments.size();
	}
	
	
	/*********Receiver and receiver lists*********/
    /**
     * Drop: Add receiver
     * @param receivers List of receiver(s)
     */
    public void addReceivers(List<Long> receivers){
    	// Replaces the list and keeps the caller's reference instead of appending.
    	this.receiver = receivers;
    }    
    
    /**
     * Drop: Add receiver
     * @param json_array String from a JSON Array
     */
    public void addReceivers(String json_array){
    	// The literal "empty" means no receivers. Malformed JSON is printed and ignored, keeping
    	// any ids added before the error.
    	if(!json_array.equals("empty")){
	    	try {
	    		JSONArray ja = new JSONArray(json_array);
	    		if(ja!=null){
	    			for(int i=0;i<ja.length();i++){
	    				addReceiver(ja.getLong(i));
	    			}
	    		}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    }    
    
    /**
     * Drop: Add receiver
     * @param receiver_id
     */
    public void addReceiver(Long receiver_id){
    	if(this.receiver == null) this.receiver = new ArrayList<Long>();
    	this.receiver.add(receiver_id);
    }
    
    /** 
     * Drop: getPurpose returns purpose private or public
     * @return String private || public
     */
    public String getPurpose(){
    	// Any value other than 1, including -1, is reported as "public".
    	if(purpose == DROP_PRIVATE) return "private";
    	else return "public";
    }
    
    /** 
     * Drop: the json array for the receiver
     * @return JSONArray of ids of receivers who are allowed to read the drop
     */
    public JSONArray getReceivers(){
    	// Null and empty lists both give null.
    	return receiver==null?null:(receiver.size()==0?null:new JSONArray(receiver));
    }
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
     	out.writeInt(iD);
     	out.writeString(vendor);
     	out.writeString(vendor_info);
     	out.writeString(text);
     	out.writeInt(sender_id);
     	out.writeString(sender_name);
     	out.writeDouble(latitude);
     	out.writeDouble(longitude);
     	out.writeParcelable(location, flags);
     	out.writeInt(radius);
     	out.writeLong(validFrom);
     	out.writeLong(validTo);
     	out.writeInt(purpose);
     	out.writeInt(icon);
     	out.writeInt(packageid);
     	out.writeInt(visibility);
     	out.writeLong(seen);
     	out.writeString(String.valueOf(reported));
     	out.writeString(String.valueOf(removeOnExit));
     	out.writeString(String.valueOf(read));
     	out.writeString(String.valueOf(active));
     	
     	// Null lists are written as count 0; the reader then leaves attachments null.
     	if(attachments != null){
     		out.writeInt(attachments.size());
     	for(Attachment att : attachments){
     		out.writeInt(att.id);
     		out.writeInt(att.type);
     		out.writeString(att.path);
     		out.writeInt(att.state);
     		out.writeString(String.valueOf(att.toDelete));
     	}
     	}else out.writeInt(0);
     	
     	if(receiver != null){
     		out.writeInt(receiver.size());
     		for(int i=0;i<receiver.size();i++){
     			out.writeLong(receiver.get(i));
     		}
     	}else out.writeInt(0);
 	}

 	public static final Parcelable.Creator<Drop> CREATOR = new Parcelable.Creator<Drop>() {

 		@Override
 	   public Drop createFromParcel(Parcel in) {
 	        return new Drop(in);
 	    }

 		@Override
 	    public Drop[] newArray(int size) {
 	        return new Drop[size];
 	    }
 	};
    
 	@Override
 	public boolean equals(Object o) {
 		// Compares by iD only; hashCode follows it.
 		return o instanceof Drop && ((Drop)o).iD == iD;
 	}

 	@Override
 	public int hashCode() {
 		return iD;
 	}
 	
    /**
     * Get the date from validFrom as string in format Y-m-d H:i:s.<br />
     * Format: yyyy-MM-dd HH:mm:ss<br />
     * If the date is 0 it returns null. If it is negative it is set to the current time.
     * @return Date in Format yyyy-MM-dd HH:mm:ss
     */
    public String getValidFrom(){
    	if(validFrom == 0) return null;
    	// Side effect: a negative validFrom is replaced by the current time in the field.
    	if(validFrom<0) validFrom = System.currentTimeMillis();
    	return getDateString(validFrom);
    }
    
    /**
     * Get the date from validTo as string in format Y-m-d H:i:s.<br />
     * Format: yyyy-MM-dd HH:mm:ss<br />
     * If the date is smaller than 1 it returns default.
     * @return Date in Format yyyy-MM-dd HH:mm:ss
     */
    public String getValidTo(){
    	// Example: validTo of 0 or -1 gives the literal "default".
    	return validTo < 1 ? "default" : getDateString(validTo);
    }
    
    public String getSeenDate(){
    	return seen==-1?null:getDateString(seen);
    }
    
    /**
     * Get the date from long as string in format Y-m-d H:i:s.<br />
     * Format: yyyy-MM-dd HH:mm:ss
     * @param date
     * @return Date in Format yyyy-MM-dd HH:mm:ss
     */
    @SuppressLint("SimpleDateFormat")
	private String getDateString(long date){
        // Uses the device's default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        return df.format(c.getTime());
    }
}
