/*
 * Holds a status flag plus address, phone and email strings.
 */
package com.obtetix.model;

public class Contact {

	public boolean status;
	
	public String address;
	
	public String city;
	
	public String state;
	
	public String phone;
	
	public String email;
	
	public String zip;
	
}
