/*
 * Holds one line item of an order, filled from JSON and passed between Android components as a
 * Parcelable. It supplies the share text, URL and image for Shareable. It also builds a multi-line
 * shipping timeframe summary from its estimate fields. writeToParcel and the private Parcel
 * constructor handle every field in one fixed order, which differs from the declaration order. A
 * new field must therefore be added at the same position in both.
 */
package com.obtetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class OrderItem implements Parcelable, Shareable {

	public String product_sale_url;

	public String photo;

	public String shipping_status;
	
	public List<Tracking> tracking;
	
	//contains individual shipping status per item, i.e. ["Out of Stock", "12341235WE"]
	public List<List<String>> shipping_details;
	
	public String return_policy;

	public String shipping_policy;
	
	/**
	 * Non-sourcing products OR sales developers do not populate this field, but always populate the fields below it
	 */
	public String description;
	
	/**
	 * Signifies product_variation_id
	 */
	public Long product_variation_id;
	
	/**
	 * This field only exists on sourcing orders.
	 */
	public Long product_variation_sku;

	public String subtotal;

	public String name;

	public String estimated_timeframe_descriptor;
	public String estimated_timeframe_s;
	public String time_definite_estimated_timeframe_s;
	public String estimated_ship_category;

	public boolean holiday_shipping;

	public String shipping_availability;

	public String retail_price;
	
	public int product_sale_id;

	public String price;
	
	public int quantity;
	
	public String share_url;
	
	public int availability;
	
    @Override
    public String getShareText() {
        // Builds the share text around the item name; string concatenation turns a null name into
        // the word null.
        return "I just bought a " + name + " at Touch of Modern!!";
    }

    @Override
    public String getShareUrl() {
        return share_url;
    }

    @Override
    public String getShareImageUrl() {
        return photo;
    }	
    
	/**
	 * Joins three lines: the descriptor and estimate with an optional deadline, then the shipping
	 * policy, then the availability. For descriptor Estimated, estimate 3-5 days and deadline
	 * Friday, the first line reads "Estimated: 3-5 days (by Friday)".
	 */
	public String getShippingTimeframe(){
		
		// Only the deadline part is dropped when null. The other fields are concatenated as they
		// are, so a null among them shows as null.
		String endTimeframe = time_definite_estimated_timeframe_s == null ? "" : " (by " + time_definite_estimated_timeframe_s + ")";
		
		return (estimated_timeframe_descriptor + ": " + estimated_timeframe_s + endTimeframe + "\n" + shipping_policy + "\n" + shipping_availability);
	}
    

	public static final Parcelable.Creator<OrderItem> CREATOR = new Parcelable.Creator<OrderItem>() {
		public OrderItem createFromParcel(Parcel in) {
			return new OrderItem(in);
		}

		public OrderItem[] newArray(int size) {
			return new OrderItem[size];
		}
	};

	private OrderItem(Parcel in) {
		description = in.readString();
		availability = in.readInt();
		name = in.readString();
		photo = in.readString();
		price = in.readString();
		product_sale_id = in.readInt();
		product_sale_url = in.readString();
		quantity = in.readInt();
		retail_price = in.readString();
		return_policy = in.readString();
		
		estimated_timeframe_descriptor = in.readString();
		estimated_timeframe_s = in.readString();
		time_definite_estimated_timeframe_s = in.readString();
		
		shipping_availability = in.readString();
		shipping_policy = in.readString();
		subtotal = in.readString();
		share_url = in.readString();
		// readArrayList rebuilds the tracking list with Tracking's class loader, pairing with
		// writeList in writeToParcel.
		tracking = in.readArrayList(Tracking.class.getClassLoader());
		// The boolean is read back from a byte, where any nonzero value means true.
		holiday_shipping = in.readByte() != 0;
		estimated_ship_category = in.readString();
		shipping_status = in.readString();
		// Each inner list of strings comes back through the generic value reader, so the nested
		// lists of strings are rebuilt.
		shipping_details = in.readArrayList(List.class.getClassLoader());
		// The value is read as a primitive long and boxed into Long, so this field is never null
		// after a round trip.
		product_variation_id = in.readLong();
		product_variation_sku = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(description);
		dest.writeInt(availability);
		dest.writeString(name);
		dest.writeString(photo);
		dest.writeString(price);
		dest.writeInt(product_sale_id);
		dest.writeString(product_sale_url);
		dest.writeInt(quantity);
		dest.writeString(retail_price);
		dest.writeString(return_policy);
		dest.writeString(estimated_timeframe_descriptor);
		dest.writeString(estimated_timeframe_s);
		dest.writeString(time_definite_estimated_timeframe_s);
		dest.writeString(shipping_availability);
		dest.writeString(shipping_policy);
		dest.writeString(subtotal);
		dest.writeString(share_url);
		dest.writeList(tracking);
		dest.writeByte((byte) (holiday_shipping ? 1 : 0));
		dest.writeString(estimated_ship_category);
		dest.writeString(shipping_status);
		dest.writeList(shipping_details);
		dest.writeLong(product_variation_id);
		// A null sku is written as 0, so it reads back as 0 rather than null.
		dest.writeLong(product_variation_sku != null ? product_variation_sku : 0);
	}

}
