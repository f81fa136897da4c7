/*
 * One downloadable document set: its DocumentSet from the index, where its files lie, and the
 * nodes and contacts of its table of contents (TOC_FILE, a property list among the set's files).
 * It is saved inside app.data by DataManager.saveState; the parsed table of contents is not.
 */
package com.draritia.pppbase

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.draritia.pppbase.models.Contact
import com.draritia.pppbase.models.DocumentSet
import com.draritia.pppbase.models.Node
import java.io.File
import java.io.IOException

class SetManager(private var documentSet: DocumentSet) {
    var acknowledged = false
    private var currentNodeUid: Int? = null

    @Transient private var toc: Map<String, Any>? = null
    @Transient private var nodes: Map<Int, Node>? = null
    @Transient private var contacts: List<Contact>? = null

    fun getDocumentSet(): DocumentSet = documentSet

    fun updateDocumentSet(documentSet: DocumentSet) {
        this.documentSet = documentSet
    }

    // Looked up by the set's set-meta id, so no back reference is kept in the saved state.
    fun getSetMetaManager(): SetMetaManager = DataManager.shared().getSetMetaManager(documentSet.getSetMetaId())

    fun getVersion(): String = documentSet.getVersion()

    /**
     * Sets downloaded before version 30000 lie in the legacy folder files/<set id> until
     * saveInNewFormat moves them to files/sets/<set id>.
     */
    fun getDirectory(): File {
        val legacy = Util.getFile(documentSet.getId().toString(), Util.StorageLocation.Internal)
        val current = Util.getFile("sets/${documentSet.getId()}", Util.StorageLocation.Internal)
        return if (!current.exists() && File(legacy, TOC_FILE).exists()) legacy else current
    }

    // DownloadManager moves the folder in place only once every file has arrived and checked out.
    fun isDownloaded(): Boolean = File(getDirectory(), TOC_FILE).exists()

    // The set's content holds contacts that only the password or an account opens.
    fun isRestricted(): Boolean = getSetMetaManager().hasRestrictedContacts

    fun isUnlocked(): Boolean = getSetMetaManager().isUnlocked()

    fun isPasswordExempt(): Boolean = !isRestricted()

    fun getNodes(): Map<Int, Node> {
        if (nodes == null) {
            @Suppress("UNCHECKED_CAST")
            val list = readToc()?.get("nodes") as? List<Map<String, Any?>> ?: return mapOf()
            nodes = list.map { Node(it) }.associateBy { it.id }
        }
        return nodes!!
    }

    fun getNode(uid: Int): Node? = getNodes()[uid]

    fun getTopNode(): Node? = (readToc()?.get("topNode") as? Int)?.let { getNode(it) }

    fun getContacts(): List<Contact> {
        if (contacts == null) {
            @Suppress("UNCHECKED_CAST")
            val list = readToc()?.get("contacts") as? List<Map<String, Any?>> ?: return listOf()
            contacts = list.map { Contact(it, documentSet.getSetMetaId()) }.sortedBy { it.sortOrder }
        }
        return contacts!!
    }

    fun setCurrentNode(node: Node?) {
        currentNodeUid = node?.id
    }

    /**
     * A node with a PDF gets a PdfViewFragment, a chapter a RootChapterFragment listing its
     * children. Both read the node's uid from the argument "protocol".
     */
    fun createFragment(nodeUid: Int, tag: String): Fragment? {
        val node = getNode(nodeUid) ?: return null
        setCurrentNode(node)
        val fragment: Fragment = if (node.contentFile != null) {
            PdfViewFragment().also { it.setFragmentTag(tag) }
        } else {
            RootChapterFragment()
        }
        fragment.arguments = Bundle().apply { putInt("protocol", nodeUid) }
        return fragment
    }

    @Throws(IOException::class)
    fun saveInNewFormat() {
        val directory = getDirectory()
        val current = Util.getFile("sets/${documentSet.getId()}", Util.StorageLocation.Internal)
        if (directory != current) {
            current.parentFile!!.mkdirs()
            if (!directory.renameTo(current)) {
                throw IOException("Unable to move $directory to $current")
            }
        }
        clearDerivedData()
        if (readToc() == null) {
            throw IOException("Unreadable table of contents in $current")
        }
    }

    internal fun clearDerivedData() {
        toc = null
        nodes = null
        contacts = null
    }

    private fun readToc(): Map<String, Any>? {
        if (toc == null) {
            val file = File(getDirectory(), TOC_FILE)
            if (!file.exists()) {
                return null
            }
            val handler = PropertyListHandler(null)
            @Suppress("UNCHECKED_CAST")
            toc = if (handler.parse(file)) handler.root as? Map<String, Any> else null
        }
        return toc
    }

    companion object {
        const val TOC_FILE = "toc.plist"

        /**
         * A protocol of the property-list state whose documents were downloaded. Its "pk" is the
         * document set's id; protocols never downloaded give null.
         */
        fun fromOldState(protocol: Map<String, Any>): DocumentSet? {
            if (protocol["downloaded"] as? Boolean != true) {
                return null
            }
            return DocumentSet(
                protocol["pk"] as Int,
                protocol["setMetaId"] as Int,
                protocol["name"] as String,
                protocol["version"] as String
            )
        }
    }
}
