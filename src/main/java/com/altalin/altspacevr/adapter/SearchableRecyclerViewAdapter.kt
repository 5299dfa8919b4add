/*
 * Brings a shared item list in line with a target list and notifies the RecyclerView of each
 * change. performAnimations stores the list, then removes items missing from the target, inserts
 * new ones and moves the rest into target order, in that sequence. Each step edits mAdapterList in
 * place and reports an adapter position one greater than the list index.
 */
package com.altalin.altspacevr.adapter

import android.support.v7.widget.RecyclerView

/**
 * Implements animation methods for a searchable RecyclerView Adapter.
 */
abstract class SearchableRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null until performAnimations runs; removeItem, addItem and moveItem use it with !! and throw
     * if called before that.
     */
    var mAdapterList: ArrayList<Any>? = null

    fun performAnimations(adapterList: ArrayList<Any>, changeList: ArrayList<Any>) {
        mAdapterList = adapterList
        applyAndAnimateRemovals(changeList)
        applyAndAnimateAdditions(changeList)
        applyAndAnimateMovedItems(changeList)
    }

    /**
     * Animate Remove
     */
    private fun applyAndAnimateRemovals(changeList: ArrayList<Any>) {
        // Walks from the end so each removal leaves the lower, unvisited indices unchanged. For
        // [A,B,C] against [C,A], only B is removed, reported as position 2.
        for (i in mAdapterList!!.indices.reversed()) {
            val adapterListItem = mAdapterList!![i]
            if (!changeList.contains(adapterListItem))
                removeItem(i)
        }
    }

    /**
     * Animate Additions
     */
    private fun applyAndAnimateAdditions(changeList: ArrayList<Any>) {
        for (i in 0 until changeList.size) {
            val space = changeList[i]
            if (!mAdapterList!!.contains(space))
                addItem(i, space)
        }
    }

    /**
     * Animate Moved
     * @param changeList
     */
    private fun applyAndAnimateMovedItems(changeList: ArrayList<Any>) {
        for (toPosition in changeList.indices.reversed()) {
            val space = changeList[toPosition]
            // indexOf matches by equals, and -1 (absent) is skipped. Continuing the example, [A,C]
            // against [C,A] moves A from 0 to 1, notified as 1 to 2.
            val fromPosition = mAdapterList!!.indexOf(space)
            if (fromPosition >= 0 && fromPosition != toPosition)
                moveItem(fromPosition, toPosition)
        }
    }

    /**
     * Remove an Item
     *
     * @param position
     * @return Removed Item
     */
    fun removeItem(position: Int): Any {
        val item = mAdapterList!!.removeAt(position)
        notifyItemRemoved(position + 1)
        return item
    }

    /**
     * Add an Item
     * @param position
     * @param item
     */
    fun addItem(position: Int, item: Any) {
        mAdapterList!!.add(position, item)
        notifyItemInserted(position + 1)
    }

    /**
     * Move an Item
     * @param fromPosition
     * @param toPosition
     */
    fun moveItem(fromPosition: Int, toPosition: Int) {
        val item = mAdapterList!!.removeAt(fromPosition)
        mAdapterList!!.add(toPosition, item)
        notifyItemMoved(fromPosition + 1, toPosition + 1)
    }

}
