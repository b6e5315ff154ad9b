/*
 * Holds an order that is filled from JSON and passed between Android components as a Parcelable
 * and as Serializable. It offers three kinds of helper. totalQuantity sums item quantities.
 * getExpiresAt and expired turn expires_at into an mm:ss countdown and an expiry test against the
 * current clock. getBigDecimalTotal turns the total string into an exact number. Parceling covers
 * only some of the fields, written and read in one fixed order. The nested items, address,
 * adjustments and billing method go through their own parcel code.
 */
package com.obtetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.obtetix.util.TomoExceptionLogger;
import com.obtetix.util.riskified.RiskifiedUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Order implements Parcelable, Serializable {

    public int discounted_shipping_total;

    public Date expires_at;

    public int handling_total;

    public float standard_shipping_total;

    public String white_glove_total;
    public boolean gift;
    public String gift_message;

    public List<OrderItem> order_items;
    public String processor_id;

    public Address shipping_address;
    public List<Adjustment> adjustments;
    
    public boolean status;
    public String message;

    public String shipping_method;

    public Date created_at;

    public String number;

    public String email;

    public String birthday;
    
    @SerializedName("birthday_required")
    public boolean birthdayRequired;
    
    public BillingMethod billing_method;

    public String savings_total;

    public String state;

    public String item_total;

    public boolean has_credits;

    public String total;

    public String credits_available;
    
    public boolean samsung_credit;

    public String additional_info;

    //for riskified
    public String riskified_guid = RiskifiedUtils.getANDROID_ID();
    
	/**
	 * Adds up quantity across all order items, and a null list gives 0. Only Error, not Exception,
	 * is caught here; it is logged through TomoExceptionLogger and the method returns 0.
	 */
	public int totalQuantity() {
		
		try {
			if (order_items != null) {
				int quantity = 0;
				for (int i = 0; i < order_items.size(); i++) {
					OrderItem orderItem = order_items.get(i);
					quantity += orderItem.quantity;
				}
				return quantity;
			} else {
				return 0;
			}
		} catch (Error e) {
			TomoExceptionLogger.INSTANCE.logException(e);
			return 0;
		}
	}

	/**
	 * Returns the time left until expires_at as minutes and seconds, or an empty string when
	 * expires_at is null or already past. With 125,000 ms left, seconds are 125 % 60 = 5 and
	 * minutes are 125000 / 60000 = 2, giving 02:05. Minutes are not capped at 59, so 90 minutes
	 * left shows 90:00.
	 */
	public String getExpiresAt() {
		if(expires_at != null){
			Date now = new Date();
			long till = expires_at.getTime() - now.getTime();

			// Integer division drops the milliseconds before the remainder is taken, so 125,999 ms
			// still shows 5 seconds.
			long diffSeconds_ = till / 1000 % 60;
			long diffMinutes_ = till / (60 * 1000);
			// A negative gap means the expiry has passed and yields an empty string. A gap of
			// exactly zero still formats as 00:00.
			if (till < 0) {
				return "";
			} else {
				return String.format("%02d", diffMinutes_) + ":"
						+ String.format("%02d", diffSeconds_);
			}
		}
		return "";
	}

	/**
	 * getExpiresAt never returns null, so this is true exactly when expires_at is null or strictly
	 * in the past. Each call reads the clock again.
	 */
	public boolean expired() {
		return getExpiresAt() == null || getExpiresAt().equals("");
	}
	
    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {   
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
    
    /**
     * This constructor is reached only through CREATOR. Each read must match the type and position
     * of the corresponding write in writeToParcel, or every later field is misread.
     */
    private Order(Parcel in) {
    	 discounted_shipping_total = in.readInt(); 
    	 expires_at = (Date) in.readValue(Date.class.getClassLoader());
    	 handling_total = in.readInt();    
    	 has_credits = in.readByte() != 0;
    	 item_total = in.readString();
    	 // readTypedList fills an existing list, so a fresh list is created first; adjustments
    	 // below works the same way.
    	 order_items = new ArrayList<OrderItem>();
    	 in.readTypedList(order_items,OrderItem.CREATOR);
    	 processor_id = in.readString();
    	 savings_total = in.readString();
    	 standard_shipping_total = in.readFloat();
    	 state = in.readString();
    	 total = in.readString();
    	 white_glove_total = in.readString();
    	 credits_available = in.readString();    	

    	 gift = in.readByte() != 0;
    	 gift_message = in.readString();
    	 
    	 birthdayRequired = in.readByte() != 0;
       	 birthday = in.readString();
    	 
    	 shipping_method = in.readString();
    	 // The class loader lets the parcel rebuild the nested Address; billing_method below uses
    	 // BillingMethod's loader in the same way.
    	 shipping_address = in.readParcelable(Address.class.getClassLoader());
    	 adjustments = new ArrayList<Adjustment>();
    	 in.readList(adjustments, Adjustment.class.getClassLoader());
 
    	 billing_method = in.readParcelable(BillingMethod.class.getClassLoader());
    	 
    	 number = in.readString();
    	 email = in.readString();
    	 
    	 status = in.readByte() != 0;
    	 message = in.readString();    	
    	 
    	 created_at = (Date) in.readValue(Date.class.getClassLoader());
    }
    

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(discounted_shipping_total);
		dest.writeValue(expires_at);
		dest.writeInt(handling_total);
		// Booleans travel as single bytes, 1 for true and 0 for false, and the constructor reads
		// any nonzero byte as true.
		dest.writeByte((byte) (has_credits ? 1 : 0));
		dest.writeString(item_total);
		dest.writeTypedList(order_items);
		dest.writeString(processor_id);
		dest.writeString(savings_total);
		dest.writeFloat(standard_shipping_total);
		dest.writeString(state);
		dest.writeString(total);
		dest.writeString(white_glove_total);
		dest.writeString(credits_available);
		
		dest.writeByte((byte) (gift ? 1 : 0));
		dest.writeString(gift_message);
		
		dest.writeByte((byte) (birthdayRequired ? 1 : 0));
		dest.writeString(birthday);
		
		dest.writeString(shipping_method);
		dest.writeParcelable(shipping_address, 0);
		dest.writeList(adjustments);
		
		dest.writeParcelable(billing_method, 0);
		
		dest.writeString(number);
		dest.writeString(email);
		
		dest.writeByte((byte) (status? 1 : 0));
		dest.writeString(message);		
		
		dest.writeValue(created_at);
	}

	private DateFormat dateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Parses total in the given locale, falling back to English; e.g. "1,234.50" in English gives
	 * 1234.50. A total that the given locale cannot read to its end is read in English, and null
	 * comes back only when neither reads anything at its start.
	 */
	public BigDecimal getBigDecimalTotal(Locale currentLocale){
		// The cast relies on NumberFormat.getInstance returning a DecimalFormat for this locale.
		DecimalFormat localeFormat = (DecimalFormat)NumberFormat.getInstance(currentLocale);
        // With this set, parse returns a BigDecimal, which keeps cents exact and makes the cast
        // below valid.
        localeFormat.setParseBigDecimal(true);
        // The position records how far parsing got, so a partial read can be detected below.
        ParsePosition position = new ParsePosition(0);
        BigDecimal total_ = (BigDecimal) localeFormat.parse(total, position);
        
        //If we somehow were able to get into an order, but our default locale is different first try fails
        if(total_ == null || position.getIndex() < total.length()){
        	DecimalFormat englishFormat = (DecimalFormat)NumberFormat.getInstance(Locale.ENGLISH);
            englishFormat.setParseBigDecimal(true);
            // A fresh ParsePosition is used because the first one has already advanced past the
            // start of the string.
            total_ = (BigDecimal) englishFormat.parse(total, new ParsePosition(0));
        }
        
        return total_;

	}
	
}
