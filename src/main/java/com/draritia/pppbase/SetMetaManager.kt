/*
 * A protocol of the index together with what the user did with it: the set manager of its
 * document set, the entered password hashes, the update flag and what the downloaded contacts hold.
 * SetMetaManagerJsonAdapter saves those seven properties inside app.data; the user's favorites and
 * notes (UserSuppliedData) are kept in a file of their own by save().
 */
package com.draritia.pppbase

import androidx.core.util.AtomicFile
import com.draritia.pppbase.models.SetMeta
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

@JsonClass(generateAdapter = true, generator = "SetMetaManagerJsonAdapter")
class SetMetaManager(internal var setMeta: SetMeta) {
    internal var singularSetManager: SetManager? = null
    internal var restrictedMD5Entered: String? = null
    internal var restrictedSHA256Entered: String? = null
    internal var needsUpdate = false
    internal var hasRestrictedContacts = false
    internal var hasStrippedContacts = false

    private var currentItem: Int? = null
    private var userSuppliedData: UserSuppliedData? = null

    constructor(setMeta: SetMeta, setManager: SetManager?) : this(setMeta) {
        singularSetManager = setManager
    }

    @JsonClass(generateAdapter = true, generator = "SetMetaManager_UserSuppliedDataJsonAdapter")
    class UserSuppliedData(
        favorites: List<Int>,
        contactNotes: Map<String, String>,
        notes: Map<Int, String>
    ) {
        val favorites: MutableList<Int> = favorites.toMutableList()
        val contactNotes: MutableMap<String, String> = contactNotes.toMutableMap()
        val notes: MutableMap<Int, String> = notes.toMutableMap()
    }

    fun getSetMeta(): SetMeta = setMeta

    fun setSetMeta(setMeta: SetMeta) {
        this.setMeta = setMeta
    }

    fun getSetManager(): SetManager? = singularSetManager

    fun setSetManager(setManager: SetManager?) {
        singularSetManager = setManager
    }

    fun getSetMetaId(): Int = setMeta.getId()

    fun getProtocolId(): Int = setMeta.getId()

    fun getTitle(): String = setMeta.getName()

    fun getRestrictions(): SetMeta.Restrictions = setMeta.getRestrictions()

    fun isRestricted(): Boolean =
        getRestrictions().getPasswordHash() != null || getRestrictions().getLegacyPasswordHash() != null

    // The right password has been entered for a restricted protocol.
    fun isUnlocked(): Boolean = isRestricted() && !Util.isPasswordMismatch(this)

    fun getPublicLevel(): String? = setMeta.getPublicLevel()

    fun getPublicLevelName(): String? = setMeta.getPublicLevelName()

    fun setPublicLevelName(name: String?) {
        setMeta.setPublicLevelName(name)
    }

    fun isUpdateAvailable(): Boolean = needsUpdate

    fun setUpdateAvailable(available: Boolean) {
        needsUpdate = available
    }

    // A retired protocol gets no more updates.
    fun shouldNotifyUpdate(): Boolean = !setMeta.isRetired()

    fun getEnteredPasswordHash(): String? = restrictedSHA256Entered

    fun setEnteredPasswordHash(hash: String?) {
        restrictedSHA256Entered = hash
    }

    fun getEnteredLegacyPasswordHash(): String? = restrictedMD5Entered

    /**
     * force clears an earlier Ignore of the same notice, as Util.queueMessageDialog does.
     */
    fun notifyUpdate(force: Boolean) {
        Util.queueMessageDialog(2131820901, Util.formatString(R.string.Protocol_update_available, getTitle()),
            getProtocolId(), false, true, false, force)
    }

    fun notifyRetired(force: Boolean) {
        Util.queueMessageDialog(R.string.Warning, Util.formatString(R.string.Protocol_retired, getTitle()),
            getProtocolId(), false, true, false, force)
    }

    fun setCurrentItem(item: Int?) {
        currentItem = item
    }

    // Removes the downloaded files; the protocol stays listed and can be downloaded again.
    fun deleteData() {
        singularSetManager?.getDirectory()?.deleteRecursively()
        clearDerivedData()
    }

    // What prepare() reads from the downloaded files, rebuilt on the next prepare().
    fun clearDerivedData() {
        singularSetManager?.clearDerivedData()
        hasRestrictedContacts = false
        hasStrippedContacts = false
    }

    /**
     * Reads the downloaded contacts for the restricted and account-only flags, and seeds a review
     * account's favorites.
     */
    fun prepare() {
        val setManager = singularSetManager ?: return
        if (!setManager.isDownloaded()) {
            return
        }
        val contacts = setManager.getContacts()
        hasRestrictedContacts = contacts.any { it.restricted }
        hasStrippedContacts = contacts.any { it.stripped }
        Util.populateReviewFavorites(setManager)
    }

    fun getUserSuppliedData(): UserSuppliedData {
        if (userSuppliedData == null) {
            val file = Util.getFile(userDataFileName(), Util.StorageLocation.Internal)
            userSuppliedData = try {
                if (file.exists()) userDataAdapter().fromJson(file.readText()) else null
            } catch (e: Exception) {
                Util.logException(e)
                null
            } ?: UserSuppliedData(listOf(), mapOf(), mapOf())
        }
        return userSuppliedData!!
    }

    fun save() {
        val out = AtomicFile(Util.getFile(userDataFileName(), Util.StorageLocation.Internal))
        val stream = out.startWrite()
        try {
            stream.write(userDataAdapter().toJson(getUserSuppliedData()).toByteArray())
            out.finishWrite(stream)
        } catch (e: Exception) {
            out.failWrite(stream)
            Util.logException(e)
        }
    }

    private fun userDataFileName() = "userdata_${getSetMetaId()}.json"

    private fun userDataAdapter() = Moshi.Builder().build().adapter(UserSuppliedData::class.java)

    companion object {
        /**
         * A protocol of the property-list state; "setMetaId" and "name" are required.
         */
        fun fromOldState(protocol: Map<String, Any>): SetMeta {
            return SetMeta(
                protocol["setMetaId"] as Int,
                protocol["name"] as String,
                protocol["requiresAccount"] as? Boolean ?: false,
                restrictions = SetMeta.Restrictions(
                    protocol["passwordHash"] as? String,
                    protocol["legacyPasswordHash"] as? String
                )
            )
        }
    }
}
