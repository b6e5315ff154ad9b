/*
 * Lets the user pick a saved shipping address or add a new one, then returns the updated order to
 * the caller. On start it fetches the saved addresses and adds one tappable row per address; a tap
 * calls changeShippingAddress with that address. The add button validates the AddressView and
 * sends its address to addShippingAddress. Each success goes through finishIntent. Each failure
 * callback runs the Responder default and then hides the loader so the screen can be used again.
 */
package com.obtetix.checkout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.obtetix.BaseActionBarActivity;
import com.obtetix.HeaderListAdapter;
import com.obtetix.R;
import com.obtetix.model.Address;
import com.obtetix.model.Order;
import com.obtetix.model.ShippingAddresses;
import com.obtetix.util.Responder;
import com.obtetix.util.TomoService;

import java.util.ArrayList;
import java.util.List;

public class EditShippingActivity extends BaseActionBarActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only non-null result intents reach the AddressView, which fills its fields from them.
        if (data != null) {
            ((AddressView) findViewById(R.id.edit_shipping_addressview)).processIntent(data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_shipping);

        Button add = (Button) findViewById(R.id.edit_shipping_add_button);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddressView addressView = (AddressView) findViewById(R.id.edit_shipping_addressview);
                // A non-null result names an invalid field and its message; focus moves to that
                // field, a toast appears, and nothing is sent.
                Pair<View, String> error = addressView.validate();
                if (error != null) {
                    error.first.requestFocus();
                    Toast toast = Toast.makeText(getApplicationContext(), error.second, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                showBlockingProgressLoader();
                TomoService.getInstance().addShippingAddress(addressView.getAddress(), new Responder<Order>(EditShippingActivity.this) {
                    @Override
                    public void success(Order response) {
                        finishIntent(response);
                    }

                    @Override
                    public void failure(String url) {
                        // super.failure runs first to keep the Responder's default failure
                        // handling, then the loader is hidden.
                        super.failure(url);
                        hideBlockingProgressLoader();
                    }
                });

            }
        });
        // The loader covers the fetch and is hidden in both its success and failure callbacks.
        showBlockingProgressLoader();
        TomoService.getInstance().fetchShippingAddresses(new Responder<ShippingAddresses>(this) {
            @Override
            public void success(ShippingAddresses response) {
                hideBlockingProgressLoader();
                List<HeaderListAdapter.Item> items = new ArrayList<HeaderListAdapter.Item>();
                LinearLayout ll = (LinearLayout) findViewById(R.id.edit_shipping_linearlayout);
                for (final Address a : response.shipping_addresses) {
                    View v = getLayoutInflater().inflate(R.layout.edit_shipping_address_row, null);
                    TextView tv = (TextView) v.findViewById(R.id.edit_shipping_textview);

                    // address2 adds a second street line only when it is non-null, so an empty
                    // string still adds a blank line.
                    String addressLines = a.address1;
                    if(a.address2 != null){
                        addressLines += "\n" + a.address2;
                    }

                    // Builds three parts: first and last name on one line, then the street lines,
                    // then city, state and country.
                    String title = String.format("%s %s\n%s\n%s, %s %s", a.first_name,a.last_name, addressLines, a.city, a.state, a.country);

                    tv.setText(title);

                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showBlockingProgressLoader();
                            // Because a is final per iteration, each row sends its own address
                            // rather than the last one in the list.
                            TomoService.getInstance().changeShippingAddress(a, new Responder<Order>(EditShippingActivity.this) {
                                @Override
                                public void success(Order response) {
                                    finishIntent(response);
                                }

                                @Override
                                public void failure(String url) {
                                    super.failure(url);
                                    hideBlockingProgressLoader();
                                }
                            });
                        }
                    });
                    ll.addView(v);
                }
            }

            @Override
            public void failure(String url) {
                super.failure(url);
                hideBlockingProgressLoader();
            }
        });

    }

    /**
     * Same return as on the billing screen: the order goes under ORDER_EXTRA_KEY with
     * RESULT_CANCELED, then the activity finishes.
     */
    private void finishIntent(Order response) {
        Intent dataIntent = new Intent();
        dataIntent.putExtra(OrderFragment.ORDER_EXTRA_KEY, (Parcelable) response);
        setResult(RESULT_CANCELED, dataIntent);
        finish();
    }
}
