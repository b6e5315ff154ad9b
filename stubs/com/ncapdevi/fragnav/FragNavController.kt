// Stand-in for the FragNav library (3.x API; not served): one fragment stack per bottom-nav tab in a
// single container. Tabs are switched by hiding and showing their top fragments; pushing and popping
// add and remove fragments on the current tab's stack.
package com.ncapdevi.fragnav

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.ncapdevi.fragnav.tabhistory.FragNavTabHistoryStrategy
import java.util.Stack

/**
 * In this stub transactionOptions and fragmentHideStrategy are ignored: tabs and covered fragments
 * are always hidden, never detached or removed, and no animation is applied, whereas FragNav
 * honours both.
 */
interface FragNavLogger {
    fun error(message: String, throwable: Throwable)
}

interface FragNavSwitchController {
    fun switchTab(index: Int, transactionOptions: FragNavTransactionOptions?)
}

class FragNavTransactionOptions

class FragNavController(private val fragmentManager: FragmentManager, @IdRes private val containerId: Int) {
    enum class TransactionType { PUSH, POP, REPLACE }

    interface TransactionListener {
        fun onTabTransaction(fragment: Fragment?, index: Int)
        fun onFragmentTransaction(fragment: Fragment?, transactionType: TransactionType)
    }

    interface RootFragmentListener {
        val numberOfRootFragments: Int
        fun getRootFragment(index: Int): Fragment
    }

    var transactionListener: TransactionListener? = null
    var rootFragmentListener: RootFragmentListener? = null
    var createEager = false
    var fragNavLogger: FragNavLogger? = null
    var fragmentHideStrategy = HIDE
    var navigationStrategy: FragNavTabHistoryStrategy? = null

    private val stacks = mutableListOf<Stack<Fragment>>()
    private var tagCount = 0

    var currentStackIndex = 0
        private set

    val currentStack: Stack<Fragment>? get() = stacks.getOrNull(currentStackIndex)

    val currentFrag: Fragment? get() = currentStack?.lastOrNull()

    val isRootFragment: Boolean get() = (currentStack?.size ?: 0) <= 1

    fun getStack(index: Int): Stack<Fragment>? = stacks.getOrNull(index)

    fun initialize(index: Int = 0, savedInstanceState: Bundle? = null) {
        val listener = rootFragmentListener ?: throw IllegalStateException("A RootFragmentListener is needed")
        stacks.clear()
        repeat(listener.numberOfRootFragments) { stacks.add(Stack()) }
        // On restore the fragment manager already holds every tab's fragments; their saved tags
        // rebuild the stacks, and no new roots are added.
        val savedTags = savedInstanceState?.getStringArrayList(EXTRA_STACK_TAGS)
        if (savedTags != null) {
            savedTags.forEachIndexed { tab, tags -> tags.split(",").mapNotNull { fragmentManager.findFragmentByTag(it) }.forEach { stacks[tab].push(it) } }
            currentStackIndex = savedInstanceState.getInt(EXTRA_SELECTED_TAB_INDEX, index)
            tagCount = savedInstanceState.getInt(EXTRA_TAG_COUNT)
            transactionListener?.onTabTransaction(currentFrag, currentStackIndex)
            return
        }
        currentStackIndex = index
        val transaction = fragmentManager.beginTransaction()
        for (tab in stacks.indices) {
            if (tab != index && !createEager) continue
            val root = listener.getRootFragment(tab)
            stacks[tab].push(root)
            transaction.add(containerId, root, nextTag())
            if (tab != index) transaction.hide(root)
        }
        transaction.commit()
        navigationStrategy?.onTabSwitched(index)
        transactionListener?.onTabTransaction(currentFrag, index)
    }

    fun switchTab(index: Int, transactionOptions: FragNavTransactionOptions? = null) {
        if (index !in stacks.indices) throw IndexOutOfBoundsException("Can't switch to a tab that hasn't been initialized, index: $index")
        if (index == currentStackIndex && currentFrag != null) return
        val transaction = fragmentManager.beginTransaction()
        currentFrag?.let { transaction.hide(it) }
        currentStackIndex = index
        val stack = stacks[index]
        if (stack.isEmpty()) {
            val root = rootFragmentListener!!.getRootFragment(index)
            stack.push(root)
            transaction.add(containerId, root, nextTag())
        } else {
            transaction.show(stack.peek())
        }
        transaction.commit()
        navigationStrategy?.onTabSwitched(index)
        transactionListener?.onTabTransaction(currentFrag, index)
    }

    fun pushFragment(fragment: Fragment?, transactionOptions: FragNavTransactionOptions? = null) {
        val stack = currentStack ?: return
        fragment ?: return
        val transaction = fragmentManager.beginTransaction()
        currentFrag?.let { transaction.hide(it) }
        transaction.add(containerId, fragment, nextTag())
        transaction.commit()
        stack.push(fragment)
        transactionListener?.onFragmentTransaction(fragment, TransactionType.PUSH)
    }

    /** Pops the current tab's top fragment; at a tab's root the history strategy may go back a tab. */
    fun popFragment(transactionOptions: FragNavTransactionOptions? = null): Boolean {
        if (isRootFragment) {
            return navigationStrategy?.popTab() ?: false
        }
        return popFragments(1, transactionOptions)
    }

    fun popFragments(popDepth: Int, transactionOptions: FragNavTransactionOptions? = null): Boolean {
        val stack = currentStack ?: return false
        val depth = minOf(popDepth, stack.size - 1)
        if (depth <= 0) return false
        val transaction = fragmentManager.beginTransaction()
        repeat(depth) { transaction.remove(stack.pop()) }
        transaction.show(stack.peek())
        transaction.commit()
        transactionListener?.onFragmentTransaction(currentFrag, TransactionType.POP)
        return true
    }

    fun clearStack(transactionOptions: FragNavTransactionOptions? = null) {
        val stack = currentStack ?: return
        if (stack.size > 1) popFragments(stack.size - 1, transactionOptions)
    }

    fun executePendingTransactions() {
        try {
            fragmentManager.executePendingTransactions()
        } catch (e: IllegalStateException) {
            fragNavLogger?.error("Unable to execute pending transactions", e)
        }
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(EXTRA_SELECTED_TAB_INDEX, currentStackIndex)
        outState.putStringArrayList(EXTRA_STACK_TAGS, ArrayList(stacks.map { stack -> stack.joinToString(",") { it.tag.orEmpty() } }))
        outState.putInt(EXTRA_TAG_COUNT, tagCount)
    }

    private fun nextTag() = "fragnav-" + tagCount++

    companion object {
        const val DETACH = 0
        const val REMOVE = 1
        const val HIDE = 2
        private const val EXTRA_SELECTED_TAB_INDEX = "com.ncapdevi.fragnav.selected_tab"
        private const val EXTRA_STACK_TAGS = "com.ncapdevi.fragnav.stack_tags"
        private const val EXTRA_TAG_COUNT = "com.ncapdevi.fragnav.tag_count"
    }
}
