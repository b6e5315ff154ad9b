/*
 * Holds recently viewed Product entries, a total page count and an enrolled flag.
 */
package com.obtetix.model;

import java.util.List;

public class RecentlyViewedProducts {

	public int total_pages;
	public List<Product> recently_viewed_products;
	public boolean enrolled;
}
