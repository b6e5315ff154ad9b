/*
 * Draws the action-bar cart icon with a count badge. Each draw decodes the white cart bitmap into
 * a square centred on the canvas origin, then paints the count in white on a blue circle above and
 * to the right of it. All sizes scale with screen density, taking 320 dpi as factor 1.
 */
package com.obtetix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class CartDrawable extends Drawable {

    private final Context context;
    private final int cartCount;

    public CartDrawable(Context context, int cartCount) {
        this.context = context;
        this.cartCount = cartCount;
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void draw(Canvas canvas) {
        // At 480 dpi the icon square runs from -48 to 48 on each axis.
        float density = context.getResources().getDisplayMetrics().densityDpi;
        float cartIconLeft = -density / 10;
        float cartIconTop = -density / 10;
        float cartIconRight = density / 10;
        float cartIconBottom = density / 10;
        RectF cartRect = new RectF(cartIconLeft, cartIconTop, cartIconRight, cartIconBottom);

        Bitmap cartIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_cart_wht);
        canvas.drawBitmap(cartIcon, null, cartRect, null);

        // Draw the cart total text
        Paint textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#FFFFFF"));
        textPaint.setTextSize(scaleUsingDisplayDensity(22));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        // Draw the cart total text background circle
        Paint backgroundCirclePaint = new Paint();
        backgroundCirclePaint.setColor(Color.parseColor("#009aff"));
        backgroundCirclePaint.setStyle(Paint.Style.FILL);
        backgroundCirclePaint.setAntiAlias(true);

        // At 320 dpi the badge centre is (20,-20) with radius 18; at 480 dpi these become (30,-30)
        // and 27.
        canvas.drawCircle(scaleUsingDisplayDensity(20), -scaleUsingDisplayDensity(20), scaleUsingDisplayDensity(18), backgroundCirclePaint);
        // The centred text baseline sits 8 scaled units below the circle centre, at y = -12 for
        // 320 dpi.
        canvas.drawText(String.valueOf(cartCount), scaleUsingDisplayDensity(20), -scaleUsingDisplayDensity(12), textPaint);
    }

    private float scaleUsingDisplayDensity(float in) {
        // The factor is 1 at 320 dpi and 1.5 at 480 dpi.
        return (float) (in * context.getResources().getDisplayMetrics().densityDpi / 320.0);
    }

    /**
     * Ignored, since draw builds its own paints each time.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // setAlpha and setColorFilter have no effect.
        return PixelFormat.UNKNOWN;
    }

}
