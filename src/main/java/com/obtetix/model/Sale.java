/*
 * Holds one sale as decoded from JSON, with its products, start and end dates, media, facet tags
 * and related store, and moves it between Android components as a Parcelable whose write and read
 * steps mirror each other field for field. Four methods turn sale_end into how-long-is-left text
 * or a hide flag, each rebuilding the same truncated seconds, hours and days from the current
 * clock on every call. Sharing reads the url and a photo size through the Shareable methods, and
 * isStore reads the untyped reroute field.
 */
package com.obtetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Sale implements Parcelable, Shareable, Serializable {
    public int id;
    public String slug;
    public String name;
    public String tagline;
    public String description;
    public String url;
    public List<Product> products;
    public Date sale_start;
    public Date sale_end;
    public Photos photos;
    public SaleVideo video;
    /**
     * Gson fills this from the JSON key facet_tags; each key maps to a list of strings.
     */
    @SerializedName("facet_tags")
    public HashMap<String, List<String>> facetTags;

    public int related_store_id;
    public String related_store_name;
    public String related_store_tag_line;

    /**
     * Typed Object, so Gson keeps whatever JSON value arrives here; isStore checks
     * reroute_sale_to_store for Boolean true.
     */
    public Object reroute_sale_to_store;
    public Object reroute;

    public Sale() {
    }

    // Parcelable requires there be a CREATOR object.
    public static final Creator<Sale> CREATOR = new Creator<Sale>() {
        @Override
        public Sale createFromParcel(Parcel parcel) {
            return new Sale(parcel);
        }

        @Override
        public Sale[] newArray(int array_length) {
            return new Sale[array_length];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    // Parcelable: Say how to tranform the data and write it to the parcel.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format: the private Sale(Parcel) constructor reads the same
        // fields in the same order, so a field added, removed or moved in one must change in the
        // other too, or every later read picks up the wrong data.
        dest.writeInt(this.id);
        dest.writeString(this.slug);
        dest.writeString(this.name);
        dest.writeString(this.tagline);
        dest.writeString(this.description);
        dest.writeString(this.url);
        dest.writeTypedList(this.products);
        // Dates go through writeValue, which accepts null as well as a Date.
        dest.writeValue(this.sale_start);
        dest.writeValue(this.sale_end);
        // writeParcelable records the class name along with the object, which lets readParcelable
        // rebuild Photos and SaleVideo, and it also accepts null.
        dest.writeParcelable(this.photos, flags);
        dest.writeParcelable(this.video, flags);
        dest.writeMap(this.facetTags);
        dest.writeInt(this.related_store_id);
        dest.writeString(this.related_store_name);
        dest.writeString(this.related_store_tag_line);
        dest.writeValue(this.reroute_sale_to_store);
        dest.writeValue(this.reroute);
    }

    // Parcelable: the reverse of writing to a percel. Take that same parcel and create a new object.
    private Sale(Parcel parcel) {
        this.id = parcel.readInt();
        this.slug = parcel.readString();
        this.name = parcel.readString();
        this.tagline = parcel.readString();
        this.description = parcel.readString();
        this.url = parcel.readString();
        // readTypedList fills an existing list, so one is created first, and Product.CREATOR
        // builds each element.
        this.products = new ArrayList<>();
        parcel.readTypedList(this.products, Product.CREATOR);
        this.sale_start = (Date) parcel.readValue(Date.class.getClassLoader());
        this.sale_end = (Date) parcel.readValue(Date.class.getClassLoader());
        this.photos = parcel.readParcelable(Photos.class.getClassLoader());
        this.video = parcel.readParcelable(SaleVideo.class.getClassLoader());
        // writeMap writes each list through writeValue, so readHashMap hands the values back as
        // ArrayList instances.
        this.facetTags = parcel.readHashMap(ArrayList.class.getClassLoader());
        this.related_store_id = parcel.readInt();
        this.related_store_name = parcel.readString();
        this.related_store_tag_line = parcel.readString();
        this.reroute_sale_to_store = parcel.readValue(null);
        this.reroute = parcel.readValue(null);
    }

    /**
     * Returns the time until sale_end in the largest unit that holds at least one whole unit, or
     * an empty string when there is no end date. With 5 hours 20 minutes left, secs is 19200,
     * hours 5 and days 0, giving "5 hours left"; with 3 days 2 hours left it gives "3 days left".
     */
    public String endingText() {
        if (this.sale_end != null) {
            long msecTillEnd = this.sale_end.getTime();
            long msecNow = new Date().getTime();
            // Integer division truncates toward zero, so partial units are dropped in both
            // directions: 59 minutes ahead gives 0 hours, and so does 59 minutes past the end.
            long secsTillEnd = (msecTillEnd - msecNow) / 1000;
            long hoursTillEnd = secsTillEnd / 60 / 60;
            long daysTillEnd = hoursTillEnd / 24;
            long minsTillEnd = secsTillEnd / 60;

            // Every past end date lands here, since its hour count is zero or negative, so it
            // shows as a negative minute count; 2 hours ago gives "-120 minutes left".
            if (hoursTillEnd < 1) {
                return String.format("%d minutes left", minsTillEnd);
            }

            if (daysTillEnd < 1) {
                return String.format("%d hours left", hoursTillEnd);
            }

            return String.format("%d days left", daysTillEnd);
        }
        return "";
    }

    /**
     * Uses the same thresholds as endingText. 2 days 5 hours left gives "2d", and a sale that
     * ended 30 minutes ago gives "-30m".
     */
    public String endingShortText() {
        if (this.sale_end != null) {
            long msecTillEnd = this.sale_end.getTime();
            long msecNow = new Date().getTime();
            long secsTillEnd = (msecTillEnd - msecNow) / 1000;
            long hoursTillEnd = secsTillEnd / 60 / 60;
            long daysTillEnd = hoursTillEnd / 24;
            long minsTillEnd = secsTillEnd / 60;

            if (hoursTillEnd < 1) {
                return String.valueOf(minsTillEnd) + "m";
            }

            if (daysTillEnd < 1) {
                return String.valueOf(hoursTillEnd) + "h";
            }

            return String.valueOf(daysTillEnd) + "d";
        }
        return "";
    }

    /**
     * Gives the same count as endingText without the "left" suffix, using the plural only for
     * counts above 1, so 1, 0 and negative counts take the singular. At 30 hours remaining, hours
     * is 30 and days 1, so it returns "1 day"; at 40 minutes it returns "40 minutes".
     */
    public String endingShortTimeText() {
        if (this.sale_end != null) {
            long msecTillEnd = this.sale_end.getTime();
            long msecNow = new Date().getTime();
            long secsTillEnd = (msecTillEnd - msecNow) / 1000;
            long hoursTillEnd = secsTillEnd / 60 / 60;
            long daysTillEnd = hoursTillEnd / 24;
            long minsTillEnd = secsTillEnd / 60;

            if (hoursTillEnd < 1) {
                if (minsTillEnd > 1) {
                    return String.valueOf(minsTillEnd) + " minutes";
                }
                return String.valueOf(minsTillEnd) + " minute";
            }

            if (daysTillEnd < 1) {
                if (hoursTillEnd > 1) {
                    return String.valueOf(hoursTillEnd) + " hours";
                }
                return String.valueOf(hoursTillEnd) + " hour";
            }

            if (daysTillEnd > 1) {
                return String.valueOf(daysTillEnd) + " days";
            }
            return String.valueOf(daysTillEnd) + " day";
        }
        return "";
    }

    /**
     * True when more than five whole days remain or at least a full day has passed since sale_end;
     * false when there is no end date. Six days ahead gives days 6 and true, and five days 23
     * hours gives 5 and false. Ended 30 hours ago gives hours -30, days -1 and true, while ended
     * 10 hours ago still gives days 0 and false.
     */
    public boolean shouldHideSaleEnd() {
        boolean result = false;
        long daysTillEnd;
        long msecTillEnd;
        long msecNow;
        long hoursTillEnd;
        long secsTillEnd;
        if (this.sale_end != null) {
            msecTillEnd = this.sale_end.getTime();
            msecNow = new Date().getTime();
            secsTillEnd = (msecTillEnd - msecNow) / 1000;
            hoursTillEnd = secsTillEnd / 60 / 60;
            daysTillEnd = hoursTillEnd / 24;
            result = daysTillEnd > 5 || daysTillEnd < 0;
        }

        return result;
    }

    /**
     * Equality rests on id alone, so two copies of a sale with different contents compare equal.
     */
    @Override
    public boolean equals(Object object) {
        return this.id == ((Sale) object).id;
    }

    public String getShareText() {
        return "I found the coolest thing at Touch of Modern!";
    }

    /**
     * Shares the medium_half image from photos, so photos must be set before this is called.
     */
    public String getShareImageUrl() {
        return this.photos.medium_half;
    }

    public String getShareUrl() {
        return this.url;
    }

    /**
     * A null product list yields a new empty list that is not stored back, so adding to the result
     * changes the sale only when products was already set.
     */
    public List<Product> getProducts() {
        return products == null ? new ArrayList<>() : products;
    }

    /**
     * Only a Boolean true counts; the String "true", a number or null all give false.
     */
    public boolean isStore() {
        if (reroute_sale_to_store instanceof Boolean) {
            return reroute_sale_to_store.equals(true);
        }
        return false;
    }

}
