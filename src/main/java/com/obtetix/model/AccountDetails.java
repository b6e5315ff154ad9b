/*
 * Holds account summary fields, with credit totals kept as strings beside arrays of Credit
 * entries, available and pending.
 */
package com.obtetix.model;

import java.util.Date;

public class AccountDetails {
		
	public Date created_at;
	
	public String available_credits;
	
	public int completed_orders_count;
	
	public String pending_credits;

	public String user_name;
	
	public String invite_token;
	
	public Credit[] available_credits_list;

	public Credit[] pending_credits_list;
	
}
