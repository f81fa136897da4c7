/*
 * Sample set 100 once it is downloaded from the Settings list: download, chapters, the PDF viewer,
 * contacts and favorites.
 */
package com.draritia.pppbase

import android.content.Intent
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.draritia.pppbase.AppTestSupport.idle
import com.draritia.pppbase.AppTestSupport.idleUntil
import com.draritia.pppbase.host.DeviceKeyStore
import com.draritia.pppbase.host.WebServer
import com.draritia.pppbase.models.Contact
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class DownloadedSetTest {
    @get:Rule val temp = TemporaryFolder()
    /**
     * Nullable because tearDown runs even if start was never reached.
     */
    private var server: WebServer? = null
    private lateinit var activity: TabsFragmentActivity

    @After
    fun tearDown() {
        server?.stop()
        DeviceKeyStore.remove()
    }

    /**
     * Serves the given data, starts the app pointed at that server, and waits until the index has
     * brought in set metas. Only then do the Settings rows exist.
     */
    private fun start(data: File = AppTestSupport.sampleData) {
        server = WebServer(data).start()
        activity = AppTestSupport.startApp(server).get()
        idleUntil { DataManager.shared().getSetMetaManagers().isNotEmpty() }
    }

    /**
     * Each tab's fragment is found by its tag, and its list by the standard android.R.id.list id.
     */
    private fun list(tag: String): ListView = activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
        .findViewById(android.R.id.list)

    /**
     * Every row is built afresh through the adapter and read as a TextView, so the text reflects
     * the current state, not a cached view.
     */
    private fun rows(tag: String) = list(tag).let { l -> (0 until l.adapter.count).map { (l.adapter.getView(it, null, l) as TextView).text.toString() } }

    private fun click(tag: String, row: String, settle: Boolean = true) {
        val l = list(tag)
        // Matches by prefix, because a Settings row text also holds a status line after the title.
        val i = rows(tag).indexOfFirst { it.startsWith(row) }
        l.performItemClick(l.adapter.getView(i, null, l), i, i.toLong())
        // Pass settle = false to keep the main looper from running, so results posted there wait.
        if (settle) idle()
    }

    private fun download(): SetManager {
        click("Settings", "Pediatric Protocols")
        // The progress entry for set meta 10 is gone once the download ends, whether it succeeded
        // or failed. The returned set manager may therefore not be downloaded.
        idleUntil { DownloadManager.getProgress(10) == null }
        return DataManager.shared().getSetMetaManager(10).getSetManager()!!
    }

    // The served index now gives set 101 for set meta 10, a copy of set 100 with its first chapter
    // renamed, and is fetched again as the Settings list does.
    private fun publishUpdate(data: File) {
        File(data, "sets/100").copyRecursively(File(data, "sets/101"))
        File(data, "sets/101/toc.plist").apply { writeText(readText().replace(">Airway<", ">Airway v2<")) }
        // The replacement matches "\"id\": 100" with a space after the colon, so it depends on how
        // the sample index.json is spaced.
        File(data, "index.json").apply { writeText(readText().replace("\"id\": 100", "\"id\": 101")) }
        DataManager.api.fetchIndex()
        // Returns only once set meta 10 has been flagged, so callers can rely on the update being
        // known.
        idleUntil { DataManager.shared().getSetMetaManager(10).isUpdateAvailable() }
    }

    private fun shown() = activity.supportFragmentManager.findFragmentByTag("Protocols")!!

    private fun dialogs() = AppTestSupport.dialogs()

    private fun container(viewer: PdfViewFragment) = viewer.requireView().findViewById<ZoomableLinearLayout>(R.id.pageContainer)

    /**
     * Builds one MotionEvent with one pointer per x value, using ids 0, 1, and so on, all at the
     * same y.
     */
    private fun touch(view: View, action: Int, vararg x: Float, y: Float = 100f) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x.size,
            Array(x.size) { MotionEvent.PointerProperties().apply { id = it } },
            Array(x.size) { MotionEvent.PointerCoords().apply { this.x = x[it]; this.y = y } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    // A tap at a point of the page's PDF space (y up from its bottom), placed through the zoom matrix.
    private fun tap(viewer: PdfViewFragment, page: Int, x: Float, y: Float) {
        val c = container(viewer)
        val p = c.getChildAt(page) as PageImageView
        // Scales PDF units to view pixels and flips y, because PDF y grows upward from the bottom.
        // For example, on a page 400 units high shown 200 px high, y = 300 maps to top + (400 −
        // 300) × 200 / 400 = top + 50.
        val at = floatArrayOf(p.left + x * p.pageWidth / p.pdfWidth, p.top + (p.pdfHeight - y) * p.pageHeight / p.pdfHeight)
        // The container's zoom matrix then maps the point from page layout to screen coordinates.
        Matrix().apply { setValues(c.getMatrixValues()) }.mapPoints(at)
        touch(c, MotionEvent.ACTION_DOWN, at[0], y = at[1])
        touch(c, MotionEvent.ACTION_UP, at[0], y = at[1])
        // Advances the main looper clock by a second so that handlers the tap posts with a delay
        // also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun downloadsTheSetWithProgressAndOpensIt() {
        start()
        val l = list("Settings")
        // The main looper is not run, so the download's end is not handled yet.
        click("Settings", "Pediatric Protocols", false)
        val end = System.currentTimeMillis() + 10000
        // Polls on this thread with sleeps rather than idleUntil, because idling the looper would
        // handle the end of the download.
        while (DownloadManager.getProgress(10) != 100 && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals("Pediatric Protocols\nDownloading 100%", (l.adapter.getView(1, null, l) as TextView).text.toString())
        idleUntil { DownloadManager.getProgress(10) == null }
        assertEquals(listOf("Adult Protocols\nNot downloaded", "Pediatric Protocols\nDownloaded"), rows("Settings"))
        val set = DataManager.getActiveSet()!!
        // The set folder holds exactly the two chapter PDFs and the table of contents.
        assertEquals(listOf("chapter1.pdf", "chapter2.pdf", "toc.plist"), set.getDirectory().list()!!.sorted())
        // sets/ holds only set 100, so nothing is left from other downloads.
        assertEquals(listOf("100"), set.getDirectory().parentFile!!.list()!!.toList())
        assertTrue(set.getSetMetaManager().hasRestrictedContacts && set.getSetMetaManager().hasStrippedContacts)
        assertEquals(listOf("Airway", "Breathing", "Circulation"), rows("Protocols"))
    }

    @Test
    fun aChangedOrMissingFileLeavesTheSetNotDownloaded() {
        val data = temp.newFolder()
        AppTestSupport.sampleData.copyRecursively(data)
        start(data)
        val pdf = File(data, "sets/100/chapter1.pdf")
        val bytes = pdf.readBytes()
        // Changes one byte near the end while keeping the length, so the file fails on its MD5
        // rather than on its size.
        pdf.writeBytes(bytes.copyOf().also { it[it.size - 2] = 'x'.code.toByte() })
        download()
        // Appends one byte, so the file fails on its size next.
        pdf.writeBytes(bytes + 1)
        download()
        pdf.writeBytes(bytes)
        // The third attempt fails with HTTP 404.
        File(data, "sets/100/chapter2.pdf").delete()
        val set = download()
        assertFalse(set.isDownloaded())
        // Each failed download leaves sets/ empty, so no partial folder is kept.
        assertEquals(listOf<String>(), set.getDirectory().parentFile!!.list()!!.toList())
        assertEquals("Pediatric Protocols\nNot downloaded", rows("Settings")[1])
        // A failed update leaves the downloaded set open and the update flagged.
        File(AppTestSupport.sampleData, "sets/100/chapter2.pdf").copyTo(File(data, "sets/100/chapter2.pdf"))
        download()
        publishUpdate(data)
        // Removing the update's table of contents makes the update fail on toc.plist.
        File(data, "sets/101/toc.plist").delete()
        val kept = download()
        // A failed update keeps the same set manager active, with its old files and its chapters
        // unchanged.
        assertSame(kept, DataManager.getActiveSet())
        assertTrue(kept.isDownloaded() && kept.getSetMetaManager().isUpdateAvailable())
        assertEquals(listOf("100"), kept.getDirectory().parentFile!!.list()!!.toList())
        assertEquals(listOf("Airway", "Breathing", "Circulation"), rows("Protocols"))
        // The failure reasons are in the order of the four attempts: MD5, size, a missing chapter,
        // and a missing table of contents.
        val failures = dialogs().filter { it.contains("Download of Pediatric Protocols failed: ") }.map { it.substringAfter("failed: ") }
        assertEquals(listOf("chapter1.pdf: MD5 mismatch", "chapter1.pdf: ${bytes.size + 1} bytes instead of ${bytes.size}",
            "chapter2.pdf: HTTP 404", "toc.plist: HTTP 404"), failures)
    }

    @Test
    fun anUpdateIsDownloadedWhenTheProtocolIsOpened() {
        val data = temp.newFolder()
        AppTestSupport.sampleData.copyRecursively(data)
        start(data)
        val old = download()
        publishUpdate(data)
        assertEquals("Pediatric Protocols\nUpdate available", rows("Settings")[1])
        val set = download()
        assertSame(set, DataManager.getActiveSet())
        // Opening a set meta that has an update downloads set 101 and makes it active, and the
        // renamed first chapter shows.
        assertEquals(101, set.getDocumentSet().getId())
        assertEquals(listOf("Airway v2", "Breathing", "Circulation"), rows("Protocols"))
        assertEquals("Pediatric Protocols\nDownloaded", rows("Settings")[1])
        // The update flag is cleared and set 100's folder is deleted.
        assertFalse(set.getSetMetaManager().isUpdateAvailable() || old.getDirectory().exists())
        // The next index fetch drops the old set without retiring the protocol or flagging it again.
        DataManager.api.fetchIndex()
        // Waits until the saved set managers hold only 101, so the old 100 is dropped.
        idleUntil { DataManager.shared().getSetManagers().keys == setOf(101) }
        assertEquals("Pediatric Protocols\nDownloaded", rows("Settings")[1])
    }

    @Test
    fun progressReportsEachReadThenDoneWithTheLengthUnknown() {
        val calls = mutableListOf<String>()
        // Length -1 means the body's size is unknown to the listener.
        val body = ProgressResponseBody(Buffer().writeUtf8("abcde").asResponseBody(null, -1), "u", object : ProgressListener {
            override fun update(url: String, bytesRead: Long, contentLength: Long, done: Boolean) {
                calls += "$url $bytesRead $contentLength $done"
            }
        })
        assertEquals("abcde", body.source().readUtf8())
        // Reading the whole body reports the 5 bytes in one update, then a final call with 0 bytes
        // and done set to true. The length stays -1 throughout.
        assertEquals(listOf("u 5 -1 false", "u 0 -1 true"), calls)
    }

    @Test
    fun chaptersListTheirChildrenAndOpenThem() {
        start()
        download()
        click("Protocols", "Circulation")
        // Circulation is node 4. Clicking it pushes a RootChapterFragment whose one child row is
        // Airway.
        assertEquals(4, (shown() as RootChapterFragment).requireArguments().getInt("protocol"))
        assertEquals(listOf("Airway"), rows("Protocols"))
        click("Protocols", "Airway")
        // Airway, node 2, is a leaf, so it opens a PdfViewFragment, still in the Protocols tab.
        assertEquals(2, (shown() as PdfViewFragment).requireArguments().getInt("protocol"))
        assertEquals("Protocols", activity.tabHost.currentTabTag)
    }

    // Pushes the node's viewer as a link does, at a 1-based page.
    private fun open(set: SetManager, uid: Int, page: Int = 1): PdfViewFragment {
        // The page argument is put into the fragment's arguments before it is pushed, so the
        // viewer reads it when it starts.
        activity.pushFragment(set.createFragment(uid, "Protocols")!!.also { it.requireArguments().putInt("page", page) }, "Protocols")
        idle()
        return shown() as PdfViewFragment
    }

    @Test
    fun pdfViewerRendersZoomsFollowsLinksAndOpensTheCard() {
        start()
        val viewer = open(download(), 2)
        val c = container(viewer)
        val page = c.getChildAt(0) as PageImageView
        idleUntil { page.drawable is LayerDrawable }
        // Node 2 has one page, laid out 320 × 414 px.
        assertEquals(listOf(1, 320, 414), listOf(c.childCount, page.width, page.height))
        val bitmap = ((page.drawable as LayerDrawable).getDrawable(0) as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // At least one pixel differs from white, so the page was actually drawn.
        assertTrue(pixels.any { it != Color.WHITE })
        val before = page.drawable
        // The second pointer goes down 200 px from the first. The moves spread the pair to 360 px
        // apart, and the container's factor after the gesture is 1.5.
        touch(c, MotionEvent.ACTION_DOWN, 60f)
        touch(c, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60f, 260f)
        for (d in 0..3) touch(c, MotionEvent.ACTION_MOVE, 40f - 20 * d, 280f + 20 * d)
        touch(c, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), -20f, 340f)
        touch(c, MotionEvent.ACTION_UP, -20f)
        assertEquals(1.5f, c.getScaleFactor(), 0.01f)
        // The page is drawn again at the new scale, which replaces its drawable.
        idleUntil { page.drawable !== before && page.drawable is LayerDrawable }
        val matrix = c.getMatrixValues()
        // Tapping inside a link to page 2 pushes a new viewer for that page rather than scrolling
        // this one.
        tap(viewer, 0, 172f, 715f)
        val target = shown() as PdfViewFragment
        assertNotSame(viewer, target)
        assertEquals(2, target.requireArguments().getInt("page"))
        val t = container(target)
        val y = t.getMatrixValues()[Matrix.MTRANS_Y]
        // The linked page, child 1, is scrolled so that it lies fully inside the container.
        assertTrue(t.getChildAt(1).top + y >= 0 && t.getChildAt(1).bottom + y <= t.height)
        assertEquals(View.GONE, target.requireView().findViewById<View>(R.id.inAppButton).visibility)
        activity.onBackPressed()
        idle()
        // Going back restores the first viewer's zoom and scroll exactly.
        assertTrue(matrix.contentEquals(container(viewer).getMatrixValues()))
        // A tap inside the URL link starts an ACTION_VIEW intent for it.
        tap(viewer, 0, 172f, 615f)
        val url = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, url.action)
        assertEquals("https://guidelines.example/airway", url.dataString)
        val card = viewer.requireView().findViewById<View>(R.id.inAppButton)
        assertEquals(View.VISIBLE, card.visibility)
        ShadowLog.clear()
        card.performClick()
        assertEquals(FlutterActivityNoCancel::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        DataManager.shared().patientWeight = 20.5
        DataManager.shared().patientIsAdult = false
        card.performClick()
        // No Dart answers showCard, so each card call is followed by "dismiss".
        val calls = ShadowLog.getLogsForTag("MethodChannel").map { it.msg.substringAfter(' ') }
        assertEquals(listOf("showCard", "dismiss", "showCard", "dismiss"), calls.map { it.substringBefore(' ') })
        // The first call is made before weight or age are set, so it carries only the category.
        assertTrue("category=airway" in calls[0] && "weight=" !in calls[0] && "adult=" !in calls[0])
        // After patientWeight and patientIsAdult are set, the second call passes both.
        assertTrue("weight=20.5" in calls[2] && "adult=false" in calls[2])
    }

    @Test
    fun linksOnATurnedCroppedPageBadRectanglesAndMissingNodes() {
        val data = temp.newFolder()
        AppTestSupport.sampleData.copyRecursively(data)
        // Builds one link dict for a page, with a rect string and a target, either a node or a
        // URL.
        fun link(page: Int, rect: String, target: String) =
            "<dict><key>page</key><integer>$page</integer><key>rect</key><string>$rect</string>$target</dict>"
        val url = "<key>url</key><string>https://turned.example</string>"
        val toc = File(data, "sets/100/toc.plist")
        val links = link(0, "{72,150},{200,30}", "<key>targetNode</key><integer>99</integer>") + link(0, "{a,b},{c,d}", url) +
            link(1, "{100,200},{50,40}", url) + link(1, "{1,2}", url)
        // Ends node 2's dict after its targetNode and appends the link dicts. The last link leaves
        // out its own </dict>, because the original closing tag that followed now closes it.
        toc.writeText(toc.readText().replace("<key>targetNode</key><integer>2</integer>",
            "<key>targetNode</key><integer>2</integer></dict>" + links.removeSuffix("</dict>")))
        start(data)
        val set = download()
        val viewer = open(set, 3, 2)
        // The first link targets node 99, which does not exist. The tap pushes nothing, so the
        // viewer stays shown.
        tap(viewer, 0, 172f, 165f)
        assertSame(viewer, shown())
        // The rect "{a,b},{c,d}" has no numbers, so the tap fails with NumberFormatException.
        assertThrows(NumberFormatException::class.java) { tap(viewer, 0, 300f, 50f) }
        // Page 2 has /Rotate 90 and the CropBox [36 36 576 756].
        tap(viewer, 1, 180f, 450f)
        assertEquals("https://turned.example", shadowOf(activity).nextStartedActivity.dataString)
        // The rect "{1,2}" has only one pair, so reading its size throws NoSuchElementException.
        assertThrows(NoSuchElementException::class.java) { tap(viewer, 1, 89f, 184f) }
        // A heap of about 300 MB with room for two screen bitmaps but not three: the viewer shows no page.
        fun free() = Runtime.getRuntime().run { gc(); maxMemory() - totalMemory() + freeMemory() }
        // Holds 16 MB blocks until about 300 MB of heap remain free.
        val ballast = List(((free() - (300 shl 20)) / (16 shl 20)).toInt()) { ByteArray(16 shl 20) }
        // An ARGB bitmap takes 4 bytes per pixel, so a side × side screen takes 29% of the free
        // heap. With 300 MB free, side = √(314572800 × 0.29 / 4) ≈ 4775 px.
        val side = sqrt(free() * 0.29 / 4).toInt()
        RuntimeEnvironment.setQualifiers("w${side}dp-h${side}dp-mdpi")
        val low = open(set, 2)
        assertTrue(dialogs().last().contains("Not enough memory to show"))
        // The viewer shuts down its executor after the memory dialog. Using ballast here keeps the
        // blocks reachable until this point.
        assertTrue(low.executor.isShutdown && ballast.isNotEmpty())
        // Node 99 does not exist, so this viewer ends in the Fatal Error dialog.
        activity.pushFragment(PdfViewFragment().apply { arguments = Bundle().apply { putInt("protocol", 99) } }, "Protocols")
        idle()
        assertEquals("Fatal Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Back from the viewer of the missing node, which opened no document.
        activity.onBackPressed()
        idle()
        assertSame(low, shown())
    }

    @Test
    fun contactRowsFollowThePasswordAndTheUsersNotes() {
        start()
        val meta = download().getSetMetaManager()
        // The note is keyed by contact name and is added below that contact's description.
        meta.getUserSuppliedData().contactNotes["Children's Hospital"] = "Ask for the charge nurse"
        meta.getSetManager()!!.getContacts()[0].company = "County Health"
        val l = list("Contacts")
        var row: View? = null
        fun show(i: Int): List<String> {
            // Passes the previous row back in as convertView, so each show also checks that a
            // reused row drops the fields of the contact it showed before.
            row = l.adapter.getView(i, row, l)
            val group = row as ViewGroup
            return (0 until group.childCount).map { group.getChildAt(it) as TextView }.filter { it.visibility == View.VISIBLE }
                .map { it.text.toString() }
        }
        val full = listOf("Children's Hospital", "County Health", "1 Main St", "Springfield, IL 62701", "desk@hospital.example",
            "Main: 555-0100\nFax: 555-0101", "https://hospital.example", "Level I trauma center\nAsk for the charge nurse")
        assertEquals(full, show(0))
        // Before a password hash is entered, Medical Control shows its name and the hidden
        // placeholder, and Poison Center shows only its name.
        assertEquals(listOf("Medical Control", activity.getString(R.string.text_placeholder_hidden)), show(1))
        assertEquals(listOf("Poison Center"), show(2))
        // After the hash of "secret" is entered, Medical Control's number shows and Poison Center
        // shows the account-only text. Row 0 is the same either way.
        meta.setEnteredPasswordHash(Util.hashSha256("secret"))
        assertEquals(listOf("Medical Control", "Direct: 555-0199"), show(1))
        assertEquals(listOf("Poison Center", activity.getString(R.string.text_account_only)), show(2))
        assertEquals(full, show(0))
    }

    @Test
    fun contactDictRejectsUnlabelledNumbersAndUnknownAddressKeys() {
        // A number with no label fails with NoSuchElementException, and an unknown address key
        // such as Zip fails with IllegalArgumentException.
        assertThrows(NoSuchElementException::class.java) { Contact(mapOf("name" to "A", "sortOrder" to 0, "numbers" to listOf("1")), 10) }
        assertThrows(IllegalArgumentException::class.java) { Contact(mapOf("name" to "A", "sortOrder" to 0, "address" to mapOf("Zip" to "1")), 10) }
    }

    @Test
    fun onlyAReviewAccountGetsSeededFavorites() {
        start()
        val server = server!!
        // This account's last Account argument is false. It is re-added later with true, and only
        // then are favorites seeded.
        server.addAccount("medic", WebServer.Account("pw", true, listOf(), listOf(), false))
        var signedIn = false
        UserAccount.signIn("medic", "pw", false) { signedIn = true }
        idleUntil { signedIn }
        val set = download()
        // Downloading while the first account is signed in leaves Favorites empty.
        assertEquals(listOf<String>(), rows("Favorites"))
        server.addAccount("medic", WebServer.Account("pw", true, listOf(), listOf(), true))
        var fetched = false
        UserAccount.fetchMyInfo(Completion.Handler { _, _ -> fetched = true })
        idleUntil { fetched }
        // After fetchMyInfo has loaded the account with the last argument set to true, seeding
        // adds between 3 and 6 favorites, with no repeats.
        Util.populateReviewFavorites(set)
        val picks = rows("Favorites")
        assertTrue(picks.size in 3..6 && picks.distinct() == picks)
    }
}
