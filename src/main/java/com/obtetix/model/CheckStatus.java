/*
 * Holds two boolean flags and an error string as public fields.
 */
package com.obtetix.model;

public class CheckStatus {

	public boolean user;
	
	public boolean invite;
	
	public String error;
	
}
