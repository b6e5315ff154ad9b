/*
 * Carries one order item (product variation id, name, price, quantity and SKU) through an Android
 * Parcel. writeToParcel and the Parcel constructor must handle the fields in the same order, and
 * CREATOR is how the platform rebuilds instances from a parcel.
 */
package com.obtetix.checkout;

import android.os.Parcel;
import android.os.Parcelable;

public class ItemParcelable implements Parcelable {
    private Long productVariationId;
    private String name;
    private double price;
    private int quantity;
    private Long productVariationSku;

    public ItemParcelable(Long productVariationId, String name, double price,
                          int quantity, Long productVariationSku) {
        this.productVariationId = productVariationId;
        this.name = name;
        this.price = price;
        this.quantity = quantity;
        this.productVariationSku = productVariationSku;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing the order on one
     * side without the other makes each read pick up the wrong field's data.
     */
    protected ItemParcelable(Parcel in) {
        productVariationId = (Long) in.readValue(Long.class.getClassLoader());
        name = in.readString();
        price = in.readDouble();
        quantity = in.readInt();
        productVariationSku = (Long) in.readValue(Long.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Long fields are written as values, so a null id or SKU stays null.
        dest.writeValue(productVariationId);
        dest.writeString(name);
        dest.writeDouble(price);
        dest.writeInt(quantity);
        dest.writeValue(productVariationSku);
    }

    /**
     * Static factory the platform looks up to unmarshal single instances and arrays of this type.
     */
    public static final Creator<ItemParcelable> CREATOR = new Creator<ItemParcelable>() {
        @Override
        public ItemParcelable createFromParcel(Parcel in) {
            return new ItemParcelable(in);
        }

        @Override
        public ItemParcelable[] newArray(int size) {
            return new ItemParcelable[size];
        }
    };
}
