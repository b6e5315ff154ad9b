/*
 * ImageView that carries a Video in a public field; both constructors just pass through to
 * ImageView.
 */
package com.obtetix;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obtetix.model.Video;

public class VideoImageView extends ImageView {
    public Video video;
    public VideoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public VideoImageView(Context context) {
        super(context);
    }
}
