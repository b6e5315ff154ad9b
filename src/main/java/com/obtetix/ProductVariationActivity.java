/*
 * Shows the Variation list passed in the launching Intent under "variations" and returns the one
 * the user taps to the caller. Tapping a sold-out or in-cart variation only shows a toast and
 * keeps the screen open. Tapping an available one puts it in the result under PICKED_VARIATION
 * with RESULT_OK and finishes the activity. The inner adapter labels and greys rows for the same
 * two states, so what the list shows matches what a tap allows.
 */
package com.obtetix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obtetix.model.Variation;
import com.obtetix.util.riskified.RiskifiedUtils;

import java.util.List;

public class ProductVariationActivity  extends AppCompatActivity{
    public static final String PICKED_VARIATION = "PICKED_VARIATION";
    /**
     * Stays null when the extra is absent, and then no adapter or click listener is attached.
     */
    private List<Variation> variations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_variations);

        Intent incomingIntent = getIntent();
        if (incomingIntent.hasExtra("variations")) {
            variations = incomingIntent.getParcelableArrayListExtra("variations");
        }

        if (variations != null) {
            ListView lv = (ListView) findViewById(R.id.product_variation_listview);
            // Resource 0 is never used, because the adapter's getView inflates its own row layout.
            // The adapter and the click listener share this one list, so a click position maps to
            // the row shown.
            lv.setAdapter(new ProductVariationAdapter(this.getApplicationContext(), 0, variations));

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Variation selectedVariation = variations.get(position);

                    // The sold-out check comes first, so a variation that is both sold out and in
                    // carts gets the sold-out message, in the same order as the adapter's labels.
                    if (selectedVariation.sold_out) {
                        Toast.makeText(getApplicationContext(),
                                "This variation is sold out, please select another...",
                                Toast.LENGTH_SHORT).show();
                    } else if (selectedVariation.product_in_carts){
                        Toast.makeText(getApplicationContext(),
                                "This variation is reserved, please select another...",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(PICKED_VARIATION, selectedVariation);
                        // The result must be set before finish so the caller receives the picked
                        // variation.
                        ProductVariationActivity.this.setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                }
            });
        }
        // Riskified
        RiskifiedUtils.setRiskifiedApplication(getApplication());
    }

    class ProductVariationAdapter extends ArrayAdapter<Variation> {
        private final List<Variation> variations;

        public ProductVariationAdapter(Context context, int resource, List<Variation> variations) {
            super(context, resource, variations);
            this.variations = variations;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and a new row is inflated only when none is passed in.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.product_variation_option,
                        parent, false);
            }

            Variation variation = variations.get(position);
            String variationText = variation.name;

            // Both unavailable states get grey text with a suffix. For example, "Large" with
            // sold_out set shows as "Large (Sold Out)" in rgb(155,155,155).
            int textColor = Color.BLACK;
            if (variation.sold_out) {
                variationText = variationText + " (Sold Out)";
                textColor = Color.rgb(155, 155, 155);
            } else if (variation.product_in_carts){
                variationText = variationText + " (Reserved)";
                textColor = Color.rgb(155, 155, 155);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.product_variation_option_textview);
            textView.setText(variationText);
            // The colour is set on every bind because a recycled row may still be grey from an
            // earlier position.
            textView.setTextColor(textColor);

            return convertView;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up closes the screen without calling setResult, so the caller gets the default
                // cancelled result.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
