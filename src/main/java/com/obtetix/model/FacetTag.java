package com.obtetix.model;

import java.util.List;

public class FacetTag {

	public int id;

	public String name;

	/**
	 * As ints, an absent parent or facet id reads as 0 rather than null.
	 */
	public int parent_id;
	
	public int facet_id;

	/**
	 * The value of how many children this tag contains. This is optional.
	 */
	public int count;

	/**
	 * Only present if there are multiple active tags and/or this tag is
	 * eligible for a price slider to be displayed.
	 */
	public List<FacetTag> children;
	
}
