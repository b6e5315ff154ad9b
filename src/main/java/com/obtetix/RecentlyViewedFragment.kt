/*
 * Shows the user's recently viewed products in a paged list and lets them enable or disable the
 * feature and delete selected items. Pages come from TomoService.fetchRecentlyViewed and reach the
 * list through setupProducts, which either replaces or appends rows. updateProductUI then switches
 * between the disabled panel, the empty panel and the list, and refreshes the options menu. The
 * fragment is the list's selection listener, so the list's editing and selection callbacks drive
 * the delete bar and the MANAGE/CANCEL menu item. onPause keeps the loaded items and scroll
 * position so the next onActivityCreated can rebuild the list without a network call.
 */
package com.obtetix

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView

import androidx.appcompat.app.AlertDialog

import com.obtetix.model.Product
import com.obtetix.model.RecentlyViewedProducts
import com.obtetix.model.TomoResponse
import com.obtetix.util.CustomFontButton
import com.obtetix.util.InfiniteScrollListener
import com.obtetix.util.ListStateRestorer
import com.obtetix.util.Responder
import com.obtetix.util.TomoService

class RecentlyViewedFragment : BaseFragment(), SelectableListViewListener<Product> {
    /**
     * Mirrors the server's enrolled flag from the last fetch, or the result of the last toggle.
     * When false, updateProductUI shows the disabled panel instead of the list.
     */
    var enabled: Boolean = false
    /**
     * When true, the management buttons and options menu are skipped. The first product of page 1
     * is also dropped, as explained in fetchRecentlyViewedForPage.
     */
    var embedded: Boolean = false

    /**
     * Holds the list contents captured in onPause; while it is non-null, onActivityCreated
     * rebuilds from it instead of fetching page 1.
     */
    private var savedProducts: List<Product>? = null

    /**
     * Page count from the latest response; the scroll listener stops requesting pages beyond it.
     */
    var totalPages: Int = 0

    private val listStateRestorer = ListStateRestorer()
    /**
     * Set only through newInstance; false limits every batch passed to setupProducts to its first
     * two products.
     */
    private var seeAll: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Lets this fragment add the manage item through onCreateOptionsMenu.
        setHasOptionsMenu(true)

        return inflater.inflate(R.layout.recently_viewed, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Embedded use has no buttons to wire, so the three click handlers are only set up for the
        // full screen.
        if (!embedded) {
            setupDisableButtonBehavior()
            setupDeleteButtonBehavior()
            setupEnableButtonBehavior()
        }

        (requireView().findViewById(R.id.recentlyViewedListView) as ProductListView).selectableListViewListener =
            this
        val listView =
            requireView().findViewById(R.id.recentlyViewedListView) as ProductListView
        setOnScrollListener(listView)

        // A list captured in onPause is reused together with the saved totalPages, so infinite
        // scrolling still knows where to stop. The scroll position is restored only after setItems
        // has filled the rows.
        if (savedProducts != null) {
            val recentlyViewedProducts = RecentlyViewedProducts()
            recentlyViewedProducts.recently_viewed_products = savedProducts
            recentlyViewedProducts.total_pages = totalPages

            setupProducts(recentlyViewedProducts, true)
            listStateRestorer.loadState(requireView().findViewById(R.id.recentlyViewedListView) as ListView)
        } else {
            fetchRecentlyViewedForPage(1, true)
        }
    }

    override fun onPause() {
        super.onPause()
        // Captured before the view is destroyed so a return to this fragment can skip refetching.
        savedProducts = (requireView().findViewById(R.id.recentlyViewedListView) as ProductListView).items
        listStateRestorer.saveState(requireView().findViewById(R.id.recentlyViewedListView) as ListView)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (!embedded) {
            inflater.inflate(R.menu.menu_manage_products, menu)

            val manageItem = menu.findItem(R.id.menu_manage)
            // The manage item is hidden while the list is empty, because there is nothing to
            // select.
            manageItem.isVisible =
                !(requireView().findViewById(R.id.recentlyViewedListView) as ProductListView).items.isEmpty()
            if ((requireView().findViewById(R.id.recentlyViewedListView) as ProductListView).isEditing) {
                manageItem.title = "CANCEL"
            } else {
                manageItem.title = "MANAGE"
            }
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        if (!embedded) {
            val manageItem = menu.findItem(R.id.menu_manage)
            manageItem.isVisible =
                !(requireView().findViewById(R.id.recentlyViewedListView) as ProductListView).items.isEmpty()
            // Unlike onCreateOptionsMenu, this also requires enabled, so a disabled list always
            // shows MANAGE. It runs again after each invalidateOptionsMenu call in this class.
            if (enabled && (requireView().findViewById(R.id.recentlyViewedListView) as ProductListView).isEditing) {
                manageItem.title = "CANCEL"
            } else {
                manageItem.title = "MANAGE"
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_manage) {
            // Toggles editing. setIsEditing then shows or hides the delete bar to match.
            setIsEditing(!(requireView().findViewById(R.id.recentlyViewedListView) as ProductListView).isEditing)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun goToProduct(product: Product?) {
        if (product == null) {
            return
        }

        val activity = requireActivity() as MainNavActivity
        val productFragment = ProductFragment()
        val args = Bundle()
        args.putSerializable("product", product)
        // The whole loaded list goes along with the chosen product, cast to a Parcelable ArrayList
        // for the bundle.
        args.putParcelableArrayList(
            "productList",
            (requireView().findViewById(R.id.recentlyViewedListView) as ProductListView).items as ArrayList<Parcelable>
        )
        productFragment.arguments = args
        activity.pushFragment(productFragment)
    }

    @Suppress("DEPRECATION")
    private fun disableRecentlyViewed() {
        // Passing false to toggleRecentlyViewed turns the feature off. Only on success are the
        // local items cleared and the disabled panel shown.
        TomoService.instance.toggleRecentlyViewed(object : Responder<RecentlyViewedProducts>(activity) {
            override fun success(`object`: RecentlyViewedProducts) {
                enabled = false
                (requireView().findViewById(
                    R.id.recentlyViewedListView,
                ) as ProductListView).clearItems()
                updateProductUI()
            }
        }, false)
    }

    @Suppress("DEPRECATION")
    private fun enableRecentlyViewed() {
        // Passing true turns the feature back on. The list is not refetched here, so it stays as
        // it was and updateProductUI shows the empty panel if it has no items.
        TomoService.instance.toggleRecentlyViewed(object : Responder<RecentlyViewedProducts>(activity) {
            override fun success(`object`: RecentlyViewedProducts) {
                enabled = true
                updateProductUI()
            }
        }, true)
    }

    private fun setIsEditing(isEditing: Boolean) {
        (requireView().findViewById(R.id.recentlyViewedListView) as ProductListView).isEditing = isEditing
        // Entering edit mode shows the delete bar and sets the button from the current selection
        // count. Leaving it clears any selection, redraws the rows and hides the bar.
        if ((requireView().findViewById(R.id.recentlyViewedListView) as ProductListView).isEditing) {
            (requireView().findViewById(R.id.deleteRecentlyViewedLayout) as FrameLayout).visibility = View.VISIBLE
            setDeleteSelectedCount((requireView().findViewById(R.id.recentlyViewedListView) as ProductListView).selectedItems.size)
        } else {
            if (!(requireView().findViewById(R.id.recentlyViewedListView) as ProductListView).selectedItems.isEmpty()) {
                (requireView().findViewById(R.id.recentlyViewedListView) as ProductListView).invalidateViews()
                (requireView().findViewById(R.id.recentlyViewedListView) as ProductListView).clearSelectedItems()
            }
            (requireView().findViewById(R.id.deleteRecentlyViewedLayout) as FrameLayout).visibility = View.INVISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any returning activity result triggers a full reload of page 1, whatever the request or
        // result code.
        fetchRecentlyViewedForPage(1, true)
    }

    /**
     * Requests one page. reload true replaces the list, as on first load; false appends, as on
     * infinite scroll.
     */
    private fun fetchRecentlyViewedForPage(page: Int, reload: Boolean) {
        TomoService.instance.fetchRecentlyViewed(object : Responder<RecentlyViewedProducts>(activity) {
            @Suppress("DEPRECATION")
            override fun success(responseObject: RecentlyViewedProducts?) {
                if (responseObject == null) {
                    return
                }
                val products = responseObject.recently_viewed_products
                totalPages = responseObject.total_pages
                // enabled is refreshed from the server on every page, so a page also updates which
                // panel updateProductUI shows.
                enabled = responseObject.enrolled
                // when embedded, the first product of the first page is left out
                if (embedded && enabled && (products != null) && page == 1) {
                    // Example: embedded, enrolled, page 1 returns five products. The first is
                    // removed, so four reach setupProducts, and with seeAll false only the next
                    // two are shown.
                    products.removeFirstOrNull()
                }
                responseObject.recently_viewed_products = products

                // The response may arrive off the main thread, so list and view changes are posted
                // to the UI thread.
                activity.runOnUiThread { setupProducts(responseObject, reload) }
            }
        }, page)
    }

    internal fun setupProducts(recentlyViewedProducts: RecentlyViewedProducts?, reload: Boolean) {
        var products = recentlyViewedProducts?.recently_viewed_products

        if (products != null) {
            if (!seeAll) {
                // Applied to every batch, so appended pages can also add up to two rows each.
                products = products.take(2)
            }
            // reload replaces the rows, while otherwise loadMoreRows adds them to the end. A null
            // product list clears the rows only on reload and leaves appended pages untouched.
            if (reload) {
                (requireView().findViewById(R.id.recentlyViewedListView) as ProductListView?)?.setItems(
                    products
                )
            } else {
                (requireView().findViewById(R.id.recentlyViewedListView) as ProductListView?)?.loadMoreRows(
                    products
                )
            }
        } else if (reload) {
            (requireView().findViewById(R.id.recentlyViewedListView) as ProductListView?)?.clearItems()
        }

        // Runs even when nothing changed, so the panels and the menu always match the enabled flag
        // and the item count.
        updateProductUI()
    }

    private fun setDeleteSelectedCount(count: Int) {
        // Zero selected hides the button. One gives "DELETE 1 ITEM" and three gives "DELETE 3
        // ITEMS".
        if (count == 0) {
            (requireView().findViewById(R.id.deleteSelectedButton) as CustomFontButton).visibility = View.INVISIBLE
        } else {
            (requireView().findViewById(R.id.deleteSelectedButton) as CustomFontButton).visibility = View.VISIBLE
            if (count == 1) {
                (requireView().findViewById(R.id.deleteSelectedButton) as CustomFontButton).text = "DELETE 1 ITEM"
            } else {
                (requireView().findViewById(R.id.deleteSelectedButton) as CustomFontButton).text = "DELETE $count ITEMS"
            }
        }
    }

    /**
     * The three setup methods below each apply the same font to one button and attach its click
     * action. Disable and delete ask for confirmation first, while enable calls the server
     * straight away.
     */
    private fun setupDisableButtonBehavior() {
        (requireView().findViewById(R.id.disableButton) as CustomFontButton).setCustomFont(
            context,
            "fonts/Montserrat-SemiBold.ttf"
        )
        (requireView().findViewById(R.id.disableButton) as CustomFontButton).setOnClickListener { showDisableRecentlyViewedAlert() }
    }

    private fun setupDeleteButtonBehavior() {
        (requireView().findViewById(R.id.deleteSelectedButton) as CustomFontButton).setCustomFont(
            context,
            "fonts/Montserrat-SemiBold.ttf"
        )
        (requireView().findViewById(R.id.deleteSelectedButton) as CustomFontButton).setOnClickListener { showRecentlyViewedDeletionAlert() }
    }

    private fun setupEnableButtonBehavior() {
        (requireView().findViewById(R.id.enableRecentlyViewedButton) as CustomFontButton).setCustomFont(
            context,
            "fonts/Montserrat-SemiBold.ttf"
        )
        (requireView().findViewById(R.id.enableRecentlyViewedButton) as CustomFontButton).setOnClickListener { enableRecentlyViewed() }
    }

    private fun showRecentlyViewedDeletionAlert() {
        // The selection is captured when the dialog is built, so these are the items deleted if OK
        // is pressed.
        val itemsToRemove =
            (requireView().findViewById(R.id.recentlyViewedListView) as ProductListView).selectedItems
        val alertBuilder = AlertDialog.Builder(requireContext())
        alertBuilder.setTitle("Delete Recently Viewed Items")
        alertBuilder.setMessage("Are you sure you want to remove these items from your recently viewed list?")
        alertBuilder.setPositiveButton("OK") { dialog, _ ->
            dialog.dismiss()
            removeFromRecentlyViewed(itemsToRemove)
            // Leaving edit mode after removal clears the now-stale selection and hides the delete
            // bar.
            setIsEditing(false)
        }
        alertBuilder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        val alert = alertBuilder.create()
        alert.show()
    }

    private fun showDisableRecentlyViewedAlert() {
        val alertBuilder = AlertDialog.Builder(requireContext())
        alertBuilder.setTitle("Disable Recently Viewed")
        alertBuilder.setMessage("Disabling it now will remove all your current items in the list.")
        // Disabling only starts after confirmation; the list is cleared in disableRecentlyViewed's
        // success callback.
        alertBuilder.setPositiveButton("OK") { dialog, _ ->
            dialog.dismiss()
            disableRecentlyViewed()
        }
        alertBuilder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        val alert = alertBuilder.create()
        alert.show()
    }

    private fun removeFromRecentlyViewed(products: List<Product>) {
        // The server request and the local update are independent. The rows are removed at once,
        // without waiting for the response, and the empty success handler ignores the result.
        TomoService.instance.removeRecentlyViewed(
            products,
            object : Responder<TomoResponse>(
                activity
            ) {
                override fun success(response: TomoResponse) {}
            })
        // Edits the list's own items after casting them to a mutable list, then sets them again so
        // the view rebuilds from the shortened list.
        val newProducts = (requireView().findViewById(R.id.recentlyViewedListView) as ProductListView).items as MutableList<Product>
        newProducts.removeAll(products)
        (requireView().findViewById(R.id.recentlyViewedListView) as ProductListView).setItems(newProducts)
        (requireView().findViewById(R.id.recentlyViewedListView) as ProductListView).clearSelectedItems()
        (requireView().findViewById(R.id.recentlyViewedListView) as ProductListView).invalidateViews()
        (requireView().findViewById(R.id.recentlyViewedListView) as ProductListView).refreshDrawableState()
    }

    private fun setOnScrollListener(listView: ListView) {
        listView.setOnScrollListener(object : InfiniteScrollListener(5) {
            override fun loadMore(page: Int, totalItemsCount: Int) {
                // Stops once the requested page passes the last page. For example, with totalPages
                // 3 a request for page 4 only hides the blocking loader and fetches nothing.
                if (page > totalPages) {
                    val activity = requireActivity() as MainNavActivity
                    activity.hideBlockingProgressLoader()
                    return
                }
                fetchRecentlyViewedForPage(page, false)
            }
        })
    }

    internal fun updateProductUI() {
        // Both panels must exist in the inflated layout; if either is missing, nothing is changed,
        // and the menu is not refreshed either.
        if (requireView().findViewById<LinearLayout>(R.id.emptyRecentlyViewedView) != null && requireView().findViewById<LinearLayout>(
                R.id.disableRecentlyViewedView
            ) != null
        ) {
            // A disabled list always shows the disabled panel, even if stale items remain. When
            // enabled, the empty panel appears only when there are no items.
            if (!enabled) {
                (requireView().findViewById(R.id.emptyRecentlyViewedView) as LinearLayout).visibility =
                    View.INVISIBLE
                (requireView().findViewById(R.id.disableRecentlyViewedView) as LinearLayout).visibility =
                    View.VISIBLE
            } else {
                (requireView().findViewById(R.id.disableRecentlyViewedView) as LinearLayout).visibility =
                    View.INVISIBLE
                if ((requireView().findViewById(R.id.recentlyViewedListView) as ProductListView).items.isEmpty()) {
                    (requireView().findViewById(R.id.emptyRecentlyViewedView) as LinearLayout).visibility =
                        View.VISIBLE
                } else {
                    (requireView().findViewById(R.id.emptyRecentlyViewedView) as LinearLayout).visibility =
                        View.INVISIBLE
                }
            }
            val activity = activity
            if (activity != null) {
                // Triggers onPrepareOptionsMenu so the manage item's visibility and title follow
                // the new state.
                activity.invalidateOptionsMenu()
            }
        }
    }

    private fun updateDeleteMenu() {
        setDeleteSelectedCount((requireView().findViewById(R.id.recentlyViewedListView) as ProductListView).selectedItems.size)
    }

    /**
     * The callbacks below come from ProductListView through selectableListViewListener, which is
     * set in onActivityCreated.
     */
    override fun listUpdated() {
        updateProductUI()
    }

    override fun itemChosen(item: Product) {
        goToProduct(item)
    }

    override fun selectedItemsUpdated() {
        updateDeleteMenu()
    }

    /**
     * Editing can also start from the list itself, so this mirrors setIsEditing's visible branch
     * and refreshes the menu title to CANCEL.
     */
    override fun startedEditing() {
        (requireView().findViewById(R.id.deleteRecentlyViewedLayout) as FrameLayout).visibility = View.VISIBLE
        updateDeleteMenu()
        val activity = activity
        if (activity != null) {
            activity.invalidateOptionsMenu()
        }
    }

    /**
     * Hides the delete bar and refreshes the menu. Unlike setIsEditing(false), it does not clear
     * the selection.
     */
    override fun endedEditing() {
        (requireView().findViewById(R.id.deleteRecentlyViewedLayout) as FrameLayout).visibility = View.INVISIBLE
        val activity = activity
        if (activity != null) {
            activity.invalidateOptionsMenu()
        }
    }

    companion object {
        /**
         * The default true keeps the full list; false gives the two-item preview applied in
         * setupProducts.
         */
        fun newInstance(seeAll: Boolean = true): RecentlyViewedFragment {
            val fragment = RecentlyViewedFragment()
            fragment.seeAll = seeAll
            return fragment
        }
    }
}
