/*
 * Carries an address between screens as a Parcelable. The Parcel constructor reads the ten fields
 * in exactly the order writeToParcel writes them, so any new field must go into both at the same
 * place.
 */
package com.obtetix.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A shipping or billing address as the server sends it (state and country as codes). The address
 * forms keep the picked state and country as (code, name) pairs, which are not sent.
 */
public class Address implements Parcelable {

    /**
     * Tells shipping and billing apart; it is not a field and is not parceled.
     */
    public enum AddressType {
        SHIPPING,
        BILLING
    }

    public int id;
    public String first_name;
    public String last_name;
    public String address1;
    public String address2;
    public String city;
    public String state;
    public String zip;
    public String country;
    public String phone;
    /**
     * transient keeps both pairs out of Java serialization and Gson's default output, and they are
     * not parceled either, so they come back null.
     */
    public transient ParcelablePair<String, String> countryPair;
    public transient ParcelablePair<String, String> statePair;

    public Address() {
    }

    private Address(Parcel in) {
        // id goes first as an int; every other field is a string that may be null.
        id = in.readInt();
        first_name = in.readString();
        last_name = in.readString();
        address1 = in.readString();
        address2 = in.readString();
        city = in.readString();
        state = in.readString();
        zip = in.readString();
        country = in.readString();
        phone = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(first_name);
        dest.writeString(last_name);
        dest.writeString(address1);
        dest.writeString(address2);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zip);
        dest.writeString(country);
        dest.writeString(phone);
    }

    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
}
