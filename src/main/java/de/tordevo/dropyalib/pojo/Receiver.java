/*
 * Pairs a receiver's display name with its user id.
 */
package de.tordevo.dropyalib.pojo;

public class Receiver{
	public String name;
	public int userId;
	
	public Receiver(){}
	public Receiver(String name, int userId){
		this.name = name;
		this.userId = userId;
	}
}
