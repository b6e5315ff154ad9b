/*
 * Holds a list of Order entries with a page count and a status flag.
 */
package com.obtetix.model;

import java.util.List;

public class Orders {

	public List<Order> orders;
	
	public int total_pages;
	public boolean status;

}
