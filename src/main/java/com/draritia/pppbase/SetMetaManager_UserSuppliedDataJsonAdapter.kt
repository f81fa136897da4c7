/*
 * Converts SetMetaManager.UserSuppliedData to and from a JSON object with three members, each
 * handled by a collection adapter that Moshi builds from a parameterized type at construction.
 * toJson writes favorites, contactNotes and notes in that order. fromJson accepts them in any
 * order, skips unknown names, and builds the object only after all three have been read.
 */
package com.draritia.pppbase

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SetMetaManager_UserSuppliedDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SetMetaManager.UserSuppliedData>() {
  private val options: JsonReader.Options = JsonReader.Options.of("favorites", "contactNotes",
      "notes")

  private val favoritesAdapter: JsonAdapter<List<Int>> = moshi.adapter(Types.newParameterizedType(
      List::class.java, Integer::class.java), emptySet(), "favorites")

  private val contactNotesAdapter: JsonAdapter<Map<String, String>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      String::class.java), emptySet(), "contactNotes")

  /**
   * JSON member names are always strings, so the Int keys of notes appear as names such as "3" and
   * are turned back into Int when read.
   */
  private val notesAdapter: JsonAdapter<Map<Int, String>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, Integer::class.java,
      String::class.java), emptySet(), "notes")

  override fun toJson(writer: JsonWriter, value_: SetMetaManager.UserSuppliedData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("favorites")
    favoritesAdapter.toJson(writer, value_.favorites)
    writer.name("contactNotes")
    contactNotesAdapter.toJson(writer, value_.contactNotes)
    writer.name("notes")
    notesAdapter.toJson(writer, value_.notes)
    writer.endObject()
  }

  override fun fromJson(reader: JsonReader): SetMetaManager.UserSuppliedData {
    reader.beginObject()
    var favorites: List<Int>? = null
    var contactNotes: Map<String, String>? = null
    var notes: Map<Int, String>? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // All three members are required and non-null: an explicit null throws here, and a missing
        // member throws when the object is built below.
        0 -> favorites = favoritesAdapter.fromJson(reader) ?: throw Util.unexpectedNull("favorites",
            "favorites", reader)
        1 -> contactNotes = contactNotesAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "contactNotes", "contactNotes", reader)
        2 -> notes = notesAdapter.fromJson(reader) ?: throw Util.unexpectedNull("notes", "notes",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return SetMetaManager.UserSuppliedData(
        favorites = favorites ?: throw Util.missingProperty("favorites", "favorites", reader),
        contactNotes = contactNotes ?: throw Util.missingProperty("contactNotes", "contactNotes",
            reader),
        notes = notes ?: throw Util.missingProperty("notes", "notes", reader)
    )
  }

  /**
   * Fixed label, and the builder is sized to its 53 characters.
   */
  override fun toString(): String = buildString(53) {
    append("GeneratedJsonAdapter(").append("SetMetaManager.UserSuppliedData").append(')')
  }
}
