/*
 * Jobs on DataManager's state, each run from the app's start on input written before it: the
 * property-list import, the version migrations, index merges, app messages, dropping restricted
 * data and opening a set from the Settings list.
 */
package com.draritia.pppbase

import android.net.ConnectivityManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.draritia.pppbase.AppTestSupport.idle
import com.draritia.pppbase.AppTestSupport.idleUntil
import com.draritia.pppbase.AppTestSupport.sampleData
import com.draritia.pppbase.AppTestSupport.startApp
import com.draritia.pppbase.host.DeviceKeyStore
import com.draritia.pppbase.host.WebServer
import com.squareup.moshi.Moshi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DataJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Stays null in tests that start no server, so tearDown stops one only when a test served
     * data.
     */
    private var server: WebServer? = null
    private lateinit var data: File
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * filesDir is where the app keeps state.plist, app.data and the sets folders these tests write
     * to and check.
     */
    private val files get() = app.filesDir

    @After fun tearDown() {
        // startApp installs the device key store, so it is removed after each test, whether or not
        // a server was started.
        server?.stop()
        DeviceKeyStore.remove()
    }

    // The sample data with another index.json (and set folders copied from set 100), served.
    private fun serve(index: String? = null, vararg sets: Int): WebServer {
        // The sample data is copied into a fresh folder so a test can rewrite index.json or add
        // set folders without touching stubs/sample-data.
        data = tmp.newFolder()
        sampleData.copyRecursively(data)
        // Each extra set id gets a copy of set 100's files. For example, serve(null, 101) serves
        // sets/101 with the same files as sets/100.
        sets.forEach { set(File(data, "sets/$it")) }
        // With no index given, the copied sample index.json is served unchanged.
        index?.let { File(data, "index.json").writeText(it) }
        return WebServer(data).start().also { server = it }
    }

    private fun set(dir: File) = File(sampleData, "sets/100").copyRecursively(dir)

    private fun offline() =
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    private fun plist(body: String) = File(files, "state.plist").writeText(
        "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict>$body</dict></plist>")

    private fun index(metas: String, sets: String, regions: String = "") =
        """{"setMetas":[$metas],"sets":[$sets],"regions":[$regions]}"""

    // Fetches the served index again, as the Settings list does when it resumes.
    private fun merge(json: String) {
        File(data, "index.json").writeText(json)
        val before = DataManager.shared().appMessages
        // Fetches the index that was just rewritten, as the Settings list does on resume.
        DataManager.api.fetchIndex()
        // appMessages is compared by identity, so the wait ends once the fetch assigns a new
        // object, even one equal in content to the old one.
        idleUntil { DataManager.shared().appMessages !== before }
    }

    /**
     * Sorting makes the checks independent of the order in which the dialogs were queued.
     */
    private fun dialogs() = AppTestSupport.dialogs().sorted()

    @Test fun importsOldState() {
        offline()
        set(File(files, "sets/100"))
        plist("""<key>categories</key><array><string>NE</string><string>SW</string></array>
            <key>categoriesLong</key><array><string>Northeast</string><string>Southwest</string></array>
            <key>protocolList</key><array>
            <dict><key>pk</key><integer>100</integer><key>setMetaId</key><integer>10</integer>
            <key>name</key><string>Peds</string><key>version</key><string>1</string>
            <key>downloaded</key><true/><key>passwordHash</key><string>AB</string></dict>
            <dict><key>pk</key><integer>200</integer><key>setMetaId</key><integer>20</integer>
            <key>name</key><string>Adult</string></dict></array>
            <key>useServer</key><string>http://127.0.0.1:9/</string><key>showUserAccount</key><true/>
            <key>TOSVersion</key><string>2020-01-01</string><key>chosen</key><integer>10</integer>""")
        val activity = startApp().get()
        val dm = DataManager.shared()
        // The old plist is deleted once its contents are imported, so the import does not run
        // again on the next start.
        assertFalse(File(files, "state.plist").exists())
        assertEquals(listOf("NE", "SW"), dm.getSortedRegions().map { it.getShortName() })
        // Region ids follow the position in categories: NE is 0 and SW is 1.
        assertEquals(1, dm.getRegionID("SW"))
        assertEquals("http://127.0.0.1:9/", dm.useServer)
        assertTrue(dm.showUserAccount)
        assertEquals("2020-01-01", dm.termsOfServiceVersion)
        assertEquals("AB", dm.getSetMetaManager(10).getRestrictions().getPasswordHash())
        assertEquals(100, dm.getSetManager(10)!!.getDocumentSet().getId())
        // Set 200 has no downloaded flag in the plist, so no set manager is made for set meta 20.
        assertNull(dm.getSetManager(20))
        // chosen names set meta 10, so its set becomes the active set and the app opens on the
        // Protocols tab.
        assertSame(dm.getSetManager(10), DataManager.getActiveSet())
        assertEquals("Protocols", activity.tabHost.currentTabTag)
        // A clean import shows no dialog at all.
        assertEquals(listOf<String>(), dialogs())
    }

    // A plist that parses but lacks the required "chosen" resets everything, also on the next start.
    @Test fun corruptOldStateResets() {
        offline()
        // This file is unrelated to the plist. Its removal below shows that the reset clears the
        // whole files directory, not only the state files.
        File(files, "junk").writeText("x")
        plist("""<key>categories</key><array/><key>categoriesLong</key><array/>
            <key>protocolList</key><array/><key>showUserAccount</key><true/>""")
        startApp()
        assertFalse(File(files, "junk").exists() || File(files, "state.plist").exists())
        assertFalse(DataManager.shared().showUserAccount)
        assertTrue(dialogs().single().endsWith("State is corrupted. Resetting app data."))
        // A second start on the reset state must not bring back the old flag, which shows the
        // reset state was saved.
        startApp()
        assertFalse(DataManager.shared().showUserAccount)
    }

    /**
     * Builds one entry of _setManagers's sibling map _setMetaManagers, keyed by set meta id, with
     * a set manager holding the given set id.
     */
    private fun manager(meta: Int, name: String, set: Int) = """"$meta":{"setMeta":{"id":$meta,"name":"$name"},
        "singularSetManager":{"documentSet":{"id":$set,"setMetaId":$meta,"name":"$name","version":"1"}}}"""

    // Blockstore fails here with status 17, which the migration must take without an error dialog.
    @Test fun migratesFromOldVersion() {
        offline()
        // The key store must be in place before a MasterKey can be built for the encrypted
        // preferences below.
        DeviceKeyStore.install()
        EncryptedSharedPreferences.create(app, "shared_preferences.xml", MasterKey.Builder(app)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
            .edit().putString("credentials", "user:pass").commit()
        set(File(files, "100"))
        set(File(files, "0"))
        // app.data carries appVersionCode 20450, which is below the current code, so the migration
        // runs.
        File(files, "app.data").writeText("""{"appVersionCode":20450,"_setMetaManagers":{
            ${manager(10, "Peds", 100)},${manager(20, "Adult", 0)}}}""")
        startApp()
        // Set 100 is moved under sets/, and its plain files/100 folder is gone.
        assertTrue(File(files, "sets/100/toc.plist").exists())
        assertFalse(File(files, "100").exists() || File(files, "0").exists())
        // The Adult set, with set id 0, is not moved. It is reported as outdated instead, and that
        // is the only dialog shown.
        assertEquals(listOf("The protocol Adult is outdated. Please download its update."), dialogs())
        // The stored "user:pass" is split, with the part before the colon saved as the username in
        // SecurePrefs. The whole pair stays readable as the stored credentials.
        assertEquals("user", SecurePrefs.readString("username"))
        assertEquals("user:pass", UserAccount.getStoredCredentials())
        // The old encrypted preferences file is deleted after its credentials are copied.
        assertFalse(File(app.dataDir, "shared_prefs/shared_preferences.xml.xml").exists())
        assertEquals(30100, DataManager.shared().appVersionCode)
        // The new version code is written back to app.data, so the migration does not run again.
        assertTrue(File(files, "app.data").readText().contains("\"appVersionCode\":30100"))
    }

    @Test fun resetsDataUnderVersion20400() {
        offline()
        File(files, "app.data").writeText("""{"appVersionCode":20300,"showUserAccount":true}""")
        startApp()
        assertFalse(File(files, "app.data").exists())
        assertFalse(DataManager.shared().showUserAccount)
        // Data under 20400 is not migrated. app.data is deleted, showUserAccount falls back to
        // false, and the Outdated_data text is the single dialog.
        assertEquals(listOf(app.getString(R.string.Outdated_data)), dialogs())
    }

    /**
     * A plain Moshi map adapter reads app.data, so the keys of _setManagers come back as strings,
     * such as "100".
     */
    private fun savedSets() = (Moshi.Builder().build().adapter(Map::class.java)
        .fromJson(File(files, "app.data").readText())!!["_setManagers"] as Map<*, *>).keys

    @Test fun mergesServerIndex() {
        set(File(files, "sets/100"))
        // Set 100 is on disk and the served sample also carries set 101's folder.
        startApp(serve(null, 101))
        val dm = DataManager.shared()
        idleUntil { dm.getSetMetaManagers().isNotEmpty() }
        dialogs()
        // The sorted order puts SW before NE, although NE has id 1. The order comes from the
        // served regions, not from the ids.
        assertEquals(listOf("SW", "NE"), dm.getSortedRegions().map { it.getShortName() })
        assertEquals(1, dm.getRegionID("NE"))
        assertEquals("SW", dm.getRegion(2).getShortName())
        assertEquals(100, dm.getSetManager(10)!!.getDocumentSet().getId())
        assertNull(dm.getSetManager(20))

        val mw = """{"id":3,"shortName":"MW","longName":"Midwest","sortOrder":0}"""
        // The new index drops set meta 20 and adds 30. It offers set 101 at version 2 for set meta
        // 10 and keeps only region MW.
        merge(index("""{"id":10,"name":"Peds"},{"id":30,"name":"New"}""",
            """{"id":101,"setMetaId":10,"name":"Peds","version":"2","pubLevel":2}""", mw))
        // Regions are replaced, not merged. NE and id 1 are gone, so looking them up throws.
        assertEquals(listOf("MW"), dm.getSortedRegions().map { it.getShortName() })
        assertThrows(NoSuchElementException::class.java) { dm.getRegion(1) }
        assertThrows(NoSuchElementException::class.java) { dm.getRegionID("NE") }
        assertEquals(setOf(10, 30), dm.getSetMetaManagers().keys)
        // Set 101 is newer than the downloaded set 100, so set meta 10 is flagged for update and a
        // single "Update available" dialog follows.
        assertTrue(dm.getSetMetaManager(10).isUpdateAvailable())
        assertEquals(listOf("Update available"), dialogs())

        // Set meta 10 is now missing from the index.
        merge(index("""{"id":30,"name":"New"}""", "", mw))
        val peds = dm.getSetMetaManager(10)
        // A set meta that drops out of the index is kept and marked retired. Its downloaded set
        // stays, and the update flag is cleared because no newer set exists.
        assertTrue(peds.getSetMeta().isRetired() && peds.getSetManager()!!.isDownloaded())
        assertFalse(peds.isUpdateAvailable())
        assertEquals(listOf(app.getString(R.string.Protocol_retired, "Peds")), dialogs())
        // Only the downloaded set 100 is saved, so set 101, which was only offered, is not kept in
        // app.data.
        assertEquals(setOf("100"), savedSets())
    }

    // A message shows once its date has come; version bounds are inclusive.
    @Test fun showsAppMessages() {
        // Keeps the sample index up to its "messages" member. A new messages array and a closing
        // brace are then appended, so the rest of the sample is not needed.
        val sample = File(sampleData, "index.json").readText().substringBefore("\"messages\"")
        // Each text closes its own string and adds members. For example, "A" becomes
        // "text":"A","minVersion":30000,"maxVersion":30100, so version 30100 sits on the upper
        // bound.
        val messages = listOf("A\",\"minVersion\":30000,\"maxVersion\":30100", "B\",\"setMetaId\":20",
            "old\",\"maxVersion\":30099", "new\",\"minVersion\":30101", "off\",\"active\":false",
            "set\",\"setMetaId\":10").map { """{"date":"2000-01-01T00:00:00.000Z","text":"$it}""" } +
            """{"date":"2099-01-01T00:00:00.000Z","text":"future"}"""
        startApp(serve(sample + "\"messages\":" + messages + "}"))
        val dm = DataManager.shared()
        idleUntil { dm.appMessages != null }
        // Only A and B are shown. "old" and "new" fall outside the version bounds, "off" is
        // inactive, "set" is not shown, and "future" is dated 2099.
        assertEquals(listOf("A", "B"), dialogs())
        dm.setMessageIgnored("A", true, false)
        dm.setMessageIgnored("B", true, true)
        // With both shown messages ignored, showAppMessages returns false. After
        // resetIgnoredMessages it returns true, and the same two appear again.
        assertFalse(dm.showAppMessages())
        dm.resetIgnoredMessages()
        assertTrue(dm.showAppMessages())
        assertEquals(listOf("A", "B"), dialogs())
    }

    @Test fun deletesRestrictedData() {
        val locked = """"restrictions":{"passwordHash":"AB"}"""
        // Set ids are ten times the set meta ids: 100 for 10, 200 for 20 and 300 for 30. Set metas
        // 10 and 30 carry a password hash, but 30 also has a publicLevel.
        startApp(serve(index("""{"id":10,"name":"Locked",$locked},{"id":20,"name":"Part"},
            {"id":30,"name":"Open","publicLevel":"p",$locked}""", listOf(100, 200, 300)
            .joinToString { """{"id":$it,"setMetaId":${it / 10},"name":"S","version":"1"}""" }), 200, 300))
        set(File(files, "sets/100"))
        set(File(files, "sets/300"))
        // Set 200 exists on disk with only one file, chapter1.pdf.
        File(files, "sets/200").mkdirs()
        File(files, "sets/200/chapter1.pdf").writeText("part")
        val dm = DataManager.shared()
        // Waits for the served index, so all three set metas are known before the deletion.
        idleUntil { dm.getSetMetaManagers().size == 3 }
        dm.deleteRestrictedDataIfNeeded(true)
        // The locked set 100 and the one-file set 200 are both removed. Set 300 is kept in full.
        assertFalse(File(files, "sets/100").exists() || File(files, "sets/200").exists())
        assertTrue(File(files, "sets/300/toc.plist").exists())
        // Only the locked set meta is named in the dialog, although set 200's folder was removed
        // too.
        assertEquals(listOf(app.getString(R.string.Because_you_are_not, "Locked")), dialogs())
    }

    // Opened from the Settings list the Settings tab stays, as setActiveSet says; from another tab it switches.
    @Test fun opensSetFromSettingsList() {
        val activity = startApp(serve()).get()
        idleUntil { DataManager.shared().getSetMetaManagers().isNotEmpty() }
        dialogs()
        val list = DataManager.getSettingsFragment().listView
        // Finds the row by title rather than by position, so the order of the Settings list does
        // not matter.
        val row = (0 until list.count).single { (list.adapter.getItem(it) as SetMetaManager).getTitle() == "Pediatric Protocols" }
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
        // Right after the click the download has only started. There is no active set yet, the tab
        // is still Settings, and a progress entry exists for set meta 10.
        assertNull(DataManager.getActiveSet())
        assertEquals("Settings", activity.tabHost.currentTabTag)
        assertNotNull(DownloadManager.getProgress(10))
        idleUntil { DataManager.getActiveSet() != null }
        val chapters = DataManager.getRootChapterFragment().listAdapter!!
        assertEquals(listOf("Airway", "Breathing", "Circulation"), (0 until chapters.count).map { chapters.getItem(it) })

        val set = DataManager.getActiveSet()!!
        // Marks the open set retired and updatable so that opening it again raises both notices.
        set.getSetMetaManager().getSetMeta().setRetired(true)
        set.getSetMetaManager().setUpdateAvailable(true)
        activity.tabHost.setCurrentTabByTag("Favorites")
        DataManager.setActiveSet(set, false)
        // setActiveSet with false, called while another tab is current, switches to Protocols.
        assertEquals("Protocols", activity.tabHost.currentTabTag)
        // dialogs() here sorts the texts, so only the two messages are checked, not the order they
        // appeared in.
        assertEquals(listOf(app.getString(R.string.Protocol_update_available, "Pediatric Protocols"),
            app.getString(R.string.Protocol_retired, "Pediatric Protocols")), dialogs())
    }
}
