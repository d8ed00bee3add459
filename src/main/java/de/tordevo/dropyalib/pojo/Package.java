/*
 * Holds one package's id, name, start drop, counter, price, description, checkout flag, rating,
 * category, comment and sender id. It moves between components as a Parcelable, and equality and
 * hashing use iD alone.
 */
package de.tordevo.dropyalib.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class Package implements Parcelable{
	public int iD;
	public String name;
	public String startdrop;
	
	public String counter;
	
	public double price;
	
	public String description;
	
	public boolean checkedout;
	public double rating;
	public int category;
	/**
	 * Keeps this default unless assigned later, since among the constructors only the Parcel one
	 * sets comment.
	 */
	public String comment = "no comment";
	public int sender_id;
	
	/** 
	 * Package: Get Package
	 */
    public Package(){}
	
    /**
     * Sets only iD, which is all equals and hashCode compare.
     */
    public Package(int id){
    	iD = id;
    }
    
    public Package(int id, String packagename, String startdrop, String counter, double price, String description, double rating, boolean checkedout, int sender_id){
    	this.iD = id;
    	this.name = packagename;
    	this.startdrop = startdrop;
    	this.counter = counter;
    	this.price = price;
    	this.description = description;
    	this.checkedout = checkedout;
    	this.rating = rating;
    	this.sender_id = sender_id;
    }
    
	/** 
	 * Package: Get Package from parcel
	 */
    protected Package(Parcel in){
    	// Mirrors the order of writeToParcel; category is neither written nor read, so a parcelled
    	// copy has category 0.
    	iD = in.readInt();
    	name = in.readString();
    	startdrop = in.readString();
    	counter = in.readString();
    	price = in.readDouble();
    	description = in.readString();
     	// checkedout is carried as "true" or "false" and parsed back with Boolean.valueOf.
     	checkedout = Boolean.valueOf(in.readString());
    	rating = in.readDouble();
    	comment = in.readString();
    	sender_id = in.readInt();
    }

	/**
	 * Package(5) equals a fully filled package with id 5, and both hash to 5, so a HashSet keeps
	 * only one of them.
	 */
	@Override
	public boolean equals(Object o) {
		// Compares by iD only; hashCode follows it.
		return o instanceof Package && ((Package)o).iD == iD;
	}

	@Override
	public int hashCode() {
		return iD;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
     	out.writeInt(iD);
     	out.writeString(name);
     	out.writeString(startdrop);
     	out.writeString(counter);
     	out.writeDouble(price);
     	out.writeString(description);
     	out.writeString(String.valueOf(checkedout));
     	out.writeDouble(rating);
     	out.writeString(comment);
     	out.writeInt(sender_id);
 	}
	
 	public static final Parcelable.Creator<Package> CREATOR = new Parcelable.Creator<Package>() {

 		@Override
 	   public Package createFromParcel(Parcel in) {
 	        return new Package(in);
 	    }

 		@Override
 	    public Package[] newArray(int size) {
 	        return new Package[size];
 	    }
 	};
}
