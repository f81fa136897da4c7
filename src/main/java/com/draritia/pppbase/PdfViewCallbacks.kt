package com.draritia.pppbase

/**
 * What a fragment that shows a protocol's PDF offers its owner: whether a protocol is selected,
 * clearing, and the tab tag under which it pushes the fragments its links open.
 */
interface PdfViewCallbacks {
    fun hasProtocolSelected(): Boolean

    fun onClear()

    fun setFragmentTag(fragmentTag: String?)
}
