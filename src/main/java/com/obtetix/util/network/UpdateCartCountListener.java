/*
 * NetworkTask calls every registered listener whenever its cached cart count changes.
 */
package com.obtetix.util.network;

public interface UpdateCartCountListener {
	public void updateCartCount();
}
