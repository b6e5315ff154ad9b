/*
 * Shows a swipeable gallery of the photos passed in the launching intent, opens it at the photo
 * the caller chose, and returns the page the user ended on. onCreate finds the chosen photo's
 * index by comparing url_medium values and sets a pager adapter that inflates one page per photo
 * and loads its large image with Glide. finish puts the current page index into the result as
 * selectedIndex.
 */
package com.obtetix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.obtetix.model.Photos_full;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageViewerActivity extends BaseActionBarActivity {
    private final Map<String, byte[]> imageCache = new HashMap<>();
    private PhotosAdapter photosAdapter;
    ViewPager viewPager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);
        Intent intent = getIntent();
        // Without the list extra, nothing is bound to the pager.
        if (!intent.hasExtra("photos_full_list")) return;

        Photos_full selectedPhoto = intent.getParcelableExtra("photos_full");
        ArrayList<Photos_full> photosFullList = intent.getParcelableArrayListExtra("photos_full_list");

        // Stays 0 if no photo in the list has the chosen photo's url_medium. The first match wins
        // when several have it.
        int selectedPosition = 0;
        for (int i = 0; i < photosFullList.size(); i++) {
            Photos_full photos_full = photosFullList.get(i);
            if (photos_full.url_medium.equals(selectedPhoto.url_medium)) {
                selectedPosition = i;
                break;
            }
        }

        viewPager = (ViewPager)findViewById(R.id.image_viewer_viewpager);
        ImageViewerPagerAdapter imageViewerPagerAdapter = new ImageViewerPagerAdapter(photosFullList);
        viewPager.setAdapter(imageViewerPagerAdapter);
        // setCurrentItem runs after setAdapter, since the pager has no pages to move to before
        // that.
        viewPager.setCurrentItem(selectedPosition);
    }

    @Override
    public void finish() {
        // The result is set inside finish itself, so any path through finish returns the index.
        Intent origin = new Intent();
        origin.putExtra("selectedIndex", this.getSelectedPhoto());
        this.setResult(Activity.RESULT_OK, origin);
        super.finish();
    }

    private int getSelectedPhoto() {
        // Without the list extra onCreate stops before the pager is looked up, so page 0 is sent.
        return viewPager != null ? viewPager.getCurrentItem() : 0;
    }

    class ImageViewerPagerAdapter extends PagerAdapter {
        /**
         * Kept as passed in; page positions are indices into it.
         */
        private final List<Photos_full> photosFullList;


        public ImageViewerPagerAdapter(List<Photos_full> photosFullList) {
            this.photosFullList = photosFullList;
        }

        @Override
        public int getCount() {
            return photosFullList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the page view returned by instantiateItem, so it is removed from the
            // pager directly.
            container.removeView((View)object);
        }

        /**
         * Inflates a page, adds it to the pager and returns the page view itself as the key that
         * isViewFromObject compares by identity. The spinner stays until Glide delivers the bitmap
         * or stops, and a failed or cleared load shows the unavailable text instead.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            LayoutInflater inflater = ImageViewerActivity.this.getLayoutInflater();
            ViewGroup viewGroup = (ViewGroup)container;
            final View view = inflater.inflate(R.layout.image_viewer_view, viewGroup, false);
            Photos_full photosFull = photosFullList.get(position);
            final ImageView imageView = (ImageView)view.findViewById(R.id.image_viewer_view_imageView);

            final View progressBar = view.findViewById(R.id.image_viewer_view_progressbar);

            // The load is tied to the container view's lifecycle. url_large is loaded here, while
            // url_medium serves only to find the start page.
            Glide.with(container)
                    .asBitmap()
                    .load(photosFull.url_large)
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            progressBar.setVisibility(View.GONE);
                            imageView.setImageBitmap(resource);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            // A cleared load also shows the unavailable message, as a failed one
                            // does.
                            progressBar.setVisibility(View.GONE);
                            view.findViewById(R.id.image_viewer_unavailable_textview).setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            progressBar.setVisibility(View.GONE);
                            view.findViewById(R.id.image_viewer_unavailable_textview).setVisibility(View.VISIBLE);
                        }
                    });

            viewGroup.addView(view);
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity holds because instantiateItem returns the page view as its key.
            return view == object;
        }
    }
}
