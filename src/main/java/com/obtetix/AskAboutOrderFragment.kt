/*
 * Shows a support screen for asking about one order. The order and an optional item come from the
 * fragment arguments and fill a header, plus either a single-item view or a horizontal carousel of
 * the order's items. Support menus come from the service, or from a bundled asset if that fails,
 * and are shown in a child menu fragment. Picking a category records issueCategory, and picking an
 * option stacks a message fragment that records issueDetail. Submitting that message sends those
 * values, with the order number, as a support ticket.
 */
package com.obtetix

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.obtetix.model.Order
import com.obtetix.model.OrderItem
import com.obtetix.model.SupportMessage
import com.obtetix.model.TomoResponse
import com.obtetix.util.CustomFontButton
import com.obtetix.util.CustomFontTextView
import com.obtetix.util.JsonAssetReader
import com.obtetix.util.Responder
import com.obtetix.util.TomoExceptionLogger
import com.obtetix.util.TomoService

import java.text.SimpleDateFormat
import java.util.ArrayList

class AskAboutOrderFragment : BaseFragment(), TomoMenuListener, SendAMessageListener, OrderItemCarouselListener {

    /**
     * Set only when an "order" argument is present. Its number goes into the ticket, so the ticket
     * carries a null order number otherwise.
     */
    var order: Order? = null
    var orderItem: OrderItem? = null
    /**
     * Both issue fields are filled only by the menu callbacks below, so either can still be null
     * when a message is submitted.
     */
    var issueCategory: String? = null
    var issueDetail: String? = null
    /**
     * True while the message fragment sits on the child back stack; handleBackPress reads it to
     * decide whether to pop that fragment.
     */
    var sendAMessageFragmentShown = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.ask_about_order, container, false)
        // Read before the order branch so that setUpOrderItemView can see it. When present, the
        // single-item view shows this item even for a multi-item order.
        orderItem = arguments?.getParcelable("order_item")
        arguments?.let {
            it.getParcelable<Order>("order")?.let {
                order = it
                val orderHeaderView = rootView.findViewById<View>(R.id.order_header)
                setUpOrderHeader(it, orderHeaderView)
                setUpOrderItemView(it, rootView)
            }
        }
        // Menus are fetched even when no order argument was supplied.
        fetchMenus()
        return rootView
    }

    /**
     * With the message fragment showing, a back press only pops it and returns false. Otherwise it
     * defers to the base, which returns true.
     */
    override fun handleBackPress(): Boolean {
        if (sendAMessageFragmentShown) {
            removeSendAMessageFragment()
            return false
        }

        return super.handleBackPress();
    }

    /**
     * startLoading sets the flag before the request, so a resume during the request brings the
     * loader back; both callbacks clear it. A null response, or one without orderIssues, falls
     * back to the bundled asset just like a failure.
     */
    private fun fetchMenus() {
        startLoading()
        TomoService.getInstance().fetchSupportMenus(object : Responder<SupportMenus?>(activity) {
            override fun success(supportMenus: SupportMenus?) {
                finishLoading()
                supportMenus?.orderIssues?.let {
                    addMenuFragment(it)
                } ?: run {
                    fetchLocalMenus()
                }
            }

            override fun failure(message: String?) {
                finishLoading()
                fetchLocalMenus()
            }
        })
    }

    /**
     * requireContext throws if the fragment is detached; that exception, like any parse error, is
     * only logged and shows no toast.
     */
    internal fun fetchLocalMenus() {
        try {
            requireContext().let {
                val menus: SupportMenus? = JsonAssetReader.fetchLocalSupportMenus(it)
                menus?.orderIssues?.let {
                    addMenuFragment(it)
                } ?: run {
                    failedMenuFetch()
                }
            }
        } catch (e: Exception) {
            TomoExceptionLogger.logException(e)
        }
    }

    /**
     * Reached only when the asset yields no menus or no orderIssues, after both sources have come
     * up empty.
     */
    private fun failedMenuFetch() {
        val e = Exception("Order Issues Menu fetch failed")
        TomoExceptionLogger.logException(e)
        Toast.makeText(context, "Could not load support menus, please try again", Toast.LENGTH_LONG)
            .show()
    }

    /**
     * The menu fragment is not put on the back stack, so back presses never remove it. Each call
     * adds another menu fragment to the container.
     */
    internal fun addMenuFragment(menus: ArrayList<TomoMenu>) {
        try {
            val transaction = childFragmentManager.beginTransaction()
            val fragment = TomoMenuFragment()
            val bundle = Bundle()
            bundle.putParcelableArrayList("menus", menus)
            fragment.arguments = bundle
            transaction.add(R.id.menu_container, fragment)
            transaction.commit()
        } catch (e: Exception) {
            TomoExceptionLogger.logException(e)
        }
    }

    /**
     * The option label serves as both the message title and issueDetail. The fragment is added on
     * top of the menu in the same container, under the back stack name that
     * removeSendAMessageFragment pops.
     */
    private fun addSendAMessageFragment(title: String) {
        val transaction = childFragmentManager.beginTransaction()
        val fragment = SendMessageFragment()
        val bundle = Bundle()
        bundle.putString("title", title)
        fragment.arguments = bundle
        fragment.listener = this
        sendAMessageFragmentShown = true
        issueDetail = title
        transaction.add(R.id.menu_container, fragment).addToBackStack("sendAMessageFragment")
        transaction.commit()
    }

    internal fun removeSendAMessageFragment() {
        try {
            // The named entry itself is popped, along with anything above it. The shown flag is
            // cleared only if the pop doesn't throw.
            childFragmentManager.popBackStack("sendAMessageFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            sendAMessageFragmentShown = false
        } catch (e: Exception) {
            TomoExceptionLogger.logException(e)
        }
    }

    /**
     * The order number gets a "#" prefix. "MMM d, y" formats in the default locale, for example
     * "Mar 5, 2021".
     */
    private fun setUpOrderHeader(order: Order, headerView: View) {
        headerView.findViewById<CustomFontTextView>(R.id.order_number_text_view).text =
            "#" + order.number

        val dateFormat = SimpleDateFormat("MMM d, y")
        headerView.findViewById<CustomFontTextView>(R.id.order_date_text_view).text =
            dateFormat.format(order.created_at)
    }

    /**
     * The carousel is used only when no item argument was given and the order does not have
     * exactly one item. With 3 items and no argument it shows the carousel; with 1 item it shows
     * that item alone; with an item argument it shows that item.
     */
    private fun setUpOrderItemView(order: Order, parentView: View) {
        if ((orderItem == null) && (order.order_items.size != 1)) {
            setUpOrderItemCarousel(order, parentView.findViewById<RecyclerView>(R.id.order_carousel_view))
        } else {
            val theItem = orderItem ?: order.order_items.first()
            setUpSingleItemOrderView(theItem, parentView.findViewById(R.id.order_item_view))
        }
    }

    /**
     * Fills the single-item layout; tapping the product image opens that product's sale page.
     */
    private fun setUpSingleItemOrderView(item: OrderItem, itemView: View) {
        populateImageViewWithItem(itemView.findViewById(R.id.order_history_item_product_image), item)
        itemView.findViewById<ImageView>(R.id.order_history_item_product_image).setOnClickListener {
            goToProductSale(item.product_sale_url)
        }
        itemView.findViewById<TextView>(R.id.order_history_item_product_title).text = item.name
        itemView.findViewById<TextView>(R.id.order_history_item_shipping_info).text =
            item.estimated_timeframe_s
        itemView.findViewById<TextView>(R.id.order_history_item_estimated_timeframe_title).text =
            item.estimated_timeframe_descriptor

        // The status supplies the drawable, title and text colour used below.
        var status = OrderStatus.statusForString(item.shipping_status)
        val imageView = itemView.findViewById<ImageView>(R.id.shipping_status_image_view)
        val res = resources
        imageView.setImageDrawable(res.getDrawable(status!!.image()));

        // Hide the time estimation if item has already shipped
        if (status.postShipping()) {
            itemView.findViewById<TextView>(R.id.order_history_item_estimated_timeframe_title).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.order_history_item_shipping_info).visibility = View.GONE
        } else {
            itemView.findViewById<TextView>(R.id.order_history_item_estimated_timeframe_title).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.order_history_item_shipping_info).visibility = View.VISIBLE
        }

        itemView.findViewById<TextView>(R.id.shipping_status_text_view).text = status.title()
        itemView.findViewById<TextView>(R.id.shipping_status_text_view).setTextColor(res.getColor(status.color()))

        itemView.findViewById<TextView>(R.id.item_status_text_view).text = item.estimated_ship_category
        itemView.findViewById<CustomFontButton>(R.id.status_info_button).setOnClickListener {
            showShippingInfoForItem(item)
        }

        // Per-item option controls are hidden on this screen.
        itemView.findViewById<Button>(R.id.order_item_options_button).visibility = View.GONE
        itemView.findViewById<ImageView>(R.id.order_item_options_image_view).visibility = View.GONE

        itemView.visibility = View.VISIBLE
    }

    /**
     * The adapter receives a new ArrayList copy of the items, and taps are reported back through
     * onOrderItemSelected.
     */
    private fun setUpOrderItemCarousel(order: Order, carouselView: RecyclerView) {
        carouselView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        val adapter = OrderItemCarouselListAdapter(requireContext(), ArrayList(order.order_items))
        adapter.listener = this

        carouselView.adapter = adapter
        carouselView.visibility = View.VISIBLE
    }

    /**
     * With no photo, the image view keeps whatever drawable the layout gave it.
     */
    private fun populateImageViewWithItem(imageView: ImageView, item: OrderItem) {
        if (item.photo != null) {
            Glide.with(this)
                    .asBitmap()
                    .load(item.photo)
                    .into(imageView)
        }
    }

    /**
     * Lowercases the category and status and replaces spaces with hyphens. For example, "Ships
     * Soon" and "In Transit" become "?category=ships-soon&status=in-transit". Any exception, such
     * as no app to handle the intent, is logged and shown as a toast.
     */
    private fun showShippingInfoForItem(item: OrderItem) {
        try {
            val uri = Uri.parse(
                activity?.getString(R.string.how_we_ship_url)
                        + "?category="
                        + item.estimated_ship_category.toLowerCase().replace(" ", "-")
                        + "&status="
                        + item.shipping_status.toLowerCase().replace(" ", "-")
            )
            val intent = Intent(Intent.ACTION_VIEW, uri)

            startActivity(intent)

        } catch (e: Exception) {
            TomoExceptionLogger.logException(e)
            Toast.makeText(context, "Oops! Couldn't complete your request.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The product URL travels under ProductFragment's key. Nothing is pushed if the fragment has
     * no activity.
     */
    private fun goToProductSale(productSaleURL: String) {
        val navActivity: MainNavActivity? = activity as MainNavActivity?
        val fragment = ProductFragment()
        val bundle = Bundle()
        bundle.putString(ProductFragment.PRODUCT_URL_EXTRA_KEY, productSaleURL)
        fragment.arguments = bundle
        navActivity?.pushFragment(fragment)
    }

    /**
     * The chosen option's label becomes the message title and the issue detail.
     */
    override fun onSheetMenuOptionSelected(item: TomoMenu) {
        addSendAMessageFragment(item.label)
    }

    override fun onSheetMenuCategorySelected(category: String) {
        issueCategory = category
    }

    override fun onSheetMenuCanceled() {
        // do nothing
    }

    /**
     * Called back by SendMessageFragment through the listener set in addSendAMessageFragment.
     */
    override fun submitMessage(subject: String, message: String) {
        val supportMessage = buildSupportMessage(subject, message)
        sendSupportMessage(supportMessage)
    }

    /**
     * The ticket type is fixed as "order_issue"; the other values are passed in constructor order.
     */
    private fun buildSupportMessage(subject: String, content: String): SupportMessage {
        return SupportMessage(
            "order_issue",
            order?.number,
            issueCategory,
            issueDetail,
            subject,
            content
        )
    }

    /**
     * On success the loader is hidden and the message fragment is popped, and only then is the
     * confirmation screen pushed. On failure the base Responder handling runs first, followed by
     * the toast.
     */
    private fun sendSupportMessage(supportMessage: SupportMessage) {
        showProgressLoader()
        TomoService.getInstance().submitSupportTicket(
            supportMessage,
            object : Responder<TomoResponse?>(activity) {
                override fun success(supportMessageResponse: TomoResponse?) {
                    hideProgressLoader()
                    removeSendAMessageFragment()
                    (activity as MainNavActivity).pushFragment(
                        SupportTicketSubmittedFragment()
                    )
                }

                override fun failure(message: String?) {
                    super.failure(message)
                    showSubmissionFailed()
                }
            })
    }

    /**
     * Uses the activity as the toast context, and any exception from it is only logged.
     */
    internal fun showSubmissionFailed() {
        try {
            Toast.makeText(
                activity,
                "Unable to submit your question at this time.  Please try again soon.",
                Toast.LENGTH_LONG
            ).show()
        } catch (e: Exception) {
            TomoExceptionLogger.logException(e)
        }
    }

    /**
     * Tapping a carousel item opens its product page, as tapping the single item's image does.
     */
    override fun onOrderItemSelected(orderItem: OrderItem) {
        goToProductSale(orderItem.product_sale_url)
    }
}
