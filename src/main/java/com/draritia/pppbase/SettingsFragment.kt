/*
 * Lists the protocols of the index with their download state, and fetches the index each time it
 * comes into view. Opening a protocol makes it the active set, downloading it first when needed.
 */
package com.draritia.pppbase

import android.os.Bundle
import android.view.View
import android.widget.ListView
import androidx.fragment.app.ListFragment

class SettingsFragment : ListFragment() {
    fun refreshList() {
        val context = context ?: return
        val items = DataManager.shared().getSetMetaManagers().values.sortedBy { it.getTitle() }
        listAdapter = IndexListAdapter(context, items)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refreshList()
    }

    override fun onResume() {
        super.onResume()
        DataManager.api.fetchIndex()
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        val setMetaManager = (listAdapter as IndexListAdapter).getItem(position)!!
        val setManager = setMetaManager.getSetManager() ?: return
        DataManager.setActiveSet(setManager, false)
        // setActiveSet starts no download for a set without a table of contents yet.
        if (!setManager.isDownloaded()) {
            DownloadManager.startDownload(setMetaManager.getSetMetaId())
        }
    }
}
