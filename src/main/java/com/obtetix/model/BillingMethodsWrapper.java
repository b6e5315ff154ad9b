/*
 * Wraps a list of BillingMethod entries with a boolean status flag.
 */
package com.obtetix.model;

import java.util.List;

public class BillingMethodsWrapper {

	public List<BillingMethod> billing_methods;
	public boolean status;
}
