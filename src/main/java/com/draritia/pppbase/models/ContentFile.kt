/*
 * The PDF a node shows, with the links drawn on its pages. A link's rect is "{x,y},{w,h}" in PDF
 * points; it leads to a node (and optionally a 1-based page there) or to a URL.
 */
package com.draritia.pppbase.models

class ContentFile(
    val fileName: String,
    val hyperlinks: List<Hyperlink>
) {
    class Hyperlink(
        val page: Int,
        val rect: String,
        val targetNodeUid: Int?,
        val targetPage: Int?,
        val url: String?
    ) {
        constructor (tocDict: Map<String, Any?>) : this(
            tocDict["page"] as Int,
            tocDict["rect"] as String,
            tocDict["targetNode"] as? Int,
            tocDict["targetPage"] as? Int,
            tocDict["url"] as? String
        )

        override fun toString(): String = "Hyperlink(page=$page, rect=$rect, targetNode=$targetNodeUid, url=$url)"
    }
}
