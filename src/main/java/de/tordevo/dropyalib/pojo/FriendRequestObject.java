/*
 * Pairs a requesting and a requested Friend with one friendship status code, keeping all three
 * status fields equal.
 */
package de.tordevo.dropyalib.pojo;

import de.tordevo.dropyalib.backend.FriendRequest;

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
	
	public void setStatus(String status){
		// Starting from the current status means an unknown string keeps the old code; "nfc"
		// counts as confirmed.
		int istatus = this.status;
		if(status.equals("confirmed")) istatus = FriendRequest.FRIENDSHIP_CONFIRMED;
		else if(status.equals("requested")) istatus = FriendRequest.FRIENDSHIP_REQUESTED;
		else if(status.equals("facebook")) istatus = FriendRequest.FRIENDSHIP_FACEBOOK;
		else if(status.equals("deleted")) istatus = FriendRequest.FRIENDSHIP_DELETED;
		else if(status.equals("nfc")) istatus = FriendRequest.FRIENDSHIP_CONFIRMED;
		
		this.status = istatus;
		// Both friends must be set before this runs.
		requested.status = istatus;
		requester.status = istatus;
	}
	
	/**
	 * Any id other than the requester's yields the requester.
	 */
	public Friend getOtherUser(int userid){
		if(userid==requester.iD) return requested;
		else return requester;
	}
}
