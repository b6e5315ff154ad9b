/*
 * A self-contained address form view that inflates the address layout as its only child and keeps
 * an Address, which starts with the United States as its country, in step with the text typed into
 * it. An isBilling XML attribute switches it between a shipping form and a shorter billing form.
 * The state and country buttons start picker activities from the host activity, and the picked
 * values come back only when that activity passes the result intent to processIntent. validate
 * then reports the first missing field with its message, or null when the form is complete.
 */
package com.obtetix.checkout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.obtetix.R;
import com.obtetix.model.Address;
import com.obtetix.model.ParcelablePair;

import java.util.ArrayList;
import java.util.List;

public class AddressView extends LinearLayout {

    private Address address;
    /**
     * Read once from the XML attribute; false means a shipping form with name and phone fields.
     */
    private boolean isBilling;

    /**
     * Sets the same default address but inflates no layout, so the methods that look up views in
     * the first child expect one to be added first.
     */
    public AddressView(Context context) {
        super(context);
        address = new Address();
        // A preset country gives the state picker a country code before any country is chosen.
        address.countryPair = new ParcelablePair<>("US", "United States");
        setOrientation(VERTICAL);
    }

    public AddressView(final Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        address = new Address();
        address.countryPair = new ParcelablePair<>("US", "United States");

        setOrientation(VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.address, null);
        // The inflated layout becomes child 0, which every later view lookup reads.
        addView(view);

        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.AddressView);
        isBilling = a.getBoolean(R.styleable.AddressView_isBilling, false);
        // The styled attributes are recycled once the value is read.
        a.recycle();

        // Must run after addView, because it finds the fields inside child 0.
        setupTextWatchers();

        // Billing forms relabel the header and hide name and phone; shipping forms keep the header
        // text from the layout.
        if (isBilling) {
            ((TextView)view.findViewById(R.id.address_header_textview)).setText("Billing Address");
            view.findViewById(R.id.address_first_name).setVisibility(GONE);
            view.findViewById(R.id.address_last_name).setVisibility(GONE);
            view.findViewById(R.id.address_phone).setVisibility(GONE);
        }

        Button stateButton = (Button)view.findViewById(R.id.address_state_button);
        stateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an Activity can start another for a result; with any other context the
                // button does nothing.
                if (context instanceof Activity) {
                    Intent statePickerIntent = new Intent(context, StatePickerActivity.class);
                    // The type ordinal is both the extra and the request code, so a shipping form
                    // and a billing form on one screen get different codes.
                    Address.AddressType type =isBilling ? Address.AddressType.BILLING : Address.AddressType.SHIPPING;
                    statePickerIntent.putExtra("ADDRESS_TYPE_KEY", type.ordinal());
                    // countryPair is set in the constructor and replaced only by processIntent.
                    statePickerIntent.putExtra("COUNTRY_CODE_KEY", address.countryPair.first);
                    ((Activity)context).startActivityForResult(statePickerIntent, type.ordinal());
                }
            }
        });

        Button countryButton = (Button)view.findViewById(R.id.address_country_button);
        // Only the country button gets its label here; the state button keeps the layout's text
        // until a state is picked.
        countryButton.setText(countryTextForType());
        countryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof Activity) {
                    Intent countryPickerIntent = new Intent(context, CountryPickerActivity.class);
                    Address.AddressType type = isBilling ? Address.AddressType.BILLING : Address.AddressType.SHIPPING;
                    countryPickerIntent.putExtra("ADDRESS_TYPE_KEY", type.ordinal());
                    ((Activity)context).startActivityForResult(countryPickerIntent, type.ordinal());
                }
            }
        });
    }

    private String countryTextForType() {
        if (address.countryPair == null) {
            return "Country >";
        } else {
            return address.countryPair.second;
        }
    }

    /**
     * Returns the live Address, which later typing and picks keep changing.
     */
    public Address getAddress(){
        return address;
    }

    /**
     * Each of the seven fields writes its full text into the Address after every change, including
     * address2 and the fields hidden on billing forms.
     */
    private void setupTextWatchers() {
        for (
            final int id : new int[]{
                R.id.address_first_name,
                R.id.address_last_name,
                R.id.address_address1,
                R.id.address_address2,
                R.id.address_city,
                R.id.address_zip,
                R.id.address_phone
        }) {
            ((EditText) getChildAt(0).findViewById(id)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    setAddressProperty(id, s.toString());
                }
            });
        }
    }

    /**
     * An id outside the switch changes nothing.
     */
    private void setAddressProperty(int id, String propertyValue) {
        switch (id) {
            case R.id.address_first_name:
                address.first_name = propertyValue;
                break;
            case R.id.address_last_name:
                address.last_name = propertyValue;
                break;
            case R.id.address_address1:
                address.address1 = propertyValue;
                break;
            case R.id.address_address2:
                address.address2 = propertyValue;
                break;
            case R.id.address_city:
                address.city = propertyValue;
                break;
            case R.id.address_zip:
                address.zip = propertyValue;
                break;
            case R.id.address_phone:
                address.phone = propertyValue;
                break;
        }
    }

    /**
     * Billing skips the name and phone checks because those fields are hidden; both forms leave
     * address2 optional.
     */
    public Pair<View, String> validate() {
        List<Pair<Integer, String>> errors = new ArrayList<Pair<Integer, String>>();

        if (!isBilling) {
            errors.add(new Pair<Integer, String>(R.id.address_first_name, "First name cannot be empty"));
            errors.add(new Pair<Integer, String>(R.id.address_last_name, "Last name cannot be empty"));
            errors.add(new Pair<Integer, String>(R.id.address_address1, "Address cannot be empty"));
            errors.add(new Pair<Integer, String>(R.id.address_city, "City cannot be empty"));
            errors.add(new Pair<Integer, String>(R.id.address_zip, "Zip code cannot be empty"));
            errors.add(new Pair<Integer, String>(R.id.address_phone, "Phone number cannot be empty"));
        } else {
            errors.add(new Pair<Integer, String>(R.id.address_address1, "Address cannot be empty"));
            errors.add(new Pair<Integer, String>(R.id.address_city, "City cannot be empty"));
            errors.add(new Pair<Integer, String>(R.id.address_zip, "Zip code cannot be empty"));
        }

        return performValidation(errors);
    }

    /**
     * Checks fields in list order and stops at the first empty one, then checks the state.
     * Example: a shipping form with an empty last name and an empty city returns the last-name
     * field with "Last name cannot be empty". A null result means every check passed.
     */
    private Pair<View, String> performValidation(List<Pair<Integer, String>> errors) {
        View addressView = getChildAt(0);

        for (Pair<Integer, String> error : errors) {
            EditText editText = (EditText)addressView.findViewById(error.first);
            // Only an empty string fails; text made only of spaces counts as filled.
            if (editText.getText() == null || editText.getText().toString().equals("")) {
                return new Pair<View, String>(editText, error.second);
            }
        }

        // The state is checked after all text fields, so it is reported only when they are filled.
        if (address.statePair == null) {
            return new Pair<View, String>(addressView.findViewById(R.id.address_state_button), "You must select a state");
        }

        return null;
    }

    /**
     * A result with PICKED_STATE sets the state. Any other result is read as a country pick.
     * Picking a new country clears the earlier state, so the state check asks for one again.
     */
    public void processIntent(Intent data) {
        ParcelablePair<String, String> pair;
        Button button;
        // The picker's result is identified by which extra it carries, not by its request code.
        if (data.hasExtra(StatePickerActivity.PICKED_STATE)) {
            pair = data.getParcelableExtra(StatePickerActivity.PICKED_STATE);
            address.statePair = pair;
            button = (Button)getChildAt(0).findViewById(R.id.address_state_button);
        } else {
            pair = data.getParcelableExtra(CountryPickerActivity.PICKED_COUNTRY);
            // Example: changing from US to CA clears the state and resets its label to "State";
            // picking US again keeps the state.
            if (address.countryPair == null || !pair.first.equals(address.countryPair.first)) {
                address.statePair = null;
                ((Button)getChildAt(0).findViewById(R.id.address_state_button)).setText("State");
            }
            address.countryPair = pair;
            button = (Button)getChildAt(0).findViewById(R.id.address_country_button);
        }
        // Labels whichever button the branch chose with the picked pair's display name.
        button.setText(pair.second);
    }
}
