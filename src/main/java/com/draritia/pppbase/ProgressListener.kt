/*
 * Told of every read of a download's body by ProgressResponseBody.
 */
package com.draritia.pppbase

interface ProgressListener {
    fun update(url: String, bytesRead: Long, contentLength: Long, done: Boolean)
}
