/*
 * A pair of plus and minus buttons that holds no counting logic. Each click is forwarded to a
 * ClickHandler; the owner decides the new value and reports it back through setCurrentValue. That
 * call enables each button only while a step in its direction stays within minValue and maxValue.
 */
package com.obtetix.checkout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obtetix.R;

public class NumericStepper extends LinearLayout {

    private int currentValue;
    private ClickHandler clickHandler;

    /**
     * The bounds only drive whether the buttons are enabled; values passed to setCurrentValue are
     * not clamped, and a changed bound takes effect on the next setCurrentValue call.
     */
    public int minValue = 0;
    public int maxValue = Integer.MAX_VALUE;

    Button minusButton;
    Button plusButton;

    /**
     * Inflates nothing, so the button fields stay null and setCurrentValue would throw on an
     * instance built this way.
     */
    public NumericStepper(Context context) {
        super(context);
    }

    public NumericStepper(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent and then added as this layout's child.
        View v = inflater.inflate(R.layout.numeric_stepper, null);
        addView(v);

        minusButton = (Button) v.findViewById(R.id.numeric_stepper_minus_button);
        minusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no handler set, clicks are ignored.
                if (clickHandler != null) {
                    clickHandler.decrement();
                }
            }
        });

        plusButton = (Button) v.findViewById(R.id.numeric_stepper_plus_button);
        plusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickHandler != null) {
                    clickHandler.increment();
                }
            }
        });
    }

    public interface ClickHandler {
        void increment();
        void decrement();
    }

    /**
     * With minValue 0 and maxValue 5, a value of 0 disables minus, 3 enables both buttons, and 5
     * disables plus.
     */
    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;
        minusButton.setEnabled(currentValue > minValue);
        plusButton.setEnabled(currentValue < maxValue);
    }

    public void setClickHandler(ClickHandler clickHandler) {
        this.clickHandler = clickHandler;
    }
}
