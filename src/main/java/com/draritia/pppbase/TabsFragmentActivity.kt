/*
 * The launcher activity: four tabs (Protocols, Favorites, Contacts, Settings), each showing its
 * fragment under the tab's tag, with fragments pushed on top of a tab by pushFragment. It hands
 * the fragments to DataManager.setup and tells Util when it is visible, so that queued message
 * dialogs show on it.
 */
package com.draritia.pppbase

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TabHost
import android.widget.TabWidget
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

class TabsFragmentActivity : FragmentActivity() {
    lateinit var tabHost: TabHost
    private val containers = mutableMapOf<String, Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fragments are made anew on every start, since DataManager.setup takes these instances.
        super.onCreate(null)
        tabHost = TabHost(this, null)
        val content = FrameLayout(this).apply { id = android.R.id.tabcontent }
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(TabWidget(this).apply { id = android.R.id.tabs })
        column.addView(content, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        tabHost.addView(column)
        setContentView(tabHost)
        tabHost.setup()

        val rootChapterFragment = RootChapterFragment()
        val favoritesFragment = FavoritesFragment()
        val contactsFragment = ContactsFragment()
        val settingsFragment = SettingsFragment()
        val transaction = supportFragmentManager.beginTransaction()
        mapOf<String, Fragment>("Protocols" to rootChapterFragment, "Favorites" to favoritesFragment,
            "Contacts" to contactsFragment, "Settings" to settingsFragment).forEach { (tag, fragment) ->
            val container = FrameLayout(this).apply { id = View.generateViewId() }
            content.addView(container)
            containers[tag] = container.id
            tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tag).setContent(container.id))
            transaction.add(container.id, fragment, tag)
        }
        transaction.commitNow()

        DataManager.setup(this, rootChapterFragment, favoritesFragment, contactsFragment, settingsFragment)
        Util.registerStorageReceiver()
    }

    override fun onResume() {
        super.onResume()
        Util.setVisibleActivity(this)
    }

    override fun onPause() {
        Util.setVisibleActivity(null)
        super.onPause()
    }

    override fun onDestroy() {
        Util.unregisterStorageReceiver()
        super.onDestroy()
    }

    // Shows the fragment in place of the tab's current one; Back returns to it.
    fun pushFragment(fragment: Fragment, tag: String) {
        supportFragmentManager.beginTransaction()
            .replace(containers[tag]!!, fragment, tag)
            .addToBackStack(tag)
            .commit()
        tabHost.setCurrentTabByTag(tag)
    }

    // Returns the tab to its first fragment.
    fun popTab(tag: String) {
        if (!supportFragmentManager.isStateSaved) {
            supportFragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }
}
