/*
 * Models a store page: its text, filters, layout, photos, products, sales and related stores, plus
 * display colors and holiday fields. parseTags reads store_tags and the comma-separated tagFilters
 * and overwrites name, title, subtitle, the three colors and the holiday fields from "key: value"
 * tags, so it has to run after those sources are set and before the display fields are read. The
 * Parcelable write and read steps mirror each other in order and carry only some of the fields.
 * The share and photo-URL methods read url and the photo sizes.
 */
package com.obtetix.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class Store implements Parcelable, Shareable {
    public int id;
    public String title;
    public String name;
    public String subtitle;
    public String description;
    public String searchTerm;
    public String tagFilters;
    public String numericFilters;
    public String featuredSaleIds;
    public String layout;
    /**
     * Starts as an empty string so that isSamsung, whose Pattern.matches calls reject a null
     * input, works on a store built with the no-argument constructor.
     */
    public String url = "";
    public List<Product> product_sales = new ArrayList<Product>();
    public List<Product> featured_product_sales = new ArrayList<Product>();
    public List<String> store_tags;
    public List<Sale> sales;
    public Photos photo;
    public int nbPages;
    public boolean isDisplayable;
    public boolean isFeatured;
    public boolean show_sales = true;
    public Photos headerPhoto;
    public List<Store> related_stores;

    public List<FacetFilter> facet_filters;
    public int min_price;
    public int max_price;
    public boolean filters;

    public boolean specialHolidayStore = false;
    /**
     * Display colors that apply until parseTags finds a matching color tag; parseColor turns the
     * hex strings into packed ARGB ints.
     */
    public int titleColor = Color.WHITE;
    public int toptitleColor = Color.parseColor("#0096ff");
    public int subtitleColor = Color.parseColor("#999999");
    public String holidayStoreImageURL;

    public Store() {

    }

    public Store(String name, String url) {
        this.name = name;
        this.url = url;
    }

    /**
     * True when either of two URL patterns matches or id is 107; Pattern.matches must cover the
     * whole string, which is why each pattern starts and ends with .*.
     */
    public boolean isSamsung() {
        return Pattern.matches(".*stores/107.*", url) || Pattern.matches(".*samsung.*", url) || id == 107;
    }

    /**
     * Comparing from the literal means a null layout gives false instead of throwing.
     */
    public boolean isContainer() {
        if ("container".equals(this.layout)) {
            return true;
        }
        return false;
    }

    // Parcelable requires there be a CREATOR object.
    public static final Creator<Store> CREATOR = new Creator<Store>() {
        @Override
        public Store createFromParcel(Parcel parcel) {
            return new Store(parcel);
        }

        @Override
        public Store[] newArray(int array_length) {
            return new Store[array_length];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    // Parcelable: Say how to tranform the data and write it to the parcel.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Store(Parcel) reads fields back in this order. Title, subtitle, headerPhoto, featured
        // products, related stores, facet filters, prices, show_sales and the holiday and color
        // fields are not written, so a parceled copy has their initializer or default values.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.searchTerm);
        dest.writeString(this.tagFilters);
        dest.writeString(this.numericFilters);
        dest.writeString(this.featuredSaleIds);
        dest.writeString(this.layout);
        dest.writeString(this.url);
        // The three flags travel as one array: index 0 is isDisplayable, 1 is isFeatured and 2 is
        // filters, and the reader uses the same positions.
        dest.writeBooleanArray(new boolean[]{this.isDisplayable, this.isFeatured, this.filters});
        dest.writeParcelable(this.photo, flags);
        dest.writeTypedList(this.product_sales);
        dest.writeStringList(this.store_tags);
        dest.writeTypedList(this.sales);
        dest.writeInt(this.nbPages);
    }

    // Parcelable: the reverse of writing to a percel. Take that same parcel and create a new object.
    private Store(Parcel parcel) {
        this.id = parcel.readInt();
        this.name = parcel.readString();
        this.description = parcel.readString();
        this.searchTerm = parcel.readString();
        this.tagFilters = parcel.readString();
        this.numericFilters = parcel.readString();
        this.featuredSaleIds = parcel.readString();
        this.layout = parcel.readString();
        this.url = parcel.readString();

        // readBooleanArray needs an array of the written length, which is three here; any other
        // length makes it throw.
        boolean[] booleans = new boolean[3];
        parcel.readBooleanArray(booleans);
        this.photo = parcel.readParcelable(Photos.class.getClassLoader());
        this.product_sales = new ArrayList<>();
        parcel.readTypedList(this.product_sales, Product.CREATOR);
        this.store_tags = new ArrayList<>();
        parcel.readStringList(this.store_tags);
        this.sales = new ArrayList<>();
        parcel.readTypedList(this.sales, Sale.CREATOR);
        this.nbPages = parcel.readInt();
        // The flags are assigned after the remaining reads. Only the order of reads from the
        // parcel matters, not where these assignments sit.
        this.isDisplayable = booleans[0];
        this.isFeatured = booleans[1];
        this.filters = booleans[2];
    }

    @Override
    public boolean equals(Object object) {
        // A non-Store, null included, is unequal; otherwise the ids alone decide.
        boolean result = object instanceof Store;
        if (result) {
            result = this.id == ((Store) object).id;
        }
        return result;
    }

    public String getShareText() {
        return "I found the coolest thing at Touch of Modern!";
    }

    public String getShareImageUrl() {
        return this.photo != null ? this.photo.medium_half : null;
    }

    public String getShareUrl() {
        return this.url;
    }

    /**
     * Requires photo, photo.url and photo.large to be non-null and returns null otherwise; the
     * result is large with every "development" replaced by "production".
     */
    public String getHeaderPhotoUrl() {
        if (this.photo != null && this.photo.url != null && this.photo.large != null) {
            return this.photo.large.replace("development", "production");
        }
        return null;
    }

    /**
     * Same checks and replacement as getHeaderPhotoUrl, applied to medium_half.
     */
    public String getCarouselPhotoUrl() {
        if (this.photo != null && this.photo.url != null && this.photo.medium_half != null) {
            return this.photo.medium_half.replace("development", "production");
        }
        return null;
    }

    /**
     * Tags from both sources are scanned in order. Each one sets at most one field, the first
     * branch whose text it contains, and a later tag for the same field overwrites an earlier one.
     * The tag "displayTitle: Lamps" makes name "Lamps", and "nameColor: 255|0|0" sets titleColor
     * to red.
     */
    public void parseTags() {
        List<String> totalTags = new ArrayList<>();

        if (this.store_tags != null)
            totalTags.addAll(this.store_tags);

        if (this.tagFilters != null)
            totalTags.addAll(Arrays.asList(this.tagFilters.split(",")));


        for (String tag : totalTags) {
            // Branch order matters because each test is a substring match; the image and color
            // tests look for the key without its ": ", while the value is cut with it.
            if (tag.contains("displayTitle: ")) {
                this.name = parseValueFromTag(tag, "displayTitle: ");
            } else if (tag.contains("displayToptitle: ")) {
                this.title = parseValueFromTag(tag, "displayToptitle: ");
            } else if (tag.contains("displaySubtitle: ")) {
                this.subtitle = parseValueFromTag(tag, "displaySubtitle: ");
            } else if (tag.contains("holidayHub")) {
                this.specialHolidayStore = true;
            } else if (tag.contains("holidayImageURL")) {
                this.holidayStoreImageURL = parseValueFromTag(tag, "holidayImageURL: ");
            } else if (tag.contains("nameColor")) {
                this.titleColor = parseColorFromTagValue(parseValueFromTag(tag, "nameColor: "), this.titleColor);
            } else if (tag.contains("toptitleColor")) {
                this.toptitleColor = parseColorFromTagValue(parseValueFromTag(tag, "toptitleColor: "), this.toptitleColor);
            } else if (tag.contains("subtitleColor")) {
                this.subtitleColor = parseColorFromTagValue(parseValueFromTag(tag, "subtitleColor: "), this.subtitleColor);
            }
        }
    }

    /**
     * Removes every occurrence of title from the tag, not just a leading one, so "displayTitle: a"
     * becomes "a".
     */
    private String parseValueFromTag(String tag, String title) {
        return tag.replace(title, "");
    }

    // Tag values hold colors as "r|g|b".
    private int parseColorFromTagValue(String tagValue, int defaultColor) {
        // "|" is regex alternation, so the brackets make it literal. "255|128|0" gives
        // Color.rgb(255, 128, 0). Spaces around a part are dropped; a part that is not an integer
        // throws NumberFormatException.
        String[] rgb = tagValue.split("[|]");
        // A value with other than three parts keeps the current color, as "0|0" does; split also
        // drops trailing empty parts, so "1|2|" has only two.
        if (rgb == null || rgb.length != 3) return defaultColor;
        return Color.rgb(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim()));
    }
}
