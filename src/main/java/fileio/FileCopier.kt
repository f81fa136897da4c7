/*
 * Copies a file's bytes into a stream or another file.
 */
package fileio

import java.io.File
import java.io.IOException
import java.io.OutputStream

object FileCopier {
    /**
     * The stream is left open, so several files can be written into one zip stream.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copyToStream(source: File, out: OutputStream) {
        source.inputStream().use { it.copyTo(out) }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun copyFile(source: File, target: File) {
        target.outputStream().use { copyToStream(source, it) }
    }
}
