/*
 * Wraps an OkHttp response body so that every read of its content is reported to a listener with
 * the url, the bytes just read, the total length and a done flag. Length and type come straight
 * from the wrapped body, and the content is read through a ForwardingSource that calls the
 * listener after each read.
 */
package com.draritia.pppbase

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

class ProgressResponseBody(
  private val responseBody: ResponseBody,
  private val url: String,
  private val progressListener: ProgressListener
) : ResponseBody() {

  /**
   * Created on the first source() call and reused, so all readers share one buffer and one
   * progress wrapper.
   */
  private var bufferedSource: BufferedSource? = null

  override fun contentLength(): Long = responseBody.contentLength()
  override fun contentType(): MediaType? = responseBody.contentType()

  override fun source(): BufferedSource {
    if (bufferedSource == null) {
      bufferedSource = wrapSource(responseBody.source()).buffer()
    }
    return bufferedSource!!
  }

  private fun wrapSource(source: Source): Source {
    return ProgressSource(source)
  }

  inner class ProgressSource(delegate: Source) : ForwardingSource(delegate) {

    // Reports the bytes of each read, or 0 once the source is exhausted.
    override fun read(sink: Buffer, byteCount: Long): Long {
      val bytesRead = super.read(sink, byteCount)
      val done = bytesRead == -1L
      // The length is passed through unchanged, so it is -1 when the length is unknown.
      progressListener.update(url, if (done) 0L else bytesRead, responseBody.contentLength(), done)
      return bytesRead
    }
  }
}
