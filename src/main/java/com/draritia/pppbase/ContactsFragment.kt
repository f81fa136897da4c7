/*
 * Shows the contacts of the active set through ContactListAdapter, with the user's notes on them.
 */
package com.draritia.pppbase

import android.os.Bundle
import android.view.View
import androidx.fragment.app.ListFragment
import com.draritia.pppbase.models.Contact

class ContactsFragment : ListFragment() {
    private var setMetaManager: SetMetaManager? = null

    /**
     * Refreshes at once, so the new contacts show if the view already exists.
     */
    fun setSetMetaManager(setMetaManager: SetMetaManager?) {
        this.setMetaManager = setMetaManager
        refresh()
    }

    fun reset() {
        refresh()
    }

    private fun refresh() {
        // Before the fragment is attached there is no context, so nothing is built until
        // onViewCreated calls this again.
        val context = context ?: return
        // Without a set meta manager the list gets no adapter; a set meta manager without a set
        // manager shows an empty list.
        listAdapter = setMetaManager?.let {
            ContactListAdapter(context, R.layout.listview_contact, it.getUserSuppliedData().contactNotes,
                it.getSetManager()?.getContacts() ?: listOf<Contact>())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refresh()
    }
}
