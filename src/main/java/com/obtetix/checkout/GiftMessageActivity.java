/*
 * Edits the order's gift message. The screen opens with the message passed in the intent.
 * saveGiftMessage sends the edited text to TomoService and returns the updated order to the
 * caller. On failure the loader is hidden and the screen stays open so the user can retry.
 */
package com.obtetix.checkout;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;

import com.obtetix.BaseActionBarActivity;
import com.obtetix.R;
import com.obtetix.model.Order;
import com.obtetix.util.Responder;
import com.obtetix.util.TomoService;

public class GiftMessageActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gift_message);

        // Sets a fixed background color for the whole window rather than only the layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F5F5F5")));

        EditText giftmessage = (EditText) findViewById(R.id.gift_message_edittext);

        Intent intent = getIntent();
        giftmessage.setText(intent.getStringExtra(OrderFragment.GIFT_MESSAGE_EXTRA_KEY));
    }

    public void saveGiftMessage(View v) {
        final EditText giftmessage = (EditText) findViewById(R.id.gift_message_edittext);

        // On success this loader is not hidden, because the activity finishes right away.
        showBlockingProgressLoader();

        TomoService.getInstance().addGiftMessage(giftmessage.getText().toString(), new Responder<Order>(this) {
            @Override
            public void success(Order response) {
                // If the server's order carries no gift message, the typed text is put in, so the
                // caller still shows what the user entered.
                if (response.gift_message == null) {
                    if (giftmessage != null) {
                        response.gift_message = giftmessage.getText().toString();
                    }
                }
                Intent dataIntent = new Intent();
                dataIntent.putExtra(OrderFragment.ORDER_EXTRA_KEY, (Parcelable) response);

                // As on the other checkout screens, the result code is RESULT_CANCELED and the
                // order goes under ORDER_EXTRA_KEY.
                setResult(RESULT_CANCELED, dataIntent);

                dismissKeyboard();
                finish();
            }

            @Override
            public void failure(String url) {
                super.failure(url);
                hideBlockingProgressLoader();

            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back leaves without calling TomoService, so an unsaved edit is dropped; the keyboard is
        // dismissed afterwards.
        super.onBackPressed();
        dismissKeyboard();
    }
}
