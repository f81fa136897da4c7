/*
 * Lists the nodes the user marked as favorites in the active set; opening one pushes the fragment
 * that shows it.
 */
package com.draritia.pppbase

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.ListFragment
import com.draritia.pppbase.models.Node

class FavoritesFragment : ListFragment() {
    private var setManager: SetManager? = null
    private var favorites: List<Node> = listOf()

    fun setSetManager(setManager: SetManager?) {
        this.setManager = setManager
        reloadFavorites()
    }

    fun reset() {
        // Asks the tab activity to pop the tab under this fragment's tag; tag!! throws if the
        // fragment has no tag.
        DataManager.requireTabActivity().popTab(tag!!)
        reloadFavorites()
    }

    fun reloadFavorites() {
        val context = context ?: return
        // Favorites are node uids kept in order, and a uid that the current table of contents no
        // longer has is dropped: favorites [4, 9] with only node 4 left give one row.
        favorites = setManager?.let { set ->
            set.getSetMetaManager().getUserSuppliedData().favorites.mapNotNull { set.getNode(it) }
        } ?: listOf()
        listAdapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, favorites.map { it.title })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        reloadFavorites()
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        val tag = tag ?: return
        // The node is taken from favorites, not from the adapter's titles; position indexes the
        // same list that the titles were mapped from.
        setManager?.createFragment(favorites[position].id, tag)?.let {
            DataManager.requireTabActivity().pushFragment(it, tag)
        }
    }
}
