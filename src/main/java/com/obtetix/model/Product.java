/*
 * Holds a product that is filled from JSON, used for sharing and favorites, and passed between
 * Android components as a Parcelable and as Serializable. It implements Shareable with a fixed
 * text, the product url and the default photo. It implements Favoritable, with favorite state
 * taken from nonzero IDs. Parceling carries only some of the fields, in one fixed order shared by
 * writeToParcel and the private Parcel constructor.
 */
package com.obtetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.obtetix.Favoritable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Product implements Parcelable, Shareable, Serializable, Favoritable {

	public String name;

	public String price;

	public boolean sold_out;

	public boolean product_in_carts;

	public String retail_price;
	
	public Brand brand;

	public String url;

	public String slug;

	public List<Variation> variations;

	/**
	 * Filled from the favorited_brand_id key, and isBrandFavorited treats zero as not favorited.
	 */
	@SerializedName("favorited_brand_id")
	public int favoritedBrandID;

	//This is set if the product is favorited. If zero, then not favorited
	public int favorited_variation_id;

	public String default_photo;

	//Assign to boolean if set to false, and float if set to number
	//Only supports float, everything else is assumed to be false
	public Object limited_quantity;

	public float discount;

	public boolean sale_inactive;

	public int id;

	public boolean registeredForRecentlyViewed;

	public List<String[]> product_details;

	public String more_details;
	
	public String description;

	public List<String> photos;
	
	public List<Photos_full> photos_full;
	
	public List<Video> videos;

	public List<String[]> shipping_details;
	
	public boolean holiday_shipping;
	
	public String holiday_shipping_text;


	
	@SerializedName("product_questions")
	public List<ProductQuestion> productQuestions;

	public Product() {

	}

	public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
		public Product createFromParcel(Parcel in) {
			return new Product(in);
		}

		public Product[] newArray(int size) {
			return new Product[size];
		}
	};

	/**
	 * Fields not read here, such as brand, discount, photos, videos and favoritedBrandID, keep
	 * their defaults after a round trip.
	 */
	private Product(Parcel in) {
		name = in.readString();
		price = in.readString();
		// Booleans travel as the ints 1 and 0, and any nonzero value reads back as true.
		sold_out = in.readInt() != 0;
		product_in_carts = in.readInt() != 0;
		retail_price = in.readString();
		url = in.readString();
		
		variations = new ArrayList<Variation>();
		in.readTypedList(variations, Variation.CREATOR);
		default_photo = in.readString();
		// limited_quantity travels as its toString text. Boolean.FALSE arrives as false and
		// becomes Boolean.FALSE again, while a number such as 5.0 is parsed back into a Float.
		String limitedQuantity = in.readString();
		if ("false".equals(limitedQuantity)) {
		    limited_quantity = Boolean.FALSE;
		} else {
		    limited_quantity = Float.parseFloat(limitedQuantity);
		}
		id = in.readInt();
		favorited_variation_id = in.readInt();
		sale_inactive = in.readInt() != 0;
		
		productQuestions = new ArrayList<ProductQuestion>();
		in.readTypedList(productQuestions, ProductQuestion.CREATOR);
		slug = in.readString();

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(price);
		dest.writeInt(sold_out ? 1 : 0);
		dest.writeInt(product_in_carts ? 1 : 0);
		dest.writeString(retail_price);
		dest.writeString(url);
		dest.writeTypedList(variations);
		dest.writeString(default_photo);
		// Writing text lets one string slot carry either the boolean form or the numeric form that
		// the constructor decodes.
		dest.writeString(limited_quantity.toString());
		dest.writeInt(id);
		dest.writeInt(favorited_variation_id);
		dest.writeInt(sale_inactive ? 1 : 0);
		dest.writeTypedList(productQuestions);
		dest.writeString(slug);
		
	}

	/**
	 * Equality rests on the url string alone, so two products with the same url but different
	 * other fields count as equal. Any non-Product gives false.
	 */
	@Override
	public boolean equals(Object o) {
        if (o instanceof Product) {
            return url.equals(((Product) o).url);
        }
        return false;
    }

	@Override
	public String getShareText() {
		return "I found the coolest thing at Touch of Modern!";
	}

	@Override
	public String getShareUrl() {
		return url;
	}

	@Override
	public String getShareImageUrl() {
		return default_photo;
	}

	public boolean isFavorited() {
		return favorited_variation_id != 0;
	}
	
	public boolean isBrandFavorited() {
		return favoritedBrandID != 0;
	}
	
	public Brand getBrand() {
		return brand;
	}

	/**
	 * Compares the two price strings as exact decimals; retail 19.99 against price 24.00 gives
	 * true. Both must be plain numeric strings, or the BigDecimal constructor throws
	 * NumberFormatException.
	 */
	public boolean isRetailPriceLessThanPrice() {
		return new BigDecimal(retail_price).compareTo(new BigDecimal(price)) < 0;
	}

}
