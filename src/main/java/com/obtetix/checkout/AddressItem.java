/*
 * Draws one address form as a row of a HeaderListAdapter list and keeps its Address object in step
 * with what the user types. Text fields write into the Address through watchers. The state and
 * country buttons open picker activities through the host activity, with the address type's
 * ordinal as the request code so the result can be matched to shipping or billing. Shipping rows
 * show the header, name and phone fields; billing rows hide them.
 */
package com.obtetix.checkout;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obtetix.HeaderListAdapter;
import com.obtetix.R;
import com.obtetix.model.Address;

public class AddressItem extends HeaderListAdapter.ListItem {

    /**
     * Decides which fields show and which request code the pickers use.
     */
    private final Address.AddressType type;
    /**
     * Edited in place by the text watchers; the caller keeps the same object to read the entered
     * values.
     */
    private final Address address;
    private final Activity activity;

    public AddressItem(Activity activity, Address.AddressType type, Address address) {
        this.activity = activity;
        this.type = type;
        this.address = address;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.address, null);
        }

        // GONE rather than INVISIBLE, so a billing row takes no space for the hidden fields.
        int visibility = type == Address.AddressType.SHIPPING ? View.VISIBLE : View.GONE;
        ((TextView)convertView.findViewById(R.id.address_header_textview)).setVisibility(visibility);
        ((EditText)convertView.findViewById(R.id.address_first_name)).setVisibility(visibility);
        ((EditText) convertView.findViewById(R.id.address_last_name)).setVisibility(visibility);
        ((TextView)convertView.findViewById(R.id.address_phone)).setVisibility(visibility);

        Button stateButton = (Button)convertView.findViewById(R.id.address_state_button);
        stateButton.setText(stateTextForType());
        stateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent statePickerIntent = new Intent(activity.getApplicationContext(), StatePickerActivity.class);
                statePickerIntent.putExtra("ADDRESS_TYPE_KEY", type.ordinal());
                // With no country picked yet, no code is passed and the picker's list stays empty.
                statePickerIntent.putExtra("COUNTRY_CODE_KEY", address.countryPair == null ? null : address.countryPair.first);
                // The request code is the type ordinal, the same number put in ADDRESS_TYPE_KEY,
                // so the result can be matched to the address type.
                activity.startActivityForResult(statePickerIntent, type.ordinal());
            }
        });

        Button countryButton = (Button)convertView.findViewById(R.id.address_country_button);
        countryButton.setText(countryTextForType());
        countryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent countryPickerIntent = new Intent(activity.getApplicationContext(), CountryPickerActivity.class);
                countryPickerIntent.putExtra("ADDRESS_TYPE_KEY", type.ordinal());
                // The country picker gets only the address type and no current country.
                activity.startActivityForResult(countryPickerIntent, type.ordinal());
            }
        });

        // Watchers are rebound on every getView, since a recycled view may have shown another
        // row's address.
        setupTextWatchers(convertView, address);

        return convertView;
    }

    /**
     * Each of the seven text fields gets one watcher that copies its whole text into the matching
     * Address field after every change.
     */
    private void setupTextWatchers(View addressView, final Address address) {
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
            // A recycled row still holds the watcher of the address it showed before; it is
            // dropped, so typing writes only into the address bound now.
            EditText field = (EditText) addressView.findViewById(id);
            field.removeTextChangedListener((TextWatcher) field.getTag());
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    // Writes to the address passed in when the watcher was built, not to whatever
                    // the view shows later.
                    setAddressProperty(id, s.toString(), address);
                }
            };
            // The tag holds the watcher so the next bind of this view can find and remove it.
            field.setTag(watcher);
            field.addTextChangedListener(watcher);
        }
    }

    /**
     * Maps a field id to its Address property; an id not in the switch is ignored.
     */
    private void setAddressProperty(int id, String propertyValue, Address address) {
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
     * Shows the placeholder "State >" until a state is picked, then the state's display name from
     * the pair's second value.
     */
    private String stateTextForType() {
        if (address.statePair == null) {
            return "State >";
        } else {
            return address.statePair.second;
        }
    }

    /**
     * Same rule for the country: the pair's second value is the name shown, and its first is the
     * code sent to the state picker.
     */
    private String countryTextForType() {
        if (address.countryPair == null) {
            return "Country >";
        } else {
            return address.countryPair.second;
        }
    }
}
