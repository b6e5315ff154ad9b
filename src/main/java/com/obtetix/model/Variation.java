/*
 * Holds a variation's name, prices as strings, discount and reward floats, availability count,
 * status flags and product variation id, and moves them between Android components as a
 * Parcelable. writeToParcel and the private constructor must handle the same fields in the same
 * order, because the parcel carries no field names.
 */
package com.obtetix.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Variation implements Parcelable {
    public int id;
    public String name;
    public String retail_price;
    public String price;
    public float discount;
    public int availability;
    public float store_rewards;

    public boolean sold_out;
    public boolean product_in_carts;
    public boolean holiday_shipping;
    public boolean showroom;
    public int product_variation_id;

    public static final Creator<Variation> CREATOR = new Creator<Variation>() {
        @Override
        public Variation createFromParcel(Parcel parcel) {
            return new Variation(parcel);
        }

        @Override
        public Variation[] newArray(int array_length) {
            return new Variation[array_length];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(this.name);
        dest.writeString(this.retail_price);
        dest.writeString(this.price);
        dest.writeFloat(this.discount);
        dest.writeInt(this.availability);
        dest.writeFloat(this.store_rewards);
        // Each flag is written as 1 or 0, and the reader turns any nonzero int back into true.
        dest.writeInt(sold_out ? 1 : 0);
        dest.writeInt(product_in_carts ? 1 : 0);
        dest.writeInt(holiday_shipping ? 1 : 0);
        dest.writeInt(showroom ? 1 : 0);
        dest.writeInt(product_variation_id);
    }

    /**
     * Reads in exactly the write order; an extra or missing read would shift every later field.
     */
    private Variation(Parcel parcel) {
        this.id = parcel.readInt();
        this.name = parcel.readString();
        this.retail_price = parcel.readString();
        this.price = parcel.readString();
        this.discount = parcel.readFloat();
        this.availability = parcel.readInt();
        this.store_rewards = parcel.readFloat();
        this.sold_out = parcel.readInt() != 0;
        this.product_in_carts = parcel.readInt() != 0;
        this.holiday_shipping = parcel.readInt() != 0;
        this.showroom = parcel.readInt() != 0;
        this.product_variation_id = parcel.readInt();
    }
}
