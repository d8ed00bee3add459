package de.tordevo.dropyalib.pojo;

public class FriendRequestObject{
	public Friend requester;
	public Friend requested;
	public int status;

	public FriendRequestObject(){
	}
	
	public FriendRequestObject(Friend requester, Friend requested, String status){
		this.requester = requester;
		this.requested = requested;
		setStatus(status);
	}
	
	/**
	 * Unknown strings keep the current status. "nfc" maps to 1, the same as "confirmed". Both
	 * friends must be non-null, since the status is copied to both of them.
	 */
	public void setStatus(String status){
		int istatus = this.status;
		if(status.equals("confirmed")) istatus = 1;
		else if(status.equals("requested")) istatus = 0;
		else if(status.equals("facebook")) istatus = 2;
		else if(status.equals("deleted")) istatus = 4;
		else if(status.equals("nfc")) istatus = 1;
		
		this.status = istatus;
		requested.status = istatus;
		requester.status = istatus;
	}
	
	public Friend getOtherUser(int userid){
		// Any userid other than the requester's, even one matching neither user, returns the
		// requester.
		if(userid==requester.iD) return requested;
		else return requester;
	}
}
