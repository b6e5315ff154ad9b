/*
 * Lets the user pick a state or region for a country. It looks up the country by its two-letter
 * code in the local country database and lists each of that country's zones as a PairItem of code
 * and name. Typing in a search header filters the list. Tapping a row returns that row's pair
 * under PICKED_STATE and closes the screen.
 */
package com.obtetix.checkout;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import com.obtetix.model.ParcelablePair;

import java.util.ArrayList;
import java.util.List;

public class StatePickerActivity extends BaseActionBarActivity {

    public static final String PICKED_STATE = "PICKED_STATE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.state_picker);

        // With no COUNTRY_CODE_KEY extra, String.valueOf turns the null into "null", so the query
        // searches for that literal code rather than failing.
        String countryCode = getIntent().getStringExtra("COUNTRY_CODE_KEY");

        final SQLiteDatabase db = new CountryDatabase(getApplicationContext()).getReadableDatabase();
        Cursor countryCursor = db.rawQuery("SELECT country_id FROM countries WHERE iso_code_2 = ?", new String[]{String.valueOf(countryCode)});

        List<HeaderListAdapter.Item> items = new ArrayList<HeaderListAdapter.Item>();
        while (countryCursor.moveToNext()) {
            // The country id is parsed to an Integer before it is joined into the SQL, so only a
            // number reaches the query; a non-numeric id would throw here.
            Cursor zoneCursor = db.rawQuery("SELECT code, name FROM zone WHERE country_id = " + Integer.valueOf(countryCursor.getString(countryCursor.getColumnIndex("country_id"))), null);
            while (zoneCursor.moveToNext()) {
                String code = zoneCursor.getString(zoneCursor.getColumnIndex("code"));
                String name = zoneCursor.getString(zoneCursor.getColumnIndex("name"));
                items.add(new PairItem(new ParcelablePair<>(code, name)));
            }
            // Each zone cursor is closed before moving on to the next country row.
            zoneCursor.close();
        }
        countryCursor.close();

        ListView listView = (ListView) findViewById(R.id.picker_listview);

        View headerView = getLayoutInflater().inflate(R.layout.search_header, null);
        // The header is added before setAdapter, as older ListView versions require, and it takes
        // list position 0.
        listView.addHeaderView(headerView);

        final FilterablePairItemAdapter stateAdapter = new FilterablePairItemAdapter(getApplicationContext(), 0, items);
        listView.setAdapter(stateAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is offset by the search header row
                PairItem item = (PairItem) stateAdapter.getItem(position - 1);
                Intent intent = new Intent();
                intent.putExtra(PICKED_STATE, item.getPair());
                // The result code is RESULT_CANCELED, so callers must read the PICKED_STATE extra
                // rather than the result code.
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        EditText searchEditText = (EditText) headerView.findViewById(R.id.search_header_edittext);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit re-filters the adapter with the whole current search text.
                stateAdapter.getFilter().filter(editable);
            }
        });
    }
}
