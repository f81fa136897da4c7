/*
 * Downloads a protocol's document set: every BaseFile is fetched from the server into a folder
 * beside the set's own, its body read through ProgressResponseBody so that the Settings list shows
 * the progress, and checked against its size and its MD5 and SHA-256 where the index gives them.
 * Only when all files are there is the folder moved into place, which marks the set downloaded.
 */
package com.draritia.pppbase

import android.os.Handler
import android.os.Looper
import com.draritia.pppbase.models.BaseFile
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Collections

object DownloadManager {
    private val mainHandler = Handler(Looper.getMainLooper())

    // Per set meta id: the percentage received so far, while its download runs.
    private val progress: MutableMap<Int, Int> = Collections.synchronizedMap(mutableMapOf())

    @JvmStatic
    fun getProgress(setMetaId: Int): Int? = progress[setMetaId]

    /**
     * Does nothing for a set that is downloaded or already downloading, unless its set meta is
     * flagged for an update: then the newest set that the index gave for it is downloaded, or the
     * same set again. When it is done, the set meta is linked to the set, which is prepared and
     * opened if no other set, or the set it replaces, is active.
     */
    @JvmStatic
    fun startDownload(setMetaId: Int) {
        val setMetaManager = DataManager.shared().getSetMetaManager(setMetaId)
        val current = setMetaManager.getSetManager() ?: return
        val update = setMetaManager.isUpdateAvailable()
        val newest = DataManager.shared().getSetManagers().values.lastOrNull {
            it.getDocumentSet().getSetMetaId() == setMetaId && it.getDocumentSet().getId() != current.getDocumentSet().getId()
        }
        val setManager = if (update) newest ?: current else current
        if (setManager.isDownloaded() && !update || progress.containsKey(setMetaId)) {
            return
        }
        progress[setMetaId] = 0
        refreshList()
        val files = setManager.getDocumentSet().getFiles()
        val target = setManager.getDirectory()
        val partial = File(target.parentFile, target.name + ".part")
        val total = files.sumOf { it.fileSize.toLong() }
        Thread {
            val error = try {
                partial.deleteRecursively()
                partial.mkdirs()
                var received = 0L
                val listener = object : ProgressListener {
                    override fun update(url: String, bytesRead: Long, contentLength: Long, done: Boolean) {
                        received += bytesRead
                        progress[setMetaId] = if (total > 0) (received * 100 / total).toInt() else 0
                        refreshList()
                    }
                }
                files.forEach { download(it, File(partial, it.name), listener) }
                target.parentFile!!.mkdirs()
                // An update of the same set replaces its folder.
                target.deleteRecursively()
                if (!partial.renameTo(target)) {
                    throw IOException("Unable to move $partial to $target")
                }
                null
            } catch (e: Exception) {
                partial.deleteRecursively()
                e.localizedMessage ?: e.toString()
            }
            mainHandler.post { finish(setMetaManager, setManager, error) }
        }.start()
    }

    private fun download(file: BaseFile, destination: File, listener: ProgressListener) {
        val url = DataManager.api.url(file.downloadURL).toString()
        DataManager.api.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("${file.name}: HTTP ${response.code}")
            }
            ProgressResponseBody(response.body!!, url, listener).source().use { source ->
                destination.outputStream().use { source.inputStream().copyTo(it) }
            }
        }
        val bytes = destination.readBytes()
        if (bytes.size != file.fileSize) {
            throw IOException("${file.name}: ${bytes.size} bytes instead of ${file.fileSize}")
        }
        checkHash(file.name, "MD5", file.md5, bytes)
        checkHash(file.name, "SHA-256", file.sha256, bytes)
    }

    private fun checkHash(name: String, algorithm: String, expected: String?, bytes: ByteArray) {
        if (expected == null) {
            return
        }
        val actual = MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }
        if (!actual.equals(expected, ignoreCase = true)) {
            throw IOException("$name: $algorithm mismatch")
        }
    }

    private fun finish(setMetaManager: SetMetaManager, setManager: SetManager, error: String?) {
        progress.remove(setMetaManager.getSetMetaId())
        if (error != null) {
            Util.logError("Download of ${setMetaManager.getTitle()} failed: $error")
        } else {
            val old = setMetaManager.getSetManager()
            setMetaManager.setSetManager(setManager)
            setMetaManager.setUpdateAvailable(false)
            if (old != null && old.getDirectory() != setManager.getDirectory()) {
                old.getDirectory().deleteRecursively()
            }
            setManager.clearDerivedData()
            setMetaManager.prepare()
            DataManager.shared().saveState()
            val active = DataManager.getActiveSet()
            if (active == null || active === setManager || active === old) {
                DataManager.setActiveSet(setManager, true)
            }
        }
        refreshList()
    }

    private fun refreshList() {
        mainHandler.post { DataManager.getSettingsFragment().refreshList() }
    }
}
