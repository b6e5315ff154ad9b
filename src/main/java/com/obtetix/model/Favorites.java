/*
 * Holds favorite Product and Favoritable lists alongside a total page count.
 */
package com.obtetix.model;

import com.obtetix.Favoritable;

import java.util.List;

public class Favorites {

	public int total_pages;
	public List<Product> favorite_products;
	public List<Favoritable> favoriteItems;
}
