/*
 * Lets the user apply store credit to the current order. It shows the credit passed in by
 * OrderReviewActivity, sends the typed amount to TomoService and returns the updated order to the
 * caller.
 */
package com.obtetix.checkout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtetix.BaseActionBarActivity;
import com.obtetix.R;
import com.obtetix.model.Order;
import com.obtetix.util.Responder;
import com.obtetix.util.TomoService;

public class ApplyCreditActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apply_credit);

        // The credit arrives as a string extra and is parsed here, so the caller must always
        // supply a number; for example, "12.5" shows as $12.50 available.
        Float availableCredit = Float.valueOf(getIntent().getStringExtra(OrderReviewActivity.AVAILABLE_CREDIT_KEY));
        ((TextView)findViewById(R.id.apply_credit_textview)).setText(String.format("$%.2f available", availableCredit));
    }

    public void applyCredit(View button) {
        EditText creditEntry = (EditText)findViewById(R.id.apply_credit_edittext);
        showBlockingProgressLoader();
        // The amount goes to the service as typed, with no local parsing or range check.
        TomoService.getInstance().applyCredit(creditEntry.getText().toString(), new Responder<Order>(this) {
            @Override
            public void success(Order order) {
                Intent intent = new Intent();
                intent.putExtra(OrderFragment.ORDER_EXTRA_KEY, (Parcelable) order);

                // The updated order travels back in the result intent under ORDER_EXTRA_KEY, with
                // RESULT_CANCELED as the result code.
                setResult(RESULT_CANCELED, intent);

                finish();
            }
        });
    }
}
