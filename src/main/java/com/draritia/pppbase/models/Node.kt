/*
 * One entry of a set's table of contents: a chapter with child nodes, or a document with its PDF
 * and, for drug cards, the JSON the card screen shows.
 */
package com.draritia.pppbase.models

class Node(
    val id: Int,
    val title: String,
    val children: List<Int>,
    val contentFile: ContentFile?,
    val category: String?,
    val pediatricJson: String?,
    val adultJson: String?
) {
    /**
     * id and title are required. A "file" key gives the node its PDF, with the links listed under
     * "hyperlinks".
     */
    @Suppress("UNCHECKED_CAST")
    constructor (tocDict: Map<String, Any?>) : this(
        tocDict["id"] as Int,
        tocDict["title"] as String,
        tocDict["children"] as? List<Int> ?: listOf(),
        (tocDict["file"] as? String)?.let { file ->
            ContentFile(file, (tocDict["hyperlinks"] as? List<Map<String, Any?>> ?: listOf()).map { ContentFile.Hyperlink(it) })
        },
        tocDict["category"] as? String,
        tocDict["pediatricJson"] as? String,
        tocDict["adultJson"] as? String
    )
}
