/*
 * Binds Store objects to RecyclerView cards that show the store name and a carousel photo loaded
 * with Glide. Each card is sized to 80% of the parent's measured width. Tapping a card opens a
 * StoreFragment through MainNavActivity.pushFragment, with the store passed as the "store"
 * Parcelable argument. Holders keep the adapter's own list, so a click looks up its store by
 * layout position in the same list used for binding.
 */
package com.obtetix;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.obtetix.model.Store;

import java.util.List;

public class RelatedStoresAdapter extends RecyclerView.Adapter<RelatedStoresAdapter.ViewHolder> {

    private List<Store> mStores;

    public RelatedStoresAdapter(List<Store> stores) {
        this.mStores = stores;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameTextView;
        public ImageView storeImageView;
        private List<Store> stores;

        public ViewHolder(View itemView, List<Store> stores) {
            super(itemView);

            nameTextView = (TextView) itemView.findViewById(R.id.related_store_text);
            storeImageView = (ImageView) itemView.findViewById(R.id.related_store_imageview);
            this.stores = stores;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The layout position indexes the shared list to find the tapped store.
            int position = getLayoutPosition();
            Store store = stores.get(position);

            if (store != null){

                // The card must be hosted in a MainNavActivity, or this cast throws.
                MainNavActivity mainNavActivity = (MainNavActivity) v.getContext();

                Bundle b = new Bundle();
                b.putParcelable("store", store);

                StoreFragment storeFragment  = new StoreFragment();
                storeFragment.setArguments(b);

                mainNavActivity.pushFragment(storeFragment);
            }
        }
    }

    @Override
    public RelatedStoresAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View storeView = inflater.inflate(R.layout.related_store_item, parent, false);

        // For example, a parent measured at 1000px gives an 800px card.
        int width = (int)(parent.getMeasuredWidth() * 0.80);
        storeView.getLayoutParams().width = width;
        // The padding is in raw pixels, 10 on each side.
        storeView.setPadding(10, 0, 10, 0);

        ViewHolder viewHolder = new ViewHolder(storeView, mStores);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RelatedStoresAdapter.ViewHolder holder, int position) {
        Store st = mStores.get(position);

        TextView textView = holder.nameTextView;
        ImageView imageView = holder.storeImageView;

        // Calling into on a recycled ImageView replaces any earlier load for that view, and the
        // new image cross-fades in.
        Glide.with(holder.storeImageView)
                .load(st.getCarouselPhotoUrl())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);

        textView.setText(st.name);
    }

    @Override
    public int getItemCount() {
        return mStores.size();
    }

}
