/*
 * ImageView that carries a public Photos_full field alongside its image; the two constructors
 * cover creation from code and inflation from XML.
 */
package com.obtetix;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obtetix.model.Photos_full;

public class PhotosFullImageView extends ImageView {
    public Photos_full photos_full;

    public PhotosFullImageView(Context context) {
        super(context);
    }

    public PhotosFullImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
