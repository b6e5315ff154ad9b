package com.obtetix.util;

import android.widget.AbsListView;

public abstract class InfiniteScrollListener implements AbsListView.OnScrollListener {

    /**
     * Bumped when the first items arrive, so the first loadMore call asks for page 2.
     */
    private int currentPage = 1;

    // The total number of items in the dataset after the last load
    private int itemCount = 0;

    /**
     * Starts true so loadMore waits until the list first reports items.
     */
    private boolean isLoading = true;

    /**
     * Static, so one lock is shared by every listener instance.
     */
    private static final Object LOCK = new Object();

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int bufferItemCount;

    // Called when more items should be loaded
    public abstract void loadMore(int pageNumber, int currentItemCount);

    /**
     * Initializes the loader with an eager load threshold.
     * E.g. eagerLoads = 2 triggers loading the next page when there are only 2 items
     * remaining below the current scroll position. If it's 10 then it will start loading
     * when there are only 10 items below the current scroll position.
     */
    public InfiniteScrollListener(int eagerLoads) {
        bufferItemCount = eagerLoads;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // Reset the count if the dataset shrank or changed while not loading
        if (totalItemCount < itemCount || (!isLoading && totalItemCount != itemCount)) {
            itemCount = totalItemCount;
            // An emptied list goes back to waiting for data and to the first page, like the
            // initial state.
            if (totalItemCount == 0) {
                isLoading = true;
                currentPage = 1;
            }
        }
        if (isLoading && totalItemCount > itemCount) {
            isLoading = false;
            itemCount = totalItemCount;
            currentPage++;
        }

        // If the scroll position is within our buffer threshold then load more
        synchronized (LOCK) {
            // Example: total 20, visible 5, buffer 2 loads once firstVisibleItem reaches 13, since
            // 15 <= 13 + 2.
            if (!isLoading && totalItemCount - visibleItemCount <= (firstVisibleItem + bufferItemCount)) {
                isLoading = true;
                loadMore(currentPage, totalItemCount);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView v, int state) {
    }

}
