/*
 * A file of a document set. BaseFileJsonAdapter reads and writes it; the hashes are optional.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true, generator = "BaseFileJsonAdapter")
class BaseFile(
    val name: String,
    val downloadURL: String,
    val fileSize: Int
) {
    var md5: String? = null
    var sha256: String? = null
}
