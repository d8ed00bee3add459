/*
 * Holds the account data of a user, including access token, password fields, api key with expiry
 * and push token. Gender is stored with the Friend gender codes and converted to and from "male"
 * or "female".
 */
package de.tordevo.dropyalib.pojo;

public class User {
	public String access_token;
	public String first_name;
	public String last_name;
	public String birthday;
	public String location;
	public String name;
	public String email;
	
	public String fbid;
	
	public int gender;
	public int iD;
	public String password;
	public String new_password;
	
	public int picture;
	
	public String api_key;
	public long api_expires;
	
	public String push_token;
	
	/**
	 * device defaults to "Android".
	 */
	public String device = "Android";

	/**
	 * A null string gives -1; any other unknown string leaves gender unchanged.
	 */
	public void setGender(String gender){
		if(gender == null) this.gender = -1;
		else if(gender.equals("male")) this.gender = Friend.GENDER_MALE;
		else if(gender.equals("female")) this.gender = Friend.GENDER_FEMALE;
	}
	
	/**
	 * Returns null for any code other than the two Friend gender values.
	 */
	public String getGender(){
		String sgender = null;
		if(this.gender == Friend.GENDER_MALE) sgender = "male";
		else if(this.gender == Friend.GENDER_FEMALE) sgender = "female";
		return sgender;
	}
	
	public User(){}
		
	public User(String firstname, String lastname, String email){
		this.first_name = firstname;
		this.last_name = lastname;
		this.email = email;
	}
}
