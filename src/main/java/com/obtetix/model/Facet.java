package com.obtetix.model;

/**
 * Tags belonging to this facet point back to it through FacetTag.facet_id.
 */
public class Facet {

	public int id;

	public String name;

	/**
	 * Known types are rating, price, category and tag.
	 * 
	 * Rating requires special handling, use the display_name instead. For
	 * ratings, the name is applied to a tag instead of the facet.
	 */
	public String display_type;

	/**
	 * When this is present, always use this instead of the name, unless null.
	 */
	public String display_name;
}
