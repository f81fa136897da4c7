/*
 * A row per protocol of the index: its title and whether it is downloading, downloaded, has an
 * update or is retired.
 */
package com.draritia.pppbase

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class IndexListAdapter(context: Context, items: List<SetMetaManager>) :
    ArrayAdapter<SetMetaManager>(context, android.R.layout.simple_list_item_1, items) {

    /**
     * The status is picked in priority order: a running download comes first, then retired, update
     * and downloaded, so a retired set that is downloading at 40% shows Downloading 40%.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast holds because simple_list_item_1 is a single TextView.
        val view = super.getView(position, convertView, parent) as TextView
        val setMetaManager = getItem(position)!!
        val progress = DownloadManager.getProgress(setMetaManager.getSetMetaId())
        val status = when {
            progress != null -> "Downloading $progress%"
            setMetaManager.getSetMeta().isRetired() -> "Retired"
            setMetaManager.isUpdateAvailable() -> "Update available"
            setMetaManager.getSetManager()?.isDownloaded() == true -> "Downloaded"
            else -> "Not downloaded"
        }
        // Title and status share one TextView, split by a newline.
        view.text = "${setMetaManager.getTitle()}\n$status"
        return view
    }
}
