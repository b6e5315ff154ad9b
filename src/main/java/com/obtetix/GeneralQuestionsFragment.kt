/*
 * Builds the general questions drill-down menu from menus fetched through TomoService and falls
 * back to the local asset copy read by JsonAssetReader. A failed request and a result without
 * generalQuestions both take the fallback. setupMenusFailed runs only when the local copy also
 * lacks them.
 */
package com.obtetix

import com.obtetix.util.JsonAssetReader
import com.obtetix.util.Responder
import com.obtetix.util.TomoService

class GeneralQuestionsFragment : DrillDownMenuFragment() {

    override fun setupMenu() {
        startLoading()
        TomoService.getInstance().fetchSupportMenus(object : Responder<SupportMenus>(activity) {
            override fun success(result: SupportMenus?) {
                finishLoading()
                result?.generalQuestions?.let {
                    setGeneralQuestions(it)
                } ?: run {
                    fetchLocalMenus()
                }
            }

            override fun failure(errorMessage: String?) {
                finishLoading()
                fetchLocalMenus()
            }
        })
    }

    /**
     * Does nothing, not even report a failure, when the fragment has no context.
     */
    private fun fetchLocalMenus() {
        context?.let {
            JsonAssetReader.fetchLocalSupportMenus(it)?.generalQuestions?.let {
                setGeneralQuestions(it)
            } ?: run {
                setupMenusFailed()
            }
        }
    }

    /**
     * Wraps the list in a root TomoMenu with empty strings; topMenu must be set before
     * inflateMenu.
     */
    private fun setGeneralQuestions(generalQuestions: MutableList<TomoMenu>) {
        topMenu = TomoMenu("", ArrayList(generalQuestions), "")
        inflateMenu()
    }
}
