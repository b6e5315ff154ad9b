/*
 * Shows a searchable list of countries and returns the one the user taps. The address type passed
 * in the launching intent chooses the list: shipping gets a fixed two-entry list, and any other
 * type gets every ISO country sorted by display name. Typing in the search header filters the
 * adapter. A tap puts the chosen code and name pair into the result intent under PICKED_COUNTRY
 * and closes the screen.
 */
package com.obtetix.checkout;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.obtetix.BaseActionBarActivity;
import com.obtetix.HeaderListAdapter;
import com.obtetix.R;
import com.obtetix.model.Address;
import com.obtetix.model.ParcelablePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryPickerActivity extends BaseActionBarActivity {

    /**
     * Extra key under which the picked ParcelablePair of ISO code and display name is returned to
     * the caller.
     */
    public static final String PICKED_COUNTRY = "PICKED_COUNTRY";

    private Address.AddressType type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.state_picker);

        List<HeaderListAdapter.Item> items = new ArrayList<HeaderListAdapter.Item>();

        Intent intent = getIntent();
        // If the extra is missing, the SHIPPING ordinal is used; an ordinal outside the enum's
        // range makes the values() lookup throw.
        int ordinal = intent.getIntExtra("ADDRESS_TYPE_KEY", Address.AddressType.SHIPPING.ordinal());
        type = Address.AddressType.values()[ordinal];

        if (type == Address.AddressType.SHIPPING) {
            items.add(new PairItem(new ParcelablePair<String, String>("US", "United States")));
            items.add(new PairItem(new ParcelablePair<String, String>("CA", "Canada")));
        } else {
            for (String iso : Locale.getISOCountries()) {
                // This locale has an empty language and only the region set, so getDisplayCountry
                // names the country in the device's default language; for example, "DE" gives
                // "Germany" on an English device.
                Locale l = new Locale("", iso);
                ParcelablePair<String, String> pair = new ParcelablePair<String, String>(iso, l.getDisplayCountry());
                items.add(new PairItem(pair));
            }
            // Sorts by display name, ignoring case. The cast to PairItem holds because this branch
            // adds only PairItem objects. The shipping list keeps its insertion order.
            Collections.sort(items, new Comparator<HeaderListAdapter.Item>() {
                @Override
                public int compare(HeaderListAdapter.Item lhs, HeaderListAdapter.Item rhs) {
                    PairItem pi1 = (PairItem) lhs;
                    PairItem pi2 = (PairItem) rhs;

                    return pi1.getPair().second.compareToIgnoreCase(pi2.getPair().second);
                }
            });
        }

        ListView lv = (ListView) findViewById(R.id.picker_listview);

        // The header is inflated without a parent and added before setAdapter, so list position 0
        // is the search box and each adapter index is the list position minus one.
        View search = getLayoutInflater().inflate(R.layout.search_header, null);

        lv.addHeaderView(search);
        final FilterablePairItemAdapter adapter = new FilterablePairItemAdapter(getApplicationContext(), 0, items);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Offset by 1 here since we have search header at position 0.
                PairItem pi = (PairItem) adapter.getItem(position - 1);
                Intent returnIntent = new Intent();
                returnIntent.putExtra(PICKED_COUNTRY, pi.getPair());
                // The pick comes back with RESULT_CANCELED; the pair travels in the intent.
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        });

        EditText searchEditText = (EditText) search.findViewById(R.id.search_header_edittext);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Filtering runs asynchronously, and the adapter shows the matches once
                // publishResults runs.
                adapter.getFilter().filter(s);
                adapter.notifyDataSetChanged();

            }
        });

    }
}
