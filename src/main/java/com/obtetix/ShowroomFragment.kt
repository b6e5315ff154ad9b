/*
 * Shows a list of sales: a header row, one full-width top sale, then the remaining sales paired
 * two per row, where each sale opens its own detail screen when tapped. Once the activity is
 * created, the fragment reuses the showroom held in the `showroom` property if there is one;
 * otherwise it fetches one through TomoService. Either way, processShowroom turns it into adapter
 * items and inflateListView puts them on the list view. onCreateView computes the image sizes from
 * the display width and stores them in topSaleSize and saleRowSize, which the inner row classes
 * read whenever they bind a row.
 */
package com.obtetix

import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.obtetix.model.Sale
import com.obtetix.model.Showroom
import com.obtetix.util.Responder
import com.obtetix.util.TomoService

internal class ShowroomFragment : BaseFragment() {
    /**
     * Set after a successful fetch; while it is non-null, onActivityCreated rebuilds the list from
     * it without a network request.
     */
    var showroom: Showroom? = null
    private val EMPTY = ""

    /**
     * Both sizes stay (0, 0) until setupSaleRowHeights runs in onCreateView.
     */
    var topSaleSize = Point()
    var saleRowSize = Point()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val rootView = inflater.inflate(R.layout.showroom, container, false)
        setupSaleRowHeights()
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val savedShowroom = showroom
        // With no showroom held yet, load it from the service; the list is filled in the callback.
        if (savedShowroom == null) {
            fetchShowroom()
        } else {
            val listItems = processShowroom(savedShowroom)
            inflateListView(listItems)
        }
    }

    private fun fetchShowroom() {
        startLoading()

        val activity = activity
        if (activity != null) {
            // The request is made only when the fragment has an activity, which the Responder is
            // built with.
            TomoService.getInstance().fetchShowroom(object : Responder<Showroom>(activity) {
                override fun success(showroom: Showroom?) {
                    finishLoading()

                    // A null showroom still ends the loading state but leaves the list unset.
                    if (showroom != null) {
                        this@ShowroomFragment.showroom = showroom
                        val listItems = processShowroom(showroom)
                        inflateListView(listItems)
                    }
                }

                override fun failure(errorMessage: String?) {
                    // The loading state is ended before the base Responder handles the error
                    // message.
                    finishLoading()
                    super.failure(errorMessage)
                }

            })
        }
    }

    /**
     * Example: with four sales the items are header, top(sales[0]), row(sales[1], sales[2]),
     * row(sales[3], null); with no sales, only the header is returned.
     */
    internal fun processShowroom(showroom: Showroom): List<HeaderListAdapter.Item> {
        val listItems = mutableListOf<HeaderListAdapter.Item>()
        listItems.add(ShowroomHeader())

        if (showroom.sales.isEmpty()) { return listItems }

        listItems.add(TopShowroomItem(showroom.sales[0]))

        // Remaining sales are shown two per row
        for (i in 1 until showroom.sales.size step 2) {
            // getOrNull yields null past the end, so an odd count of remaining sales leaves the
            // last row with an empty right half.
            listItems.add(ShowroomItem(showroom.sales[i], showroom.sales.getOrNull(i + 1)))
        }
        return listItems
    }

    internal fun inflateListView(items: List<HeaderListAdapter.Item>) {
        val activity = activity
        // Does nothing when the fragment has no activity, no view or no list view.
        if (activity != null && view?.findViewById<ListView>(R.id.showroom_list_view) != null) {
            view!!.findViewById<ListView>(R.id.showroom_list_view).adapter = HeaderListAdapter(activity, 0, items)
        }
    }

    private fun setupSaleRowHeights() {
        // Needs the fragment attached to an activity; activity!! throws otherwise.
        val display = activity!!.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)

        val width = size.x
        val top_sale_ratio = 310.0f

        // Sale images are scaled to a 460x310 aspect ratio
        topSaleSize = Point(width, (width / 460.0f * top_sale_ratio).toInt())
        // Integer halving drops a pixel on odd widths; for 1080 each half is 540 wide and 540 /
        // 460 * 310 = 363.9, truncated to 363.
        saleRowSize = Point(width / 2, (width / 2 / 460.0f * top_sale_ratio).toInt())
    }

    private fun goToSale(sale: Sale) {
        // The sale is passed to SaleFragment as a Serializable under the "sale" key; the host must
        // be a MainNavActivity.
        val navActivity = activity as MainNavActivity?
        val saleFragment = SaleFragment()
        val bundle = Bundle()
        bundle.putSerializable("sale", sale)
        saleFragment.arguments = bundle
        navActivity!!.pushFragment(saleFragment)
    }

    private inner class ShowroomHeader : HeaderListAdapter.ListItem() {

        override fun getView(inflater: LayoutInflater, convertView: View?, parent: ViewGroup?): View {
            var view = convertView
            // A recycled view is reused only if its id matches the header layout; otherwise a
            // fresh one is inflated.
            if (view == null || view.getId() != R.id.showroom_header) {
                view = inflater.inflate(R.layout.showroom_header, null)
            }
            return view!!
        }
    }

    private inner class TopShowroomItem(var sale: Sale) : HeaderListAdapter.ListItem() {

        override fun getView(inflater: LayoutInflater, convertView: View?, parent: ViewGroup?): View {
            var view = convertView
            // Reuse the recycled view only when its id is new_sale.
            if (view == null || view.getId() != R.id.new_sale) {
                view = inflater.inflate(R.layout.new_sale, null)
            }
            setupSale(sale, view)
            return view
        }

        private fun setupSale(sale: Sale, view: View) {
            if (sale.name != null) {
                (view.findViewById<TextView>(R.id.sales_name)).text = if(sale.name == null) EMPTY else sale.name.toUpperCase()
            }
            (view.findViewById<TextView>(R.id.sales_tagline)).text = if(sale.tagline == null) EMPTY else sale.tagline
            (view.findViewById<TextView>(R.id.new_sale_ending_textview)).text = sale.endingShortText()

            // The ending text is hidden entirely, not just blanked, when the sale says its end
            // should be hidden.
            view.findViewById<TextView>(R.id.new_sale_ending_textview).visibility = if (sale.shouldHideSaleEnd()) View.GONE else View.VISIBLE
            view.findViewById<View>(R.id.new_sale_clock).visibility = View.GONE

            val salesImageView = (view.findViewById<ImageView>(R.id.sales_image_view))
            // Clearing the bitmap first stops a recycled row from showing the previous sale's
            // image while Glide loads the new one.
            salesImageView.setImageBitmap(null)
            val imageUrl = sale.photos.medium_half
            salesImageView.setTag(imageUrl)
            // The image takes the full-width top size computed in setupSaleRowHeights.
            salesImageView.layoutParams.height = topSaleSize.y
            salesImageView.layoutParams.width = topSaleSize.x
            Glide.with(view)
                .load(imageUrl)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(salesImageView)
            // The listener is set on every bind, so a recycled view always opens the sale it
            // currently shows.
            view.setOnClickListener({ goToSale(sale) })
        }
    }

    /**
     * rightSale is null when the last row has only one sale.
     */
    private inner class ShowroomItem(
        var leftSale: Sale,
        var rightSale: Sale?
    ) : HeaderListAdapter.ListItem() {

        override fun getView(inflater: LayoutInflater, convertView: View?, parent: ViewGroup?): View {
            var view = convertView
            if (view == null || view.getId() != R.id.ending_sale) {
                view = inflater.inflate(R.layout.ending_sale, null)
            }
            // Both halves are rebound on every call, so a recycled row never keeps a sale from its
            // previous use.
            var salePackage: Sale? = leftSale
            var rowItem = view!!.findViewById<View>(R.id.ending_sale_item_left)
            setupSale(salePackage, rowItem)

            salePackage = rightSale
            rowItem = view.findViewById<View>(R.id.ending_sale_item_right)
            setupSale(salePackage, rowItem)

            return view
        }

        private fun setupSale(sale: Sale?, view: View) {
            if (sale != null) {
                view.setVisibility(View.VISIBLE)
                val imageView = view.findViewById<ImageView>(R.id.ending_sale_imageview)
                imageView.setImageBitmap(null)
                imageView.setTag(sale.photos.medium_half)
                // Each half's image is sized to saleRowSize.
                imageView.setLayoutParams(LinearLayout.LayoutParams(saleRowSize.x, saleRowSize.y))
                Glide.with(activity!!).load(sale.photos.medium_half).into(imageView)

                val endingSaleTextView = view.findViewById<TextView>(R.id.ending_sale_textview)
                endingSaleTextView.setText(sale.name.toUpperCase())

                view.setOnClickListener({ goToSale(sale) })
            } else {
                // INVISIBLE keeps the empty half's layout space, and the no-op listener replaces
                // any listener left by a recycled row.
                view.setVisibility(View.INVISIBLE)
                view.setOnClickListener {  }
            }
        }
    }
}
