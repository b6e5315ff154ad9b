/*
 * Groups a Facet with its active FacetTag list and one target tag.
 */
package com.obtetix.model;

import java.util.List;

public class FacetFilter {

	public List<FacetTag> active_facet_tags;
	public FacetTag target_facet_tag;
	public Facet facet;
}
