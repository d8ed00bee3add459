/*
 * Describes one file attached to a drop: its id, path, type code, owning drop id, state and delete
 * flag. Instances move between Android components as Parcelables. writeToParcel and the Parcel
 * constructor share one fixed field order. getFileType derives a MIME type from the path's
 * extension, then applies a few overrides based on the type code.
 */
package de.tordevo.dropyalib.pojo;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

public class Attachment implements Parcelable{

	public static final String ATTACHMENT_ID = "attachmentid";
	public static final String FILE_FILENAME = "filename_org";
	public int id;
	public String path;
	public boolean toDelete = false;
	
	/**
	 * state: 0 = vom server; 1 = vom surface hinzugeügt; 2 = vom server gelöscht
	 */
	public int state = STATE_NEW;
	public int dropid;
	
	/** 
	 * FILE_TYPE: id: 1=image; 2=audio; 3=video; 4=game
	 */
	public static final int FILE_TYPE_IMAGE = 1;
	public static final int FILE_TYPE_AUDIO = 2;
	public static final int FILE_TYPE_VIDEO = 3;
	public static final int FILE_TYPE_GAME = 4;
	public static final String FILE_TYPE_ID = "typeid";
	public int type;

	public static final int STATE_NEW = 0;
	public static final int STATE_ADDED = 1;
	public static final int STATE_REMOVED = 2;
	
	
	public Attachment(){}
	
	public Attachment(int id, String path, int type, int dropid){
		this.path = path;
		this.type = type;
		this.id = id;
		this.dropid = dropid;
		this.state = STATE_NEW;
	}
	
	/**
	 * Leaves id at 0, unlike the other constructor.
	 */
	public Attachment(String path, int type, boolean toDelete, int dropid){
		this.path = path;
		this.type = type;
		this.toDelete = toDelete;
		this.dropid = dropid;
		this.state = STATE_NEW;
	}
	
	/**
	 * Reads fields in the order writeToParcel writes them; toDelete travels as the string "true"
	 * or "false" and is parsed back with Boolean.valueOf.
	 */
	protected Attachment(Parcel in){
		id = in.readInt();
		dropid = in.readInt();
		type = in.readInt();
		path = in.readString();
		state = in.readInt();
		toDelete = Boolean.valueOf(in.readString());
	}
	
	/**
	 * Looks up the MIME type for the extension, then overrides it: "aac" gives "audio/aac"; an
	 * audio attachment with a video type, such as "clip.mp4" giving "video/mp4", becomes
	 * "audio/3gpp"; failing that, an image path ending in "JPG" in any case gives "image/jpg".
	 */
	public String getFileType(){
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(path);
		if (extension != null) {
		    MimeTypeMap mime = MimeTypeMap.getSingleton();
		    type = mime.getMimeTypeFromExtension(extension);
		}
		if (extension.equals("aac")) type = "audio/aac";
		// Fix mime type issue for audio
		if(this.type == FILE_TYPE_AUDIO && type!= null && type.startsWith("video")){
			type = "audio/3gpp";
		}else
			// fix mime type for jpg images
		if(this.type == FILE_TYPE_IMAGE && path.toUpperCase().endsWith("JPG"))
				type = "image/jpg";
		return type;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Any change to this order needs the same change in the Parcel constructor, or fields are
		// read into the wrong members.
		out.writeInt(id);
		out.writeInt(dropid);
		out.writeInt(type);
		out.writeString(path);
		out.writeInt(state);
		out.writeString(String.valueOf(toDelete));
	}
	
	public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
		
		@Override
		   public Attachment createFromParcel(Parcel in) {
		        return new Attachment(in);
		    }
		
		@Override

		    public Attachment[] newArray(int size) {

		        return new Attachment[size];

		    }
	};
}
