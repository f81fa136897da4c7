/*
 * Lists the children of a node: the active set's top node on the Protocols tab, or the chapter
 * whose uid is the argument "protocol" when SetManager.createFragment made it. Opening a child
 * pushes the fragment that shows it.
 */
package com.draritia.pppbase

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.ListFragment
import com.draritia.pppbase.models.Node

class RootChapterFragment : ListFragment() {
    private var setManager: SetManager? = null
    private var topNode: Node? = null
    private var children: List<Node> = listOf()

    fun setSetManager(setManager: SetManager?) {
        this.setManager = setManager
        topNode = null
        refresh()
    }

    fun setTopNode(node: Node) {
        topNode = node
        refresh()
    }

    fun reset() {
        DataManager.requireTabActivity().popTab(tag!!)
    }

    fun refresh() {
        val context = context ?: return
        children = topNode?.children?.mapNotNull { setManager?.getNode(it) } ?: listOf()
        listAdapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, children.map { it.title })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            setManager = DataManager.getActiveSet()
            topNode = setManager?.getNode(it.getInt("protocol"))
        }
        refresh()
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        val tag = tag ?: return
        setManager?.createFragment(children[position].id, tag)?.let {
            DataManager.requireTabActivity().pushFragment(it, tag)
        }
    }
}
