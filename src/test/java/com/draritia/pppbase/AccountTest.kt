/*
 * The account jobs from the started app against the stand-in server: sign in, verification
 * request, acknowledgment, token check, required fields, and what access and verification let the
 * user keep and see of a restricted protocol.
 */
package com.draritia.pppbase

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.draritia.pppbase.host.DeviceKeyStore
import com.draritia.pppbase.host.WebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val temp = TemporaryFolder()
    private var server = AppTestSupport.startServer()
    private lateinit var activity: TabsFragmentActivity

    @After fun tearDown() {
        server.stop()
        DeviceKeyStore.remove()
    }

    // A new server (of other data if given) that knows the verified "user".
    private fun serve(data: File = AppTestSupport.sampleData) {
        server.stop()
        server = WebServer(data).start()
        server.addAccount("user", WebServer.Account("pw", true, listOf(10), listOf(10), false))
    }

    private fun start(data: File = AppTestSupport.sampleData) {
        serve(data)
        activity = AppTestSupport.startApp(server).get()
        AppTestSupport.idleUntil { DataManager.shared().getSetMetaManagers().isNotEmpty() }
        dialogs()
    }

    // The texts of the message dialogs shown (after waiting for one), each answered with OK.
    private fun dialogs(wait: Boolean = false): List<String> {
        if (wait) AppTestSupport.idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return AppTestSupport.dialogs()
    }

    // A dialog built with the action as its button listener, its button clicked on the Protocols tab.
    private fun click(action: (DialogInterface, Int) -> Unit) {
        activity.tabHost.setCurrentTabByTag("Protocols")
        val dialog = AlertDialog.Builder(activity).setPositiveButton("Go", action).create()
        dialog.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppTestSupport.idle()
    }

    // Runs a request whose completion gets a Boolean, checks it and returns the messages shown.
    private fun complete(expected: Boolean, request: ((Boolean) -> Unit) -> Unit): List<String> {
        var result: Boolean? = null
        request { result = it }
        AppTestSupport.idleUntil { result != null }
        assertEquals(expected, result)
        return dialogs()
    }

    @Test
    fun signInChecksAStoredTokenFirstThenTheStoredCredentials() {
        start()
        fun signIn(expected: Boolean) = complete(expected) {
            click(SignInAction(it))
            assertEquals("Settings", activity.tabHost.currentTabTag)
        }
        UserAccount.getAppManagerAccount()._username = "user"
        UserAccount.setPassword("pw")
        assertEquals(listOf<String>(), signIn(true))
        UserAccount.setPassword("wrong")
        assertEquals(listOf<String>(), signIn(true))
        DataManager.shared().useServer = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        assertTrue(signIn(false).single().startsWith("Failed to connect"))
        assertTrue(UserAccount.isUserLoggedIn())
        serve()
        DataManager.shared().useServer = server.url
        assertEquals(listOf("Revoked token"), signIn(false))
        assertFalse(UserAccount.isUserLoggedIn())
        assertEquals(listOf("Wrong username or password"), signIn(false))
        SecurePrefs.remove("credentials")
        assertEquals(listOf("You are not signed in."), signIn(false))
    }

    @Test
    fun verificationRequestReachesTheServerForTheSignedInUser() {
        start()
        click(RequestVerificationAction)
        assertEquals("Settings", activity.tabHost.currentTabTag)
        assertTrue(dialogs(true).single().endsWith("Verification request failed: Not signed in"))
        complete(true) { UserAccount.signIn("user", "pw", false, it) }
        click(RequestVerificationAction)
        assertEquals(listOf("Your verification request was sent."), dialogs(true))
        assertEquals(listOf("user"), server.verificationRequests)
    }

    @Test
    fun acknowledgmentNeedsAcceptedCredentialsAndAKnownSet() {
        start()
        val setManager = DataManager.shared().getSetManager(10)!!
        fun submit(expected: Boolean, password: String, setPK: Int) = complete(expected) {
            setManager.acknowledged = true
            click(AcknowledgmentSubmitAction(EditText(activity).apply { setText("user") },
                EditText(activity).apply { setText(password) }, setPK, setManager, it))
        }
        assertEquals(listOf(activity.getString(R.string.commentCredentialsSaved)), submit(true, "pw", 100))
        assertEquals(listOf("user 100"), server.acknowledgments)
        assertEquals(listOf("Wrong username or password"), submit(false, "", 100))
        assertFalse(setManager.acknowledged)
        assertEquals(listOf("No document set 999"), submit(false, "pw", 999))
        assertFalse(setManager.acknowledged)
        assertEquals(1, server.acknowledgments.size)
        val state = File(activity.filesDir, "app.data").apply { delete() }
        setManager.acknowledged = true
        RefuseAcknowledgmentAction(setManager)()
        assertTrue(state.readText().contains("\"acknowledged\":false"))
    }

    @Test
    fun tokenCheckClearsARevokedTokenAndFetchesInfoForAValidOne() {
        start()
        complete(true) { done -> UserAccount.submitCredentials("user", "pw") { ok, _ -> done(ok) } }
        assertFalse(UserAccount.hasAccess(10))
        val answers = mutableListOf<String>()
        TokenValidityHandler { ok, message -> answers += "$ok $message" }(true)
        AppTestSupport.idleUntil { answers.size == 1 }
        assertTrue(UserAccount.hasAccess(10))
        TokenValidityHandler { ok, message -> answers += "$ok $message" }(false)
        AppTestSupport.idleUntil { answers.size == 2 }
        assertEquals(listOf("true ", "false Revoked token"), answers)
        assertFalse(UserAccount.isUserLoggedIn())
        assertFalse(UserAccount.hasAccess(10))
    }

    @Test
    fun requiredFieldsEnableTheTargetOnlyWhileAllHaveText() {
        val context = RuntimeEnvironment.getApplication()
        val button = Button(context).apply { isEnabled = false }
        RequiredFieldWatcher(button).watch()
        assertTrue(button.isEnabled)
        val (a, b) = List(2) { EditText(context) }
        RequiredFieldWatcher(button).watch(a, b)
        assertFalse(button.isEnabled)
        a.setText("x")
        assertFalse(button.isEnabled)
        b.setText("y")
        assertTrue(button.isEnabled)
        a.setText("")
        assertFalse(button.isEnabled)
    }

    @Test
    fun accessKeepsRestrictedDataAndVerificationShowsIt() {
        val data = temp.newFolder().also { AppTestSupport.sampleData.copyRecursively(it) }
        File(data, "index.json").apply { writeText(readText().replace("\"publicLevel\": \"public\", \"publicLevelName\": \"Public\",", "")) }
        start(data)
        server.addAccount("access", WebServer.Account("pw", false, listOf(), listOf(10), false))
        server.addAccount("verified", WebServer.Account("pw", true, listOf(10), listOf(), false))
        complete(false) { UserAccount.signIn("access", "pw", false, it) }
        val setManager = DataManager.shared().getSetManager(10)!!
        DownloadManager.startDownload(10)
        AppTestSupport.idleUntil { DataManager.getActiveSet() === setManager }
        // The restricted contact's numbers and summary, where shown.
        fun restrictedContact(): List<String?> {
            activity.tabHost.setCurrentTabByTag("Contacts")
            AppTestSupport.idle()
            val row = (DataManager.getContactsFragment().listAdapter as ContactListAdapter).getView(1, null, FrameLayout(activity))
            return listOf(R.id.text_numbers, R.id.text_summary).map { id ->
                row.findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString() }
        }
        assertEquals(listOf(null, activity.getString(R.string.text_placeholder_hidden)), restrictedContact())
        assertFalse(Util.promptPassword(R.string.message))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        DataManager.shared().deleteRestrictedDataIfNeeded(true)
        assertEquals(listOf<String>(), dialogs())
        assertTrue(setManager.isDownloaded())
        complete(true) { UserAccount.signIn("verified", "pw", false, it) }
        assertEquals(listOf("Direct: 555-0199", null), restrictedContact())
        assertTrue(Util.promptPassword(R.string.message))
        DataManager.shared().deleteRestrictedDataIfNeeded(true)
        assertEquals(listOf(activity.getString(R.string.Because_you_are_not, "Pediatric Protocols")), dialogs())
        assertFalse(setManager.isDownloaded())
    }
}
