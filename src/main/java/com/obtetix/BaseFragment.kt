/*
 * Provides a base fragment for screens shown inside MainNavActivity. It forwards the blocking
 * progress loader to that activity and keeps a loading flag, so the loader reappears when a
 * fragment resumes mid-load. It also manages an optional empty-list view that stays hidden while
 * loading. Subclasses override the back, activation and back-button hooks.
 */
package com.obtetix

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.obtetix.util.riskified.RiskifiedUtils

open class BaseFragment : Fragment() {
    /**
     * Stays true from startLoading to finishLoading. onPause hides the loader without clearing it,
     * so onResume can show the loader again.
     */
    var loadingFlag = false
    private var emptyListView: View? = null

    open interface FragmentNavigation {
        fun pushFragment(fragment: Fragment?)
    }

    /**
     * Defaults to true. AskAboutOrderFragment returns false after popping its own message
     * fragment.
     */
    open fun handleBackPress(): Boolean {
        return true
    }

    open fun activateFragment() {
    }

    open fun showsBackButton(): Boolean {
        return true
    }

    /**
     * Routes the toolbar home button to the activity's back handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            activity?.onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        hideProgressLoader()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureRiskified()
    }

    override fun onResume() {
        super.onResume()
        if (this.loadingFlag) {
            showProgressLoader()
        }
    }

    open fun showProgressLoader() {
        (activity as? MainNavActivity)?.showBlockingProgressLoader()
    }

    open fun hideProgressLoader() {
        (activity as? MainNavActivity)?.hideBlockingProgressLoader()
    }

    /**
     * The loader is shown only if this fragment is the activity's current one. The empty view is
     * hidden so that an empty placeholder does not show while data is pending.
     */
    fun startLoading() {
        this.loadingFlag = true
        if (this.visible()) {
            showProgressLoader()
        }
        this.emptyListView?.visibility = View.INVISIBLE
    }

    /**
     * Hides the loader whether or not this fragment is visible, and lets the empty view show
     * again.
     */
    fun finishLoading() {
        this.loadingFlag = false
        hideProgressLoader()
        this.emptyListView?.visibility = View.VISIBLE
    }

    /**
     * False when the activity is missing or is not a MainNavActivity.
     */
    fun visible(): Boolean {
        return this == (activity as? MainNavActivity)?.currentFragment()
    }

    /**
     * Inserts the empty view into the list's parent using the list's layout params and sets it as
     * the list's emptyView. It starts invisible until finishLoading. A null title keeps the
     * layout's text, and the reload button is hidden when there is no listener.
     */
    protected fun setupEmptyListView(
        listView: ListView,
        title: String?,
        reloadButtonListener: View.OnClickListener?
    ) {
        this.emptyListView = layoutInflater.inflate(R.layout.empty_list_view, null)
        if (title != null) {
            this.emptyListView?.findViewById<TextView>(R.id.empty_list_text_view)?.text = title
        }
        val reloadButton = this.emptyListView?.findViewById<Button>(R.id.empty_list_reload_button)
        if (reloadButtonListener != null) {
            reloadButton?.setOnClickListener(reloadButtonListener)
            reloadButton?.visibility = View.VISIBLE
        } else {
            reloadButton?.visibility = View.GONE
        }

        val parent = listView.getParent() as ViewGroup
        parent.addView(this.emptyListView, listView.getLayoutParams())
        listView.emptyView = this.emptyListView
        listView.emptyView.visibility = View.INVISIBLE
    }

    /**
     * Does the same with a caller-supplied layout, without setting a title or a reload button.
     */
    protected fun setupEmptyListView(listView: ListView, layout: Int) {
        emptyListView = layoutInflater.inflate(layout, null)
        val parent = listView.getParent() as ViewGroup
        parent.addView(this.emptyListView, listView.getLayoutParams())

        listView.emptyView = this.emptyListView
        listView.emptyView.visibility = View.INVISIBLE
    }

    /**
     * Passes a null application if the fragment is not yet attached to an activity.
     */
    private fun configureRiskified() {
        RiskifiedUtils.setRiskifiedApplication(activity?.application);
    }
}
