/*
 * Converts SetMetaManager objects to and from JSON objects through Moshi, handing each property to
 * a delegate adapter taken from the Moshi instance at construction. toJson writes all seven
 * properties in a fixed order. fromJson reads names in any order and keeps the values in locals.
 * It then builds the object from setMeta alone and copies in the other properties that appeared.
 * Only setMeta must be present, and every other property keeps the value SetMetaManager gives it
 * unless the input supplies one.
 */
package com.draritia.pppbase

import com.draritia.pppbase.models.SetMeta
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SetMetaManagerJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SetMetaManager>() {
  /**
   * selectName returns the index of a name in this list, so the branch numbers in fromJson follow
   * this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("setMeta",
      "singularSetManager", "restrictedMD5Entered", "restrictedSHA256Entered", "needsUpdate",
      "hasRestrictedContacts", "hasStrippedContacts")

  private val metaAdapter: JsonAdapter<SetMeta> = moshi.adapter(SetMeta::class.java, emptySet(),
      "setMeta")

  private val managerAdapter: JsonAdapter<SetManager> = moshi.adapter(SetManager::class.java,
      emptySet(), "singularSetManager")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "restrictedMD5Entered")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
      emptySet(), "needsUpdate")

  override fun toJson(writer: JsonWriter, value_: SetMetaManager?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("setMeta")
    metaAdapter.toJson(writer, value_.setMeta)
    writer.name("singularSetManager")
    managerAdapter.toJson(writer, value_.singularSetManager)
    writer.name("restrictedMD5Entered")
    stringAdapter.toJson(writer, value_.restrictedMD5Entered)
    writer.name("restrictedSHA256Entered")
    stringAdapter.toJson(writer, value_.restrictedSHA256Entered)
    writer.name("needsUpdate")
    booleanAdapter.toJson(writer, value_.needsUpdate)
    writer.name("hasRestrictedContacts")
    booleanAdapter.toJson(writer, value_.hasRestrictedContacts)
    writer.name("hasStrippedContacts")
    booleanAdapter.toJson(writer, value_.hasStrippedContacts)
    writer.endObject()
  }

  override fun fromJson(reader: JsonReader): SetMetaManager {
    reader.beginObject()
    var setMeta: SetMeta? = null
    var singularSetManager: SetManager? = null
    var restrictedMD5Entered: String? = null
    var restrictedSHA256Entered: String? = null
    var needsUpdate: Boolean? = null
    var hasRestrictedContacts: Boolean? = null
    var hasStrippedContacts: Boolean? = null
    // These flags tell an absent key from an explicit null, since all three of these properties
    // accept null.
    var singularSetManagerSet = false
    var restrictedMD5EnteredSet = false
    var restrictedSHA256EnteredSet = false
    while (reader.hasNext()) {
      // Unknown names give -1 and their value is skipped whole, so extra keys never fail the read.
      when (reader.selectName(options)) {
        // An explicit null for setMeta or for any of the three flags throws at once.
        0 -> setMeta = metaAdapter.fromJson(reader) ?: throw Util.unexpectedNull("setMeta",
            "setMeta", reader)
        1 -> {
          singularSetManager = managerAdapter.fromJson(reader)
          singularSetManagerSet = true
        }
        2 -> {
          restrictedMD5Entered = stringAdapter.fromJson(reader)
          restrictedMD5EnteredSet = true
        }
        3 -> {
          restrictedSHA256Entered = stringAdapter.fromJson(reader)
          restrictedSHA256EnteredSet = true
        }
        4 -> needsUpdate = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "needsUpdate", "needsUpdate", reader)
        5 -> hasRestrictedContacts = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "hasRestrictedContacts", "hasRestrictedContacts", reader)
        6 -> hasStrippedContacts = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "hasStrippedContacts", "hasStrippedContacts", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The object is built only after endObject because keys may come in any order, and a missing
    // setMeta throws here.
    val result = SetMetaManager(
        setMeta = setMeta ?: throw Util.missingProperty("setMeta", "setMeta", reader)
    )
    // For example, {"setMeta":{...},"restrictedMD5Entered":null} sets the MD5 flag, so that
    // property is overwritten with null. An absent restrictedSHA256Entered leaves the
    // constructor's value untouched.
    if (singularSetManagerSet) {
      result.singularSetManager = singularSetManager
    }
    if (restrictedMD5EnteredSet) {
      result.restrictedMD5Entered = restrictedMD5Entered
    }
    if (restrictedSHA256EnteredSet) {
      result.restrictedSHA256Entered = restrictedSHA256Entered
    }
    // A null here can only mean an absent key, because explicit nulls threw earlier, so the
    // current value is kept.
    result.needsUpdate = needsUpdate ?: result.needsUpdate
    result.hasRestrictedContacts = hasRestrictedContacts ?: result.hasRestrictedContacts
    result.hasStrippedContacts = hasStrippedContacts ?: result.hasStrippedContacts
    return result
  }

  /**
   * Fixed label, and 36 is its exact length.
   */
  override fun toString(): String = buildString(36) {
    append("GeneratedJsonAdapter(").append("SetMetaManager").append(')')
  }
}
