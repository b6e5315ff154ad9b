/*
 * Shows one brand's store items. The brand comes from the fragment arguments and its name becomes
 * the items title. Each of the three fetch overrides (first page, a later page, filtered params)
 * calls fetchBrandStore with that name and the matching responder from the parent store fragment.
 */
package com.obtetix

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.obtetix.model.Brand
import com.obtetix.util.TomoService
import java.util.HashMap

class BrandFragment : StoreFragment() {
    var brand: Brand? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Set before calling the parent, so the parent's view setup can read it.
        itemsOnly = true
        val view = super.onCreateView(inflater, container, savedInstanceState)
        setupEmptyListView()
        return view
    }

    override fun fetchStoreForBundle(bundle: Bundle?, inflater: LayoutInflater) {
        brand = bundle?.getParcelable(BRAND_EXTRA)
        // Falls back to "ITEMS" when there is no brand or the brand has no name.
        itemsTitle = brand?.name ?: "ITEMS"
        TomoService.instance.fetchBrandStore(fetchStoreResponder(inflater), brand?.name, 1, null)
    }

    override fun fetchStorePage(page: Int) {
        TomoService.instance.fetchBrandStore(fetchStorePageResponder(), brand?.name, page, null)
    }

    override fun fetchStoreWithParams(params: HashMap<*, *>?) {
        TomoService.instance.fetchBrandStore(fetchStoreWithParamsResponder(), brand?.name, 1, params)
    }

    private fun setupEmptyListView() {
        val listView = listView.listView
        setupEmptyListView(listView, R.layout.brand_empty_list)
    }

    companion object {

        const val BRAND_EXTRA = "BRAND_EXTRA"
    }

}
