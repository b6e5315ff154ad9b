/*
 * Collects a shipping address, a card and an optional billing address for a first checkout, then
 * submits them as one JSON body. continueFirstTimeOrder runs validate, then getCard, then Stripe's
 * createToken. The token callback reads both AddressViews, sends the request, and on success opens
 * OrderReviewActivity with the returned Order. The billing switch hides the billing form, decides
 * whether that form is validated, and sets billing_same_as_shipping. Each AddressView fills itself
 * from activity results, routed by request code.
 */
package com.obtetix.checkout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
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
import com.obtetix.model.Address;
import com.obtetix.model.Order;
import com.obtetix.util.Responder;
import com.obtetix.util.TomoService;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderFirstTimeAddressActivity
    extends BaseActionBarActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.order_first_time_form);

    ((Switch)findViewById(R.id.billing_switch)).
        setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
              public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means billing equals shipping, so the billing form is hidden.
                findViewById(R.id.order_first_time_billing_addressview).
                    setVisibility(isChecked ? View.GONE : View.VISIBLE);
              }
            });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A result with no data is ignored.
    if(data == null) return;
    // requestCode is read as an Address.AddressType ordinal. SHIPPING routes to the shipping view,
    // and every other type routes to the billing view.
    int id = Address.AddressType.values()[requestCode] == Address.AddressType.SHIPPING ? R.id.order_first_time_shipping_addressview : R.id.order_first_time_billing_addressview;
    ((AddressView)findViewById(id)).processIntent(data);
  }

  public void continueFirstTimeOrder(View view) {
    Pair<View, String> invalidField = validate();

    // The first invalid field gets focus and its message is shown as a toast. Nothing is
    // submitted.
    if(invalidField != null) {
      invalidField.first.requestFocus();
      Toast.makeText(getApplicationContext(), invalidField.second, Toast.LENGTH_LONG).show();
      return;
    }

    // The loader is shown before tokenizing. The null-card, JSON-error and Stripe-error paths
    // below each hide it again.
    showBlockingProgressLoader();
    String key = TomoService.getInstance().getStripePublishableKey();
    Stripe stripe = new Stripe(this, key);

    Card card = getCard();

    if(card == null) {
      hideBlockingProgressLoader();
      Toast.makeText(getApplicationContext(), "Credit card is not valid, please try again...", Toast.LENGTH_SHORT).show();
      return;
    }

    stripe.createToken(
        card,
        new TokenCallback() {
          public void onSuccess(Token token) {
            try {
              JSONObject json = new JSONObject();
              JSONObject customer = new JSONObject();

              // customer holds the billing name and credit_card.billing_address. statePair and
              // countryPair contribute their first element, or an empty string when unset.
              Address addressB = ((AddressView)findViewById(R.id.order_first_time_billing_addressview)).
                  getAddress();
              customer.put("first_name", addressB.first_name);
              customer.put("last_name", addressB.last_name);
              JSONObject billing_address = new JSONObject();
              billing_address.put("street_address", addressB.address1);
              billing_address.put("extended_address", addressB.address2);
              billing_address.put("locality", addressB.city);
              billing_address.put("region", addressB.statePair != null ? addressB.statePair.first : "");
              billing_address.put("postal_code", addressB.zip);
              billing_address.put("country_code_alpha2", addressB.countryPair != null ? addressB.countryPair.first : "");
              JSONObject credit_card = new JSONObject();
              credit_card.put("billing_address", billing_address);
              customer.put("credit_card", credit_card);
              json.put("customer", customer);

              // The shipping address goes under customer.custom_fields, along with "1" or "0" for
              // the billing switch.
              JSONObject custom_fields = new JSONObject();
              Address addressS = ((AddressView)findViewById(R.id.order_first_time_shipping_addressview)).
                  getAddress();
              custom_fields.put("first_name", addressS.first_name);
              custom_fields.put("last_name", addressS.last_name);
              custom_fields.put("address1", addressS.address1);
              custom_fields.put("address2", addressS.address2);
              custom_fields.put("city", addressS.city);
              custom_fields.put("state", addressS.statePair != null ? addressS.statePair.first : "");
              custom_fields.put("zip", addressS.zip);
              custom_fields.put("country", addressS.countryPair != null ? addressS.countryPair.first : "");
              custom_fields.put("phone", addressS.phone);
              custom_fields.put("billing_same_as_shipping", isBillingSameAsShipping() ? "1" : "0");

              customer.put("custom_fields", custom_fields);
              // Only the Stripe token id is sent, never the raw card number.
              json.put("stripeToken", token.getId());

              TomoService.getInstance().submitFirstTimeCheckoutInformation(
                  json.toString(),
                  new Responder<Order>(OrderFirstTimeAddressActivity.this) {
                    // The returned Order travels as a Parcelable, and finish() removes this form
                    // so Back skips it.
                    public void success(Order order) {
                      Intent intent = new Intent(getApplicationContext(), OrderReviewActivity.class);
                      intent.putExtra(OrderFragment.ORDER_EXTRA_KEY, (Parcelable) order);
                      startActivity(intent);
                      finish();
                    }
                  });
            } catch (JSONException e) {
              Log.i("1st Time Checkout JSON", "Could not form json: " + e.getMessage());
              hideBlockingProgressLoader();
            }
          }

          public void onError(Exception e) {
            hideBlockingProgressLoader();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
          }
        });
  }

  /**
   * Splits the form's expiry on "/", using the part before the slash as the month and the part
   * after it as the year. Fewer than two parts returns null, which the caller reports as an
   * invalid card.
   */
  private Card getCard() {
    CreditCardForm creditCardForm = (CreditCardForm)findViewById(R.id.first_time_creditcardform);
    CreditCard creditCard = creditCardForm.getCreditCard();
    String[] expirationDate = creditCard.getExpDate().split("/");

    if (expirationDate.length < 2)
      return null;

    return Card.create(
        creditCard.getCardNumber(),
        Integer.valueOf(expirationDate[0]),
        Integer.valueOf(expirationDate[1]),
        creditCard.getSecurityCode());
  }

  /**
   * Checks the shipping address, then the card, then the billing address only when the switch is
   * off. Returns the first failure, or null when all checks pass.
   */
  private Pair<View, String> validate() {
    AddressView addressViewS = (AddressView)findViewById(R.id.order_first_time_shipping_addressview);
    CreditCardForm creditCardForm = (CreditCardForm)findViewById(R.id.first_time_creditcardform);

    Pair<View, String> invalidResult = addressViewS.validate();
    if(invalidResult != null) return invalidResult;

    if(! creditCardForm.isCreditCardValid())
      return new Pair<View, String>(creditCardForm, "Credit card is not valid, please try again...");

    if(!isBillingSameAsShipping()) {
      AddressView addressViewB = (AddressView)findViewById(R.id.order_first_time_billing_addressview);
      return addressViewB.validate();
    }

    return null;
  }

  private boolean isBillingSameAsShipping() {
    // The switch is read live, so validation and the submitted flag always match its current
    // state.
    return ((Switch)findViewById(R.id.billing_switch)).isChecked();
  }
}
