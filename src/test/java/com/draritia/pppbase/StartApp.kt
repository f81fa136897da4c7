/*
 * Starts the app under Robolectric, its host here, as the README says: the launcher activity with
 * the stand-in web server on 127.0.0.1 serving the sample data. It prints what the screen shows and
 * saves a screenshot to target/screenshot.png. Run it with -Dtest=StartApp; it is not one of the tests.
 */
package com.draritia.pppbase

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.draritia.pppbase.host.DeviceKeyStore
import com.draritia.pppbase.host.WebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = AppTestSupport.startServer()
        server.addAccount("demo", WebServer.Account("demo", true, listOf(10), listOf(10), false))
        try {
            val activity = AppTestSupport.startApp(server).get()
            AppTestSupport.idleUntil { DataManager.shared().getSetMetaManagers().isNotEmpty() }
            val root = activity.window.decorView
            println("Tabs: " + texts(activity.tabHost.tabWidget).joinToString(", "))
            println("Current tab: " + activity.tabHost.currentTabTag)
            val list = activity.supportFragmentManager.findFragmentByTag(activity.tabHost.currentTabTag)
                ?.view?.findViewById<ListView>(android.R.id.list)
            println("Rows:")
            list?.let { (0 until it.adapter.count).forEach { i -> println("  " + it.adapter.getItem(i).let { item -> (it.adapter.getView(i, null, it) as? TextView)?.text ?: item }) } }
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/screenshot.png")
        } finally {
            server.stop()
            DeviceKeyStore.remove()
        }
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }
}
