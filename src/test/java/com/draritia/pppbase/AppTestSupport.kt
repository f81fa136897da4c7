/*
 * What the tests share: the host's parts (the device key store and the stand-in web server on
 * 127.0.0.1), fresh static state for each test, and the app started from its launcher activity.
 */
package com.draritia.pppbase

import android.content.DialogInterface
import android.os.Looper
import com.draritia.pppbase.host.DeviceKeyStore
import com.draritia.pppbase.host.WebServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

object AppTestSupport {
    val sampleData = File("stubs/sample-data")

    // The Robolectric sandbox keeps static fields from one test to the next.
    fun resetStatics() {
        fun set(type: Class<*>, name: String, value: Any?) {
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        set(DataManager::class.java, "_shared", null)
        set(DataManager::class.java, "tabActivity", null)
        for (name in listOf("pendingMessage", "currentDialog", "fatalErrorHandler", "acceptListeners",
                "declineListeners", "targetValue", "flavorName", "storageReceiver")) {
            set(Util::class.java, name, null)
        }
        (Util::class.java.getDeclaredField("messageQueue").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        set(UserAccount::class.java, "info", null)
        set(UserAccount::class.java, "appManagerAccount", null)
        (DownloadManager::class.java.getDeclaredField("progress").apply { isAccessible = true }
            .get(DownloadManager) as MutableMap<*, *>).clear()
    }

    /**
     * Starts the launcher activity with the key store installed and, when a server is given,
     * DataManager pointed at it before the Settings list fetches the index.
     */
    fun startApp(server: WebServer? = null): ActivityController<TabsFragmentActivity> {
        resetStatics()
        DeviceKeyStore.install()
        val controller = Robolectric.buildActivity(TabsFragmentActivity::class.java).create()
        server?.let { DataManager.shared().useServer = it.url }
        controller.start().resume().visible()
        idle()
        return controller
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Runs the main looper until the condition holds; background threads post their results there.
    fun idleUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            Thread.sleep(20)
        }
    }

    fun startServer(): WebServer = WebServer(sampleData).start()

    // The texts of the message dialogs shown one after the other, each answered with OK.
    fun dialogs(): List<String> {
        val texts = mutableListOf<String>()
        while (true) {
            idle()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } ?: return texts
            texts += shadowOf(dialog).message.toString()
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
    }
}
