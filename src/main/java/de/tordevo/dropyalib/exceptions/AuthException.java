/*
 * A checked exception that holds an optional message and no other state.
 */
package de.tordevo.dropyalib.exceptions;

public class AuthException extends Exception
{
	public AuthException() { super(); }
	public AuthException(String message) { super(message); }
}
