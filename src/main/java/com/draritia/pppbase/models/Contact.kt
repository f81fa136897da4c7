/*
 * Holds one contact for Moshi JSON conversion, with labelled phone numbers and capabilities as
 * nested records. Besides the primary constructor, a second constructor fills the object from a
 * loosely typed map. It throws on a missing required entry, an unlabelled number or an unknown
 * address key. Fields that constructor does not read keep their defaults.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class Contact(
    val setMeta: Int,
    val name: String,
    val sortOrder: Int
) {
    var nickname: String? = null
    var company: String? = null
    var alias: String? = null
    var favorite: Boolean = false
    var capabilities: MutableList<Capability> = mutableListOf()
    var restricted: Boolean = false
    var stripped: Boolean = false
    var email: String? = null
    var notes: String? = null
    var url: String? = null
    var numbers: MutableList<ContactNumber> = mutableListOf()
    var street: String? = null
    var city: String? = null
    var state: String? = null
    var country: String? = null
    var zip: String? = null

    /**
     * sortOrder keeps the number's position in the source list.
     */
    @JsonClass(generateAdapter = true)
    data class ContactNumber(
        val label: String,
        val number: String,
        val sortOrder: Int
    ) {
    }

    @JsonClass(generateAdapter = true)
    data class Capability(
        val name: String,
        val category: String
    ) {
    }

    @JsonClass(generateAdapter = false)
    enum class AddressPart(private val value: String) {
        Street("Street"),
        City("City"),
        State("State"),
        Country("Country"),
        ZIP("ZIP")
    }

    /**
     * name and sortOrder use hard casts, so a missing or mistyped entry throws, while the other
     * scalar entries fall back to false or null. nickname, company, alias, favorite and
     * capabilities are not read here.
     */
    constructor (tocDict: Map<String, Any?>, setMeta__id: Int) : this(
        setMeta__id,
        tocDict["name"] as String,
        tocDict["sortOrder"] as Int
    ) {
        restricted = tocDict["restricted"] as? Boolean ?: false
        stripped = tocDict["isStripped"] as? Boolean ?: false
        email = tocDict["email"] as? String
        notes = tocDict["notes"] as? String
        url = tocDict["url"] as? String

        // These as? casts check only that the value is a List or Map, not the types of its
        // elements.
        val allNumbers: List<String> = tocDict["numbers"] as? List<String> ?: listOf<String>()
        val labelsByNumber: Map<String, String> = tocDict["numbersMap"] as? Map<String, String> ?: mapOf<String, String>()
        // Each number needs a label in numbersMap, and its list index becomes sortOrder. For
        // example, numbers ["555","777"] with {"555":"home","777":"work"} give (home,555,0) and
        // (work,777,1), while a missing label aborts construction.
        allNumbers.forEachIndexed{ index, value ->
            val label = labelsByNumber[value] ?: throw NoSuchElementException("No label for number $value")
            val record = ContactNumber(label, value, index)
            numbers.add(record)
        }

        val addr = tocDict["address"] as? Map<String, String>
        addr?.forEach {
            // valueOf matches constant names exactly, so "ZIP" works but "Zip" or any other key
            // throws IllegalArgumentException.
            when (AddressPart.valueOf(it.key)) {
                AddressPart.Street -> { street = it.value }
                AddressPart.City -> { city = it.value }
                AddressPart.State -> { state = it.value }
                AddressPart.Country ->  { country = it.value }
                AddressPart.ZIP -> { zip = it.value }
            }
        }
    }
}
