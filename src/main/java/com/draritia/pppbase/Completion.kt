/*
 * The end of an account request: the handler learns on the main thread whether the request
 * succeeded, with a message that says why not.
 */
package com.draritia.pppbase

import android.os.Looper

object Completion {
    fun interface Handler {
        fun onComplete(success: Boolean, message: String)
    }

    fun finish(handler: Completion.Handler, success: Boolean, message: String) {
        android.os.Handler(Looper.getMainLooper()).post { handler.onComplete(success, message) }
    }
}
