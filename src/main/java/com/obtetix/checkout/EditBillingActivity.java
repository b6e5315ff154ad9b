/*
 * Lets the user pick a saved card or add a new one as the order's billing method, then returns the
 * updated order to the caller. On start it fetches the saved methods and adds one tappable row per
 * method; tapping a row asks TomoService to switch to that method. The add button checks the card
 * form, then the billing address, then turns the card into a Stripe token and sends the address
 * and the token id to addBillingMethod. Both paths end in finishIntent, and onActivityResult
 * passes non-null result intents to the AddressView.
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

import com.devmarvel.creditcardentry.library.CreditCard;
import com.devmarvel.creditcardentry.library.CreditCardForm;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.obtetix.BaseActionBarActivity;
import com.obtetix.R;
import com.obtetix.model.BillingMethod;
import com.obtetix.model.BillingMethodsWrapper;
import com.obtetix.model.Order;
import com.obtetix.util.Responder;
import com.obtetix.util.TomoService;

public class EditBillingActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_billing);

        Button add = (Button) findViewById(R.id.edit_billing_add_button);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CreditCardForm creditCardForm = (CreditCardForm) findViewById(R.id.edit_billing_creditcardform);
                // The card form is checked before the address, so an invalid card is reported
                // first and nothing is sent.
                if (!creditCardForm.isCreditCardValid()) {
                    creditCardForm.requestFocus();
                    Toast toast = Toast.makeText(getApplicationContext(), "Credit card is not valid", Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                final AddressView addressView = (AddressView) findViewById(R.id.edit_billing_addressview);
                // validate returns null when the address is complete; otherwise it returns the
                // view to focus and the message to show.
                Pair<View, String> error = addressView.validate();
                if (error != null) {
                    error.first.requestFocus();
                    Toast toast = Toast.makeText(getApplicationContext(), error.second, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                // The loader shown here is hidden on the early return below and on a token error;
                // the success path does not hide it before finishing.
                showBlockingProgressLoader();
                String key = TomoService.getInstance().getStripePublishableKey();
                Stripe stripe = new Stripe(EditBillingActivity.this, key);
                // getCard returns null when the expiry text has no slash separating month and
                // year.
                Card card = getCard();
                if (card == null) {
                    hideBlockingProgressLoader();
                    Toast toast = Toast.makeText(getApplicationContext(), "Credit card is not valid, please try again...", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                // The raw card goes only to Stripe; TomoService receives just the resulting token
                // id together with the address.
                stripe.createToken(
                        card,
                        new TokenCallback() {
                            public void onSuccess(Token token) {
                                TomoService.getInstance().addBillingMethod(addressView.getAddress(), token.getId(), new Responder<Order>(EditBillingActivity.this) {
                                    @Override
                                    public void success(Order response) {
                                        finishIntent(response);
                                    }
                                });
                            }

                            // Stripe's error message is shown as it is, and the loader is hidden
                            // so the user can correct the card and press add again.
                            public void onError(Exception error) {
                                // show error
                                Toast toast = Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG);
                                toast.show();
                                hideBlockingProgressLoader();
                            }
                        });
            }
        });

        showBlockingProgressLoader();
        TomoService.getInstance().fetchBillingMethods(new Responder<BillingMethodsWrapper>(this) {
            @Override
            public void success(final BillingMethodsWrapper response) {
                hideBlockingProgressLoader();

                LinearLayout ll = (LinearLayout) findViewById(R.id.edit_billing_linearlayout);

                // Each row's listener captures its own final billingMethod, so a tap switches to
                // the method that row displays.
                for (final BillingMethod billingMethod : response.billing_methods) {
                    View v = getLayoutInflater().inflate(R.layout.edit_shipping_address_row, null);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showBlockingProgressLoader();
                            TomoService.getInstance().changeBillingMethod(billingMethod, new Responder<Order>(EditBillingActivity.this) {
                                @Override
                                public void success(Order response) {
                                    finishIntent(response);
                                }
                            });
                        }
                    });

                    TextView textView = (TextView) v.findViewById(R.id.edit_shipping_textview);

                    // Builds three lines: card type with masked number, then "Expires" with the
                    // expiration date, then locality, region and postal code.
                    String title = String.format("%s %s\nExpires %s\n%s, %s %s",
                            billingMethod.card_type,
                            billingMethod.masked_number,
                            billingMethod.expiration_date,
                            billingMethod.locality,
                            billingMethod.region,
                            billingMethod.postal_code);

                    textView.setText(title);
                    ll.addView(v);
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            AddressView addressView = (AddressView) findViewById(R.id.edit_billing_addressview);

            addressView.processIntent(data);
        }
    }

    private Card getCard() {
        CreditCardForm creditCardForm = (CreditCardForm) findViewById(R.id.edit_billing_creditcardform);
        CreditCard creditCard = creditCardForm.getCreditCard();

        // The text before the first slash becomes the month and the text after it becomes the
        // year, both parsed as integers for Card.create; text with no slash yields one part and a
        // null return.
        String[] parts = creditCard.getExpDate().split("/");

        if (parts.length < 2) {
            return null;
        }

        Card card = Card.create(creditCard.getCardNumber(), Integer.valueOf(parts[0]), Integer.valueOf(parts[1]), creditCard.getSecurityCode());
        return card;
    }

    /**
     * Shared end of both success paths: the updated order travels under ORDER_EXTRA_KEY with
     * RESULT_CANCELED as the result code, then the activity closes. The cast assumes Order is
     * Parcelable.
     */
    private void finishIntent(Order response) {
        Intent dataIntent = new Intent();
        dataIntent.putExtra(OrderFragment.ORDER_EXTRA_KEY, (Parcelable) response);
        setResult(RESULT_CANCELED, dataIntent);
        finish();
    }
}
