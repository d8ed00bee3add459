/*
 * Holds one comment on a drop with its ids, text, date and sender.
 */
package de.tordevo.dropyalib.pojo;

public class DropComment {
	public int commentid;
	public int dropid;
	public int userid;
	public String comment;
	public String date;
	public String sender_name;
	public String action;
}
