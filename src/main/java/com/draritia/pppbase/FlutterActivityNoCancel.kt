package com.draritia.pppbase

import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity

/**
 * The card screen over the PDF. Neither a touch outside it nor the back button closes it; the
 * card itself ends it.
 */
class FlutterActivityNoCancel : FlutterActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFinishOnTouchOutside(false)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back does not cancel the card.
    }
}
