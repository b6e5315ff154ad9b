/*
 * Runs one search against up to three Algolia indexes at once: product sales, brands and facet
 * tags. It parses the batched answer with Jackson and hands an AlgoliaResultList of products,
 * brands and categories to a completion callback. searchFor builds each query through
 * getIndexQuery and sends them in one call. Its callback routes each result's hits by index name
 * to extractProduct, extractBrand or extractCategory. Those read salesProductsBrands to drop names
 * already added, so the field must hold the answering search's list before they run.
 */
package com.obtetix.algolia

import android.icu.text.SimpleDateFormat
import android.os.Build
import com.algolia.search.saas.Client
import com.algolia.search.saas.IndexQuery
import com.algolia.search.saas.Query
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.obtetix.SalesFragment
import com.obtetix.model.Product
import com.obtetix.util.TomoExceptionLogger
import java.text.ParseException
import java.util.Calendar
import java.util.Date
import org.json.JSONArray

/**
 * Keeps one search's results at a time in salesProductsBrands; each call to searchFor replaces
 * them, and each answer fills the list of the search that asked for it.
 */
class Algolia {

    val ALGOLIA_APPLICATION_ID = "YOUR_ALGOLIA_APP_ID"
    val ALGOLIA_APPLICATION_KEY = "YOUR_ALGOLIA_API_KEY"
    /**
     * The response's "index" field is compared against these names to decide which list a result's
     * hits go into.
     */
    val PRODUCT_SALE = "ProductSale_production"
    val SALE = "Sale_production"
    val BRAND_PRODUCTION = "Brand_production"
    val FACE_TAG_PRODUCTION = "FacetTag_production"

    /** The search hosts are one setting, the system property obtetix.search_host (host:port). */
    private val client: Client = Client(ALGOLIA_APPLICATION_ID, ALGOLIA_APPLICATION_KEY,
        arrayOf(System.getProperty("obtetix.search_host", "127.0.0.1:8443")))

    private var query: String = ""

    /**
     * Shared by searchFor and the extract methods, whose duplicate checks read it rather than
     * taking the list as an argument.
     */
    var salesProductsBrands = AlgoliaResultList(ArrayList(), ArrayList(), ArrayList(), ArrayList(), 0, 0, 0)

    /**
     * The completion runs once, either from the async callback or at once from the catch when
     * building or sending the queries throws. Exceptions thrown inside the callback are outside
     * this try.
     */
    fun searchFor(query: String, page: Int, hitsPerPage: Int, facetType: SalesFragment.FacetType, faceFilter: String?, completion: (AlgoliaResultList) -> Unit) {
        try {
            this.query = query
            val thisSearch = AlgoliaResultList(ArrayList(), ArrayList(), ArrayList(), ArrayList(), 0, 0, 0)
            salesProductsBrands = thisSearch
            // Turning off FAIL_ON_UNKNOWN_PROPERTIES lets AlgoliaData and Product ignore the many
            // response fields they do not declare.
            val jacksonMapper: ObjectMapper = jacksonObjectMapper()
            jacksonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

            val queries = ArrayList<IndexQuery>()
            queries.add(getIndexQuery(PRODUCT_SALE, query, page, hitsPerPage, facetType, faceFilter))
            // Brands and categories are only searched for free-text searches
            if (facetType == SalesFragment.FacetType.QUERY || facetType == SalesFragment.FacetType.NONE) {
                // With BRAND and an empty filter, getIndexQuery adds no sale filter, so brands
                // match the plain text only.
                queries.add(getIndexQuery(BRAND_PRODUCTION, query, page, hitsPerPage, SalesFragment.FacetType.BRAND, ""))
                // NONE falls into the empty else branch, so categories also get no filters.
                queries.add(getIndexQuery(FACE_TAG_PRODUCTION, query, page, hitsPerPage, SalesFragment.FacetType.NONE, ""))
            }
            // The NONE strategy asks for every query's results. The exc argument is not read.
            client.multipleQueriesAsync(queries, Client.MultipleQueriesStrategy.NONE) { data, exc ->
                // A newer search may have replaced the list meanwhile; this answer fills its own.
                salesProductsBrands = thisSearch
                // results is expected to be a JSON array with one object per query sent.
                val algoliaDataList = jacksonMapper.readValue<AlgoliaData?>(data.toString(), AlgoliaData::class.java)
                if (algoliaDataList == null) {
                    completion(salesProductsBrands)
                } else {

                    // Results are matched by name, not by position, so the order of the queries
                    // list does not matter here.
                    for (result in algoliaDataList.results) {
                        val hits = result.get("hits")
                        val nbHits = result.get("nbHits")
                        val nbPages = result.get("nbPages")
                        val page = result.get("page")
                        // JsonNode.toString() quotes text, so "\"Brand_production\"" becomes
                        // Brand_production before the comparison.
                        val index = result.get("index").toString().replace("\"", "")

                        if (index == PRODUCT_SALE) {
                            // Only the product index sets the paging numbers. A numeric node such
                            // as 42 prints as "42" and parses to 42.
                            salesProductsBrands.nbHits = nbHits.toString().toInt()
                            salesProductsBrands.nbPages = nbPages.toString().toInt()
                            salesProductsBrands.page = page.toString().toInt()
                            // Iterating an array JsonNode yields each hit. A hit that
                            // extractProduct rejects is skipped, so products.size can be below the
                            // page size.
                            for (hit in hits) {
                                val product = extractProduct(hit, jacksonMapper)
                                if (product != null)
                                    salesProductsBrands.products.add(product)
                            }
                        } else if (index == BRAND_PRODUCTION) {
                            for (hit in hits) {
                                val brandData = extractBrand(hit, jacksonMapper)
                                if (brandData != null)
                                    salesProductsBrands.brands.add(brandData)
                            }
                        } else if (index == FACE_TAG_PRODUCTION) {
                            for (hit in hits) {
                                val facetData = extractCategory(hit, jacksonMapper)
                                if (facetData != null)
                                    salesProductsBrands.categories.add(facetData)
                            }
                        }
                    }
                    if (salesProductsBrands.nbHits > salesProductsBrands.products.size)
                        salesProductsBrands.nbPages

                    completion(salesProductsBrands)
                }
            }
        } catch (ex: Exception) {
            TomoExceptionLogger.logException(ex)
            completion(salesProductsBrands)
        }
    }

    /**
     * Maps the whole hit onto Product, then overwrites photos, default_photo, name and description
     * from specific hit fields. Any exception, such as a failed mapping or a bad field, returns
     * null, so one bad hit is dropped without failing the search.
     */
    private fun extractProduct(json: JsonNode, jacksonMapper: ObjectMapper): Product? {
        try {
            val product = jacksonMapper.treeToValue<Product>(json, Product::class.java)
            product.photos = arrayListOf()

            // The medium photo is added before the small one, so it comes first in photos.
            if (canLoadImage(extractString(json.get("default_photo_medium").toString())))
                product.photos.add(extractString(json.get("default_photo_medium").toString()))
            if (canLoadImage(extractString(json.get("default_photo_small").toString())))
                product.photos.add(extractString(json.get("default_photo_small").toString()))

            product.default_photo = extractString(json.get("default_photo_medium").toString())

            product.name = extractString(json.get("product_name").toString())
            product.description = extractString(json.get("full_name").toString())

            if (product.photos.size == 0) return null
            // Skip products whose name is already in the result list
            if (!salesProductsBrands.products.any { it.name == product.name }) return product
            return null

        } catch (E: Exception) {
            return null
        }
    }

    /**
     * Returns null for a brand whose name is already listed or whose id is not a whole number, for
     * example "12" parses to 12 but "abc" throws and is dropped.
     */
    private fun extractBrand(json: JsonNode, jacksonMapper: ObjectMapper): BrandData? {
        try {
            val name = extractString(json.get("name").toString())
            val id = extractString(json.get("id").toString()).toInt()

            if (!salesProductsBrands.brands.any { it.brand == name }) return BrandData(id, name)
            return null

        } catch (E: Exception) {
            return null
        }
    }

    /**
     * Both id and facet_id must parse as integers. A category whose full_name is already listed is
     * skipped.
     */
    private fun extractCategory(json: JsonNode, jacksonMapper: ObjectMapper): CategoryData? {
        try {
            val category = extractString(json.get("full_name").toString())
            val id = extractString(json.get("id").toString()).toInt()
            val facetId = extractString(json.get("facet_id").toString()).toInt()

            if (!salesProductsBrands.categories.any { it.category == category }) return CategoryData(id, category, facetId)
            return null

        } catch (E: Exception) {
            return null
        }
    }

    /**
     * A negative page becomes 0, for example -1 gives 0. Every query requests all facets and
     * distinct results.
     */
    private fun getIndexQuery(indexName: String, query: String, page: Int, hitsPerPage: Int, facetType: SalesFragment.FacetType, facetFilter: String?): IndexQuery {

        val new_page = if (page > 0) page else 0
        // Unix seconds, compared against the sale_start_i and sale_end_i fields in the filter.
        val nowDate = getDaysAgo(0)
        val maxClearance = 5
        val newToDate = getDaysAgo(maxClearance)

        val algoliaQuery = Query(query)
        algoliaQuery.setHitsPerPage(hitsPerPage)
        algoliaQuery.setPage(new_page)
        algoliaQuery.setFacets("*")
        algoliaQuery.setDistinct(1)

        // Only products of currently running sales that can be shown and bought
        val searchCriteria: String? = "sale_start_i<=$nowDate AND sale_end_i>$nowDate AND displayable=1 AND number_of_photos>0 AND published=1 AND sold_out=0 AND retail!=1"


        // QUERY and CATEGORY both search the text with the sale filter. CATEGORY also restricts to
        // one facet value, for example facetFilter "Shoes" gives "Category: Shoes". BRAND with a
        // non-empty filter replaces the text with that filter. Otherwise it keeps the text from
        // the constructor and adds no filter.
        when (facetType) {
            SalesFragment.FacetType.QUERY -> {
                algoliaQuery.setQuery(query)
                algoliaQuery.setFilters(searchCriteria)
            }
            SalesFragment.FacetType.CATEGORY -> {
                algoliaQuery.setQuery(query)
                algoliaQuery.setFilters(searchCriteria)
                val arr = JSONArray()
                arr.put("Category: $facetFilter")
                algoliaQuery.setFacetFilters(arr)
            }
            SalesFragment.FacetType.BRAND -> {
                if (facetFilter != null && facetFilter.isNotEmpty()) {
                    algoliaQuery.setQuery(facetFilter)
                    algoliaQuery.setFilters(searchCriteria)
                }
            }
            else -> {
            }
        }

        // The index name tells multipleQueriesAsync which index each query goes to and comes back
        // as that result's "index".
        return IndexQuery(indexName, Query(algoliaQuery))
    }

    // Strips the quotes that JsonNode.toString() leaves around text values
    private fun extractString(string: String): String {
        return (string.replace("\"", ""))
    }

    /**
     * Expects a timestamp such as 2020-01-31T10:00:00.000+0000. On a parse failure or on API
     * levels below N it returns the current time instead.
     */
    private fun extractDate(date: String): Date {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            try {
                return simpleDateFormat.parse(date)
            } catch (e: ParseException) {
                e.printStackTrace()
                return Date()
            }
        } else
            return Date()

    }

    // Unix time in seconds, the given number of days before now
    private fun getDaysAgo(onDaysAgo: Int): Long {
        val calendar = Calendar.getInstance()
        // Calendar.add carries across year boundaries, so subtracting days from early January
        // lands in the previous year.
        calendar.add(Calendar.DAY_OF_YEAR, -onDaysAgo)
        return calendar.timeInMillis / 1000
    }

    private fun canLoadImage(url: String): Boolean {
        return true
    }

}
