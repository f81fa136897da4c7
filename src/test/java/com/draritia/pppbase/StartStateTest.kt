/*
 * The start and the kept state: the launcher activity sets DataManager up with its four tabs, and
 * app.data carries the state from one start to the next.
 */
package com.draritia.pppbase

import android.widget.ListView
import com.draritia.pppbase.AppTestSupport.idleUntil
import com.draritia.pppbase.host.DeviceKeyStore
import com.draritia.pppbase.host.WebServer
import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/**
 * JUnit makes a new instance for each test, so each test gets its own WebServer, which tearDown
 * stops together with the device key store.
 */
@RunWith(RobolectricTestRunner::class)
class StartStateTest {
    private val server: WebServer = AppTestSupport.startServer()
    /**
     * A getter, so the path is taken from the Application of the running test each time, because
     * Robolectric gives each test a new Application.
     */
    private val appData get() = File(RuntimeEnvironment.getApplication().filesDir, "app.data")

    @After
    fun tearDown() {
        server.stop()
        DeviceKeyStore.remove()
    }

    @Test
    fun startSetsUpTabsEngineAndSavesTheIndex() {
        val activity = AppTestSupport.startApp(server).get()
        // app.data appears only once the app has saved state after loading the index.
        idleUntil { appData.exists() }
        val fragments = activity.supportFragmentManager
        // The fragments registered under the four tab tags are the same instances that DataManager
        // hands out.
        assertSame(DataManager.getRootChapterFragment(), fragments.findFragmentByTag("Protocols"))
        assertSame(DataManager.getFavoritesFragment(), fragments.findFragmentByTag("Favorites"))
        assertSame(DataManager.getContactsFragment(), fragments.findFragmentByTag("Contacts"))
        assertSame(DataManager.getSettingsFragment(), fragments.findFragmentByTag("Settings"))
        assertSame(DataManager.getFlutterEngine(), FlutterEngineCache.getInstance().get("PediSTAT flutter engine"))
        // A first start with no saved set lands on the Settings tab.
        assertEquals("Settings", activity.tabHost.currentTabTag)
        assertTrue(appData.readText().contains("Pediatric Protocols"))
    }

    @Test
    fun stateComesBackOnANewStart() {
        val first = AppTestSupport.startApp(server)
        idleUntil { DataManager.shared().getSetMetaManagers().isNotEmpty() }
        // The sample set stands downloaded; the user opens it from the Settings list.
        File(AppTestSupport.sampleData, "sets/100").copyRecursively(File(appData.parentFile, "sets/100"))
        val list = DataManager.getSettingsFragment().view!!.findViewById<ListView>(android.R.id.list)
        // Row 1 of the Settings list is the sample set, and clicking it makes that set active.
        shadowOf(list).performItemClick(1)
        val old = DataManager.shared()
        // The weight is set only to show that it is not restored: the new state has it null.
        old.patientWeight = 12.5
        old.termsOfServiceVersion = "2026-02-01"
        old.setMessageIgnored("kept", true, false)
        // The entry set with a true last argument does not come back as ignored, unlike the one
        // set with false.
        old.setMessageIgnored("dropped", true, true)
        old.getSetMetaManager(10).setEnteredPasswordHash("ABC")
        // saveState writes app.data before the first run is torn down.
        old.saveState()
        server.stop()
        // The server is stopped and the activity destroyed, so the second start runs without a
        // server and reads everything from app.data.
        first.pause().stop().destroy()

        val again = AppTestSupport.startApp()
        val state = DataManager.shared()
        // The second start loads a new DataManager from the file.
        assertNotSame(old, state)
        assertNull(state.patientWeight)
        assertEquals("2026-02-01", state.termsOfServiceVersion)
        // The server URL comes from the saved state, since no server is passed to this start.
        assertEquals(server.url, state.useServer)
        assertTrue(state.isMessageIgnored("kept"))
        assertFalse(state.isMessageIgnored("dropped"))
        // Set ids 10 and 20 from the earlier index are kept, along with the password hash of set
        // 10.
        assertEquals(setOf(10, 20), state.getSetMetaManagers().keys)
        assertEquals("ABC", state.getSetMetaManager(10).getEnteredPasswordHash())
        assertEquals(100, DataManager.getActiveSet()!!.getDocumentSet().getId())
        // With an active set restored, the start lands on Protocols instead of Settings.
        assertEquals("Protocols", again.get().tabHost.currentTabTag)
    }

    @Test
    fun corruptStateResets() {
        appData.parentFile!!.mkdirs()
        // Truncated JSON, so parsing app.data fails at start.
        appData.writeText("{\"_setMetaManagers\": [")
        // A per-set user data file, which the reset is expected to delete.
        File(appData.parentFile, "userdata_10.json").writeText("{}")
        AppTestSupport.startApp()
        // The reset leaves no set meta managers, deletes the per-set files and shows the
        // corrupted-state alert.
        assertTrue(DataManager.shared().getSetMetaManagers().isEmpty())
        assertFalse(File(appData.parentFile, "userdata_10.json").exists())
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(dialog.message.contains("State is corrupted. Resetting app data"))
    }
}
