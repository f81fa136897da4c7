/*
 * Reads an XML property list into plain values: dict -> Map<String, Any>, array -> List,
 * integer -> Int, real -> Double, true/false -> Boolean, string -> String, date -> Date and
 * data -> ByteArray. The state that older versions stored and each set's table of contents are
 * in this form.
 */
package com.draritia.pppbase

import android.util.Base64
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler
import java.io.File
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.xml.parsers.SAXParserFactory

class PropertyListHandler(
    /**
     * The parsed top value; it keeps what it was given until parse succeeds.
     */
    var root: Any?
) : DefaultHandler() {
    // Containers being filled, innermost last, with the pending key of each dict.
    private val stack = ArrayList<Any>()
    private val keys = ArrayList<String?>()
    private val text = StringBuilder()
    private var parsed: Any? = null

    /**
     * Returns false on a missing file or malformed XML, and root stays as it was.
     */
    fun parse(file: File): Boolean {
        return try {
            stack.clear()
            keys.clear()
            parsed = null
            val factory = SAXParserFactory.newInstance()
            factory.newSAXParser().parse(file, this)
            root = parsed
            true
        } catch (e: Exception) {
            Util.logMessage("Unable to parse property list $file: $e")
            false
        }
    }

    // The DOCTYPE's DTD is never fetched.
    override fun resolveEntity(publicId: String?, systemId: String?): InputSource = InputSource(StringReader(""))

    override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes?) {
        text.setLength(0)
        when (qName) {
            "dict" -> { stack.add(LinkedHashMap<String, Any>()); keys.add(null) }
            "array" -> { stack.add(ArrayList<Any>()); keys.add(null) }
        }
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        text.append(ch, start, length)
    }

    override fun endElement(uri: String?, localName: String?, qName: String) {
        val value: Any = when (qName) {
            "plist" -> return
            "key" -> { keys[keys.size - 1] = text.toString(); return }
            "dict", "array" -> { keys.removeAt(keys.size - 1); stack.removeAt(stack.size - 1) }
            "string" -> text.toString()
            "integer" -> text.toString().trim().toInt()
            "real" -> text.toString().trim().toDouble()
            "true" -> true
            "false" -> false
            "date" -> SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(text.toString().trim())!!
            "data" -> Base64.decode(text.toString().trim(), Base64.DEFAULT)
            else -> throw IllegalArgumentException("Unknown property list element $qName")
        }
        text.setLength(0)
        add(value)
    }

    @Suppress("UNCHECKED_CAST")
    private fun add(value: Any) {
        if (stack.isEmpty()) {
            parsed = value
            return
        }
        when (val container = stack[stack.size - 1]) {
            is MutableMap<*, *> -> (container as MutableMap<String, Any>)[keys[keys.size - 1]!!] = value
            else -> (container as MutableList<Any>).add(value)
        }
    }
}
