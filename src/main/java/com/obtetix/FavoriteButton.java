/*
 * Button whose background shows a filled or empty favorite icon; setFavorited changes the flag and
 * the drawable together, the constructor calls it so each button starts empty, and toggleFavorited
 * flips it.
 */
package com.obtetix;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class FavoriteButton extends AppCompatButton {
	private boolean favorited;

	public FavoriteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFavorited(false);
	}
	
	public void setFavorited(boolean favorited) {
		this.favorited = favorited;
		if (favorited) {
			this.setBackgroundResource(R.drawable.icon_favorite_filled);
		} else {
			this.setBackgroundResource(R.drawable.icon_favorite_empty);
		}
	}
	
	public boolean getFavorited() {
		return favorited;
	}
	
	public void toggleFavorited() {
		setFavorited(!getFavorited());
	}
}
