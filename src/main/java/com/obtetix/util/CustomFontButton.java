/*
 * Button that draws its text in a typeface loaded from the app's assets. When inflated from XML,
 * the asset path comes from the CustomFontButton styled attribute. The one-argument constructor
 * applies no custom font.
 */
package com.obtetix.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import com.obtetix.R;

public class CustomFontButton extends Button {

    public CustomFontButton(Context context) {
        super(context);
    }

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setCustomFont(context, attrs);
    }

    public CustomFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setCustomFont(context, attrs);
    }

    /**
     * Reads index 0 of the CustomFontButton styleable as the asset path and hands it to the public
     * overload.
     */
    private void setCustomFont(Context ctx, AttributeSet attrs) {
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.CustomFontButton);
        String customFont = a.getString(0);
        setCustomFont(ctx, customFont);
        // Recycles the TypedArray only after the value has been read, since it can't be used once
        // returned to the framework.
        a.recycle();
    }

    /**
     * Returns false and keeps the current typeface when loading fails, because any exception from
     * createFromAsset is caught and logged.
     */
    public boolean setCustomFont(Context ctx,
            String asset) {
        Typeface tf = null;
        try {
            tf = Typeface.createFromAsset(ctx.getAssets(), asset);
        } catch (Exception e) {
            Log.e("FontButton", "Could not get typeface: "+e.getMessage());
            return false;
        }

        setTypeface(tf);
        return true;
    }


}
