/*
 * Login outcome holder; user starts as an empty User rather than null.
 */
package de.tordevo.dropyalib.pojo;

public class LoginResult {
	public int resultCode = 0;
	public boolean result = false;
	public int loginType = -1; 
	public String accType;
	
	public User user = new User();
}
