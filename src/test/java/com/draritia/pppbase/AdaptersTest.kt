/*
 * The given JSON adapters (SetMetaManager, its UserSuppliedData, BaseFile) as Moshi finds them for
 * app.data and the user's data, and the property-list reader behind state.plist and toc.plist.
 */
package com.draritia.pppbase

import com.draritia.pppbase.models.BaseFile
import com.draritia.pppbase.models.DocumentSet
import com.draritia.pppbase.models.SetMeta
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AdaptersTest {
    /**
     * TemporaryFolder gives each test its own directory and deletes it afterwards, so the
     * property-list file written in readsPropertyLists never outlives that test.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * With KotlinJsonAdapterFactory, Moshi builds adapters from the Kotlin constructors by
     * reflection. Parameters without defaults become required, and non-null types reject a JSON
     * null. The exact messages asserted in missingAndNullMembersThrow come from this factory.
     */
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val managers = moshi.adapter(SetMetaManager::class.java)
    private val userData = moshi.adapter(SetMetaManager.UserSuppliedData::class.java)
    private val files = moshi.adapter(BaseFile::class.java)

    @Test fun roundTrips() {
        // sha256 is assigned after construction rather than passed in, yet it must still reach the
        // JSON, as the substring check on the encoded manager shows.
        val file = BaseFile("a.pdf", "files/100/a.pdf", 3).apply { sha256 = "ff" }
        val manager = SetMetaManager(SetMeta(10, "Peds", restrictions = SetMeta.Restrictions("AB")),
            SetManager(DocumentSet(100, 10, "Peds", "1", listOf(file)))).apply {
            restrictedMD5Entered = "md5"
            restrictedSHA256Entered = "sha"
            needsUpdate = true
            hasRestrictedContacts = true
            hasStrippedContacts = true
        }
        val json = managers.toJson(manager)
        // The comparison is on text, not objects: encoding the decoded manager must give the same
        // string again. That holds only if every written member is read back and members come out
        // in the same order.
        assertEquals(json, managers.toJson(managers.fromJson(json)))
        // Shows that the file's download location is written under the JSON name
        // directDownloadUri, followed by fileSize and sha256 in that order.
        assertTrue(json.contains(""""directDownloadUri":"files/100/a.pdf","fileSize":3,"sha256":"ff""""))
        // notes has Int keys, which JSON can only carry as strings. Getting mapOf(2 to "n") back
        // equal shows the adapter turns the key 2 into "2" and back into an Int.
        val data = SetMetaManager.UserSuppliedData(listOf(3, 1), mapOf("Poison Center" to "call"), mapOf(2 to "n"))
        val back = userData.fromJson(userData.toJson(data))!!
        assertEquals(listOf(3, 1), back.favorites)
        assertEquals(mapOf("Poison Center" to "call"), back.contactNotes)
        assertEquals(mapOf(2 to "n"), back.notes)
    }

    @Test fun missingAndNullMembersThrow() {
        // Checks the message text, not only the exception type, so a change in how the adapter
        // reports a failure also fails here.
        fun fails(adapter: JsonAdapter<*>, json: String, message: String) =
            assertEquals(message, assertThrows(JsonDataException::class.java) { adapter.fromJson(json) }.message)
        val meta = """"setMeta":{"id":1,"name":"n"}"""
        fails(managers, "{}", "Required value 'setMeta' missing at $")
        fails(managers, """{"setMeta":null}""", "Non-null value 'setMeta' was null at $.setMeta")
        // needsUpdate may be left out, as the next decode shows, but sending it as null is an
        // error, because a Boolean cannot hold null.
        fails(managers, """{$meta,"needsUpdate":null}""", "Expected a boolean but was NULL at path $.needsUpdate")
        // The unknown member "other" is skipped rather than rejected. A null restrictedMD5Entered
        // is kept as null, and getEnteredLegacyPasswordHash then returns null. With needsUpdate
        // absent, isUpdateAvailable is false.
        val manager = managers.fromJson("""{$meta,"restrictedMD5Entered":null,"other":[1]}""")!!
        assertNull(manager.getEnteredLegacyPasswordHash())
        assertFalse(manager.isUpdateAvailable())
        fails(userData, """{"favorites":[],"contactNotes":{}}""", "Required value 'notes' missing at $")
        fails(userData, """{"favorites":null}""", "Non-null value 'favorites' was null at $.favorites")
        // The message gives both the Kotlin property name and the JSON name it is read from.
        fails(files, """{"name":"a","fileSize":1}""",
            "Required value 'downloadURL' (JSON name 'directDownloadUri') missing at $")
        fails(files, """{"name":null}""", "Non-null value 'name' was null at $.name")
        // md5 is nullable, so an explicit null is accepted and read back as null.
        assertNull(files.fromJson("""{"name":"a","directDownloadUri":"u","fileSize":1,"md5":null}""")!!.md5)
    }

    @Test fun readsPropertyLists() {
        val file = tmp.newFile()
        file.writeText("""<?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
            <plist version="1.0"><dict><key>i</key><integer>-7</integer><key>r</key><real>2.5</real>
            <key>t</key><true/><key>f</key><false/><key>s</key><string>a &amp; b</string>
            <key>d</key><date>1970-01-02T00:00:00Z</date><key>b</key><data>AQI=</data>
            <key>a</key><array><dict/><array/><string></string></array></dict></plist>""")
        val handler = PropertyListHandler(null)
        assertTrue(handler.parse(file))
        val root = handler.root as Map<*, *>
        // The plain list equality needs exact boxed types. For example, -7 must come back as an
        // Int, because Integer(-7) does not equal Long(-7), and 2.5 must come back as a Double.
        // The date 1970-01-02T00:00:00Z is one day after the epoch, which is 86400000 ms. The
        // &amp; entity is unescaped to a plain &.
        assertEquals(listOf(-7, 2.5, true, false, "a & b", Date(86400000)), listOf("i", "r", "t", "f", "s", "d").map { root[it] })
        assertArrayEquals(byteArrayOf(1, 2), root["b"] as ByteArray)
        // An empty dict, an empty array and an empty string element are each kept as empty values
        // rather than dropped or turned into null.
        assertEquals(listOf(mapOf<String, Any>(), listOf<Any>(), ""), root["a"])
        // The dict is never closed, so the XML is malformed.
        file.writeText("<plist><dict><key>x</key><integer>1</integer></plist>")
        // A failed parse returns false and leaves root as it was after the last good parse, as the
        // next assertion checks.
        assertFalse(handler.parse(file))
        assertEquals(root, handler.root)
    }
}
