/*
 * What Util offers: queued messages, terms of service, the restricted password, the fatal error
 * report and the utilities. The file name must not hold "Util":
 * logErrorWithStack skips such frames in search of the caller.
 */
package com.draritia.pppbase

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Environment
import android.widget.EditText
import android.widget.ListView
import com.draritia.pppbase.AppTestSupport.idle
import com.draritia.pppbase.AppTestSupport.idleUntil
import com.draritia.pppbase.host.DeviceKeyStore
import com.draritia.pppbase.models.SetMeta
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.util.zip.ZipFile
import javax.imageio.ImageIO

/**
 * Each test gets its own WebServer, and tearDown stops it and removes the device key store.
 */
@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private val server = AppTestSupport.startServer()

    @After
    fun tearDown() {
        server.stop()
        DeviceKeyStore.remove()
    }

    /**
     * Robolectric's latest alert dialog, whichever activity showed it.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    private fun text(d: AlertDialog) = shadowOf(d).message.toString()

    private fun click(d: AlertDialog, button: Int) {
        d.getButton(button).performClick()
        // Idling after the click runs the posted work, including showing the next queued dialog.
        idle()
    }

    // Starts the app on the sample index with the sample set downloaded, prepared and opened.
    private fun openSampleSet(): TabsFragmentActivity {
        val activity = AppTestSupport.startApp(server).get()
        idleUntil { DataManager.shared().getSetMetaManagers().isNotEmpty() }
        // Copies the sample set into filesDir as if it had been downloaded; prepare then readies
        // it before row 1 of the Settings list opens it.
        File(AppTestSupport.sampleData, "sets/100").copyRecursively(File(activity.filesDir, "sets/100"))
        DataManager.shared().getSetMetaManager(10).prepare()
        shadowOf(DataManager.getSettingsFragment().view!!.findViewById<ListView>(android.R.id.list)).performItemClick(1)
        return activity
    }

    @Test
    fun messagesShowOneAtATimeAcrossActivities() {
        val start = AppTestSupport.startApp()
        // Two messages are queued before idling; only one shows at a time, and the second appears
        // only after the first is clicked.
        Util.queueMessageDialog(R.string.Warning, "first", null, false, false, false, false)
        Util.showMessage(R.string.message, R.string.Outdated_data, null, false, true, false, false)
        // In the release build type this produces no dialog; the same call after setBuildType
        // does.
        Util.debugLog("release builds show no debug text")
        idle()
        assertEquals("first", text(dialog()))
        click(dialog(), BUTTON_POSITIVE)
        val outdated = Util.formatString(R.string.Outdated_data)
        assertEquals(outdated, text(dialog()))
        // The neutral button records the message as ignored in app.data, so the same showMessage
        // call then returns false and shows nothing.
        click(dialog(), BUTTON_NEUTRAL)
        assertFalse(dialog().isShowing)
        assertTrue(Util.getFile("app.data", Util.StorageLocation.Internal).readText().contains(outdated))
        assertFalse(Util.showMessage(R.string.message, R.string.Outdated_data, null, false, true, false, false))

        Util.logError("broken")
        idle()
        val error = dialog()
        // Pausing the activity dismisses the error dialog while it is still pending.
        start.pause()
        assertFalse(error.isShowing)
        Util.setBuildType(Util.getDebugVersionCode())
        Util.debugLog("debug text")
        val next = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Making another activity visible shows the pending error again as a new dialog on it.
        Util.setVisibleActivity(next)
        idle()
        assertNotSame(error, dialog())
        assertEquals("Error", shadowOf(dialog()).title)
        // Only the end of the message is fixed; the prefix before the colon is not checked.
        assertTrue(text(dialog()).endsWith(":broken"))
        click(dialog(), BUTTON_NEGATIVE)
        // The negative button starts a chooser whose EXTRA_INTENT holds the mail, with subject
        // Error and a body carrying the version.
        val mail = shadowOf(next).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Error", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("VERSION: 3.1.0"))
        // The debug text queued after the switch to the debug build shows once the error is gone.
        assertTrue(text(dialog()).endsWith(":debug text"))
    }

    @Test
    fun termsOfServiceWaitForAcceptOrDecline() {
        AppTestSupport.startApp()
        val state = DataManager.shared()
        state.termsOfService = "Read me."
        state.termsOfServiceVersion = "2026-03-01"
        val calls = mutableListOf<String>()
        // Both calls come before any answer, so a single dialog serves them, and accepting it runs
        // both accept callbacks in call order.
        Util.showTermsOfService({ _, _ -> calls += "a1" }, { _, _ -> calls += "d1" })
        Util.showTermsOfService({ _, _ -> calls += "a2" }, { _, _ -> calls += "d2" })
        val terms = dialog()
        // The message is "Effective ", the version, a blank line, then the terms text.
        assertEquals("Effective 2026-03-01\n\nRead me.", text(terms))
        assertEquals("I Don't Accept", terms.getButton(BUTTON_NEGATIVE).text)
        assertFalse(terms.getButton(BUTTON_POSITIVE).isEnabled)
        // The accept button is enabled only after three seconds of main-looper time.
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertTrue(terms.getButton(BUTTON_POSITIVE).isEnabled)
        click(terms, BUTTON_POSITIVE)
        assertEquals(listOf("a1", "a2"), calls)
        // Accepting stores the shown version as the accepted one.
        assertEquals("2026-03-01", state.acceptedTOSVersion)

        Util.showTermsOfService({ _, _ -> calls += "a3" }, { _, _ -> calls += "d3" })
        // Once accepted, the negative button reads Cancel and accept is enabled at once; Cancel
        // runs only the decline callback d3.
        assertEquals("Cancel", dialog().getButton(BUTTON_NEGATIVE).text)
        assertTrue(dialog().getButton(BUTTON_POSITIVE).isEnabled)
        click(dialog(), BUTTON_NEGATIVE)
        Util.setVisibleActivity(null)
        // With no visible activity, no dialog is shown and the decline callback runs at once with
        // a null dialog and -1, so a4 never runs.
        Util.showTermsOfService({ _, _ -> calls += "a4" }, { d, which -> calls += "d4 $d $which" })
        assertEquals(listOf("a1", "a2", "d3", "d4 null -1"), calls)
    }

    @Test
    fun restrictedPasswordAsksUntilRight() {
        openSampleSet()
        val meta = DataManager.shared().getSetMetaManager(10)
        // false while the set's password has not been entered; the call also shows a dialog
        // holding an EditText.
        assertFalse(Util.promptPassword(R.string.message))
        fun enter(password: String) {
            (shadowOf(dialog()).view as EditText).setText(password)
            click(dialog(), BUTTON_POSITIVE)
        }
        enter("wrong")
        // A wrong entry shows another message and stores no hash.
        assertEquals(Util.formatString(2131820858), text(dialog()))
        enter("secret")
        // The entered password is kept as an uppercase hex hash, which is the check promptPassword
        // passes afterwards.
        assertEquals("2BB55716C50F5EA36B72593E691495A358154FF7F9628F40D2967FAF59F99F55", meta.getEnteredPasswordHash())
        assertEquals(Util.formatString(2131820860), ShadowToast.getTextOfLatestToast())
        assertTrue(Util.promptPassword(R.string.message))
        // The hash is also saved in app.data.
        assertTrue(Util.getFile("app.data", Util.StorageLocation.Internal).readText().contains(meta.getEnteredPasswordHash()!!))

        // The SHA-256 hash comes first; the MD5 one counts only without it; no hash, no mismatch.
        val md5 = "5EBE2294ECD0E0F08EAB7690D2A6EE69"
        val legacy = SetMetaManager(SetMeta(1, "Old", restrictions = SetMeta.Restrictions(null, md5)))
        assertTrue(Util.isPasswordMismatch(legacy))
        legacy.restrictedMD5Entered = md5.lowercase()
        // The MD5 comparison ignores case.
        assertFalse(Util.isPasswordMismatch(legacy))
        val both = SetMetaManager(SetMeta(2, "Both", restrictions = SetMeta.Restrictions("AB", md5)))
        both.restrictedMD5Entered = md5
        // With both hashes set, only the SHA-256 one is checked, so a matching MD5 entry still
        // counts as a mismatch.
        assertTrue(Util.isPasswordMismatch(both))
        assertFalse(Util.isPasswordMismatch(SetMetaManager(SetMeta(3, "Open"))))
    }

    @Test
    fun fatalErrorOffersTheDebugArchive() {
        val activity = openSampleSet()
        File(activity.filesDir, "notes.txt.bak").writeText("n")
        // A second fatal error while one is shown is dropped, so only the first message appears.
        Util.showFatalError("disk on fire")
        Util.showFatalError("only the first is shown")
        idle()
        val fatal = dialog()
        assertEquals("Fatal Error", shadowOf(fatal).title)
        assertTrue(text(fatal).startsWith("FATAL ERROR: ") && text(fatal).contains(":disk on fire\n"))
        assertEquals("Quit", fatal.getButton(BUTTON_POSITIVE).text)
        assertEquals("E-Mail", fatal.getButton(BUTTON_NEGATIVE).text)
        // Exactly one debugArchive file is written to filesDir.
        val archive = activity.filesDir.listFiles()!!.single { it.name.startsWith("debugArchive") }
        ZipFile(archive).use { zip ->
            val names = zip.entries().toList().map { it.name }
            // The archive holds app.data, backup files and the set's toc.plist, but no PDFs and
            // not itself.
            assertTrue(names.containsAll(listOf("app.data", "notes.txt.bak", "sets/100/toc.plist", "exclusionsList.txt")))
            assertFalse(names.any { it.endsWith(".pdf") || it.startsWith("debugArchive") })
            val excluded = zip.getInputStream(zip.getEntry("exclusionsList.txt")).reader().readText()
            // Each left-out PDF is listed in exclusionsList.txt by its path, one per line.
            assertTrue(excluded.contains("sets/100/chapter1.pdf\n"))
        }
        // What E-Mail does before it quits the process.
        Util.sendEmail("support@helpdesk.example", "Fatal Error", text(fatal), true, archive.path)
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.parse("content://com.draritia.pppbase.fileprovider/cache/" + archive.name),
            mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertTrue(File(activity.cacheDir, archive.name).exists())
        // The body names the active protocol set with its version.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Active Protocol: Pediatric Protocols (2026.1)"))
    }

    @Test
    fun filesAndStorage() {
        val start = AppTestSupport.startApp()
        val files = start.get().filesDir
        assertNull(Util.getFile(null, Util.StorageLocation.Internal))
        // An absolute path is returned as it is, whatever the location.
        assertEquals(File("/abs/x"), Util.getFile("/abs/x", Util.StorageLocation.Cache))
        assertEquals(File(files, "a"), Util.getFile("a", Util.StorageLocation.Internal))
        assertEquals(File(start.get().cacheDir, "a"), Util.getFile("a", Util.StorageLocation.Cache))
        assertEquals(File(start.get().getExternalFilesDir(null), "a"), Util.getFile("a", Util.StorageLocation.External))
        assertEquals(Util.StorageLocation.Internal, Util.chooseStorageLocation(0))
        // Long.MAX_VALUE yields a location for which getFile returns null and shows an error
        // naming the location None.
        assertNull(Util.getFile("a", Util.chooseStorageLocation(Long.MAX_VALUE)))
        idle()
        assertTrue(text(dialog()).endsWith(":Attempting to get file with storage location None."))

        val top = File(files, "tree/top.txt")
        val deep = File(files, "tree/sub/deep.txt")
        deep.parentFile!!.mkdirs()
        top.writeText("t")
        deep.writeText("d")
        // Without recursion only the top-level file is listed, not the subdirectory; a plain file
        // lists as itself, and a missing path gives null.
        assertEquals(listOf(top), Util.listFilesRecursive(top.parentFile, false))
        assertEquals(setOf(top, deep), Util.listFilesRecursive(top.parentFile, true).toSet())
        assertEquals(listOf(top), Util.listFilesRecursive(top, true))
        assertNull(Util.listFilesRecursive(File(files, "none"), true))
        Util.deleteRecursive(top.parentFile, true)
        assertFalse(top.parentFile!!.exists())

        // Sets the storage state and sends the media broadcast, so Util's receiver updates its
        // readable flag.
        fun storage(state: String, action: String) {
            ShadowEnvironment.setExternalStorageState(state)
            start.get().sendBroadcast(Intent(action, Uri.parse("file:///sdcard")))
            idle()
        }
        storage(Environment.MEDIA_UNMOUNTED, Intent.ACTION_MEDIA_UNMOUNTED)
        assertNull(Util.getFile("a", Util.StorageLocation.LegacyExternal))
        storage(Environment.MEDIA_MOUNTED_READ_ONLY, Intent.ACTION_MEDIA_MOUNTED)
        // A read-only mount still counts as readable.
        assertTrue(Util.externalStorageReadable)
        start.pause().stop().destroy()
        storage(Environment.MEDIA_REMOVED, Intent.ACTION_MEDIA_REMOVED)
        // After the activity is destroyed, the removal broadcast no longer changes the flag.
        assertTrue(Util.externalStorageReadable)
    }

    @Test
    fun argumentsAndBuildFacts() {
        AppTestSupport.startApp()
        // Whitespace splits arguments; straight or curly quotes group words, with inner whitespace
        // runs folded to one space; empty quotes give nothing; an unclosed quote runs to the end.
        assertEquals(listOf("go", "a b", "c", "d e"), Util.splitArguments("go \u201ca \t b\u201d c \"\" \"d  e"))
        assertEquals("pppbase", Util.getFlavorName())
        assertEquals("3.1.0", Util.getVersionString())
        assertEquals(-1, Util.getTargetValue())
        assertNull(Util.getTosOverride())
        assertNull(Util.getTosPreface())
    }

    @Test
    fun linksNetworkAndImages() {
        val activity = openSampleSet()
        Util.showGooglePlayDialog(R.string.update_available, "Get it", "market://details?id=x")
        assertEquals("Get it", text(dialog()))
        click(dialog(), BUTTON_POSITIVE)
        assertEquals(Uri.parse("market://details?id=x"), shadowOf(activity).nextStartedActivity.data)
        // checkActivities(true) makes starting an unresolvable intent throw, which openUrl turns
        // into the invalid-link toast.
        shadowOf(activity.application).checkActivities(true)
        Util.openUrl("nothing:here")
        assertEquals("Invalid URL in link.", ShadowToast.getTextOfLatestToast())

        val network = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // A connected Wi-Fi network makes both checks true; no active network makes both false.
        assertTrue(Util.isConnected() && Util.isNetworkAvailable())
        network.setActiveNetworkInfo(null)
        assertFalse(Util.isConnected() || Util.isNetworkAvailable())

        ImageIO.write(BufferedImage(200, 400, BufferedImage.TYPE_INT_RGB), "png",
            File(DataManager.requireActiveSet().getDirectory(), "tall.png"))
        // The larger side is scaled to the limit: 200x400 at 100 gives 400/100 = 4, so 50x100. A
        // limit of 500 leaves the image at 200x400, and a missing file gives null.
        assertEquals(android.graphics.Rect(0, 0, 50, 100), Util.loadScaledDrawable("tall.png", 100).bounds)
        assertEquals(android.graphics.Rect(0, 0, 200, 400), Util.loadScaledDrawable("tall.png", 500).bounds)
        assertNull(Util.loadScaledDrawable("none.png", 100))
    }
}
