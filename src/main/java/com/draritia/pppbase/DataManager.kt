/*
 * Keeps the app-wide state: regions, set-meta managers linked to their set managers, ignored
 * messages, server and terms settings and app messages, along with transient references to the tab
 * fragments and the Flutter engine. shared() creates one instance on first use by reading
 * "app.data" with Moshi, and saveState writes it back. Fields marked @Transient are left out of
 * that JSON. setTabActivity must run before shared(), and setup must run before the fragment and
 * Flutter getters, which throw until setup has assigned their fields. updateFromNewIndex merges a
 * server index into the maps, retiring downloaded sets instead of dropping them.
 */
package com.draritia.pppbase

import android.app.Activity
import android.content.pm.PackageManager
import android.icu.text.SimpleDateFormat
import android.icu.util.TimeZone

import androidx.core.util.AtomicFile

import com.draritia.pppbase.models.DocumentSet
import com.draritia.pppbase.models.Message
import com.draritia.pppbase.models.Node
import com.draritia.pppbase.models.Region
import com.draritia.pppbase.models.SetMeta
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Date
import java.util.NoSuchElementException

class DataManager {
    /**
     * Not persisted. Only _activeSetMeta__id survives a restart, and setup resolves it back into a
     * SetManager before calling setActiveSet.
     */
    @Transient private var _activeSet: SetManager? = null
    private var _activeSetMeta__id: Int? = null
    /**
     * In updateFromNewIndex the keys are DocumentSet ids. An entry whose set is downloaded stays
     * here even after the server index drops it, so a retired set can still be opened.
     */
    private var _setManagers: MutableMap<Int, SetManager> = mutableMapOf() // Maps DocMet__id to SetManager
    private var _setMetaManagers: MutableMap<Int, SetMetaManager> = mutableMapOf() // Maps SetMeta__id to SetMetaManager
    private var _regions: MutableMap<Int, Region> = mutableMapOf()
    /**
     * Persisted with the state, while the transient list below lasts only as long as this
     * instance. isMessageIgnored checks both lists.
     */
    private var _ignoredMessages = mutableListOf<String>()
    @Transient private val _ignoredMessagesTransient = mutableListOf<String>()

    @Transient private var _contactsFragment: ContactsFragment? = null
    @Transient private var _favoritesFragment: FavoritesFragment? = null
    @Transient private var _rootChapterFragment: RootChapterFragment? = null
    @Transient private var _settingsFragment: SettingsFragment? = null

    @Transient private var _flutterMessageHandler: FlutterMessageHandler? = null
    @Transient private var _flutterEngine: FlutterEngine? = null

    /**
     * Held only in memory and never written by saveState, so these values are null again after a
     * restart.
     */
    @Transient var patientWeight:Double? = null
    @Transient var patientIsAdult:Boolean? = null

    @JvmField var showUserAccount = false
    @JvmField var reportedOS = false
    @JvmField var useServer = "https://api.example/"
    @JvmField var usePortal = "https://portal.example/"
    /**
     * Runs when an instance is constructed, so tabActivity must already be set. It falls back to 0
     * if the package is not found. Persisted JSON then overwrites it, and
     * updateStateToCurrentVersion compares the stored value with the installed one to pick
     * migrations.
     */
    @JvmField var appVersionCode = try {
        @Suppress("DEPRECATION")
        tabActivity!!.packageManager.getPackageInfo(tabActivity!!.packageName, 0).versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        Util.logException(e)
        0
    }
    @JvmField var acceptedTOSVersion: String? = "0001-01-01"
    @JvmField var termsOfService: String? = null
    @JvmField var termsOfServiceVersion: String? = null

    /**
     * Filled by loadAppMessages and read by showAppMessages. It stays null until the first load.
     */
    @JvmField var appMessages: List<Message>? = null

    @Transient @JvmField var visibleActivity: Activity?  = null

    // Imports the state that older versions stored as a property list
    private fun importOldState(oldStateFile: File) {
        // Parses the property-list file. On a parse failure it wipes filesDir and installs a fresh
        // shared instance without touching the fields of this one.
        val handler = PropertyListHandler(null)
        if (!handler.parse(oldStateFile)) {
            Util.logError("State is corrupted. Resetting app data.")
            tabActivity!!.filesDir.deleteRecursively()
            _shared = DataManager()
            return
        }
        try {
            @Suppress("UNCHECKED_CAST")
            val root = handler.root as Map<String, Any>
            @Suppress("UNCHECKED_CAST")
            val protocolList = root["protocolList"] as List<Map<String, Any>>
            @Suppress("UNCHECKED_CAST")
            val categories = root["categories"] as List<String>
            @Suppress("UNCHECKED_CAST")
            val categoriesLong = root["categoriesLong"] as List<String>
            // Each category becomes a region keyed by its list index, with the long name taken
            // from the same index. For example, categories ["A","B"] produce region keys 0 and 1.
            // If categoriesLong is shorter, the index error is caught below and the data is reset.
            categories.forEachIndexed { index, name ->
                _regions[index] = Region(index, name, categoriesLong[index], index)
            }
            // Entries for which fromOldState returns null are dropped, and the rest are keyed by
            // the id of the object it returns.
            _setManagers = protocolList
                .mapNotNull { SetManager.fromOldState(it) }
                .associate { it.getId() to SetManager(it) }
                .toMutableMap()
            _setMetaManagers = protocolList
                .associate {
                    val setMeta = SetMetaManager.fromOldState(it)
                    // The protocol's "pk" links it to a SetManager built above. When no SetManager
                    // has that key, the SetMetaManager gets null.
                    val setManager = _setManagers[it["pk"] as Int]
                    setMeta.getId() to SetMetaManager(setMeta, setManager)
                }
                .toMutableMap()
            // Optional keys: a missing key or a value of the wrong type leaves the current
            // default, because the as? cast gives null and ?: keeps the old value.
            useServer = root["useServer"] as? String ?: useServer
            usePortal = root["usePortal"] as? String ?: usePortal
            showUserAccount = root["showUserAccount"] as? Boolean ?: showUserAccount
            reportedOS = root["reportedOS"] as? Boolean ?: reportedOS
            acceptedTOSVersion = root["acceptedTOSVersion"] as? String ?: acceptedTOSVersion
            termsOfService = root["TOS"] as? String ?: termsOfService
            termsOfServiceVersion = root["TOSVersion"] as? String ?: termsOfServiceVersion
            appVersionCode = root["appVersionCode"] as? Int ?: appVersionCode
            // "chosen" is required, and a missing key throws into the reset below. The value -1
            // leaves no active set.
            val chosen = root["chosen"] as Int
            if (chosen != -1) {
                _activeSetMeta__id = chosen
                _activeSet = getSetManager(chosen)
            }
        } catch (e: Exception) {
            Util.logError("State is corrupted. Resetting app data.")
            tabActivity!!.filesDir.deleteRecursively()
            _shared = DataManager()
        }
    }

    /**
     * Walks every set meta and deletes data for sets that are not downloaded, and for restricted,
     * locked sets the user has no access to and that have no public level. When warning is true, a
     * dialog is queued for each restricted deletion. The settings list is refreshed afterwards.
     */
    fun deleteRestrictedDataIfNeeded(warning: Boolean) {
        for (smm: SetMetaManager in _setMetaManagers.values) {
            val dm: SetManager? = smm.getSetManager()
            // Data belonging to a set meta with no SetManager, or with one that is not downloaded,
            // is deleted whatever its access level.
            if (dm == null || !dm.isDownloaded()) {
                smm.deleteData()
            }
            else if (!UserAccount.hasAccess(smm.getSetMetaId()) &&
                (dm.isRestricted() && !dm.isUnlocked() ||
                smm.isRestricted() && !smm.isUnlocked()) &&
                smm.getSetMeta().getPublicLevel() == null && smm.getSetMeta().getPublicLevelName() == null) {
                    // Restricted data the user may not access and that has no public level is deleted

                    if (warning) {
                        Util.queueMessageDialog(
                            R.string.Restricted_protocol_removed,
                            Util.formatString(R.string.Because_you_are_not, smm.getTitle()),
                            null,
                            false,
                            false,
                            false,
                            false
                        )
                    }

                    smm.deleteData()
                }
        }
        _settingsFragment?.refreshList()
    }

    fun getRegion(regionID: Int): Region
    {
       // Throws instead of returning null, so callers must pass an id that exists in the current
       // index.
       return _regions[regionID] ?: throw NoSuchElementException("Region with ID $regionID not found.")
    }

    fun getRegionID(short: String): Int
    {
        // Linear search over the regions. If two regions share a short name, the first one in map
        // iteration order wins.
        val region = _regions.values.firstOrNull { it.getShortName() == short }
            ?: throw NoSuchElementException("Region with short name $short not found.")
        return region.getId()
    }

    fun getSetManager(setMetaID: Int): SetManager? {
        // Throws NoSuchElementException for an unknown set-meta id. It returns null when the set
        // meta exists but has no SetManager yet.
        return getSetMetaManager(setMetaID).getSetManager()
    }

    fun getSetMetaManager(setMetaID: Int): SetMetaManager {
       synchronized (this) {
           return _setMetaManagers[setMetaID] ?: throw NoSuchElementException("SetMetaManager not found for ID: $setMetaID")
       }
    }

    fun getSetMetaManagers(): Map<Int, SetMetaManager> {
        synchronized (this) {
            // Returns a copy taken under the lock, so callers can iterate while updateFromNewIndex
            // changes the underlying map.
            return _setMetaManagers.toMap()
        }
    }

    // The document sets by id, as the index gave them, in a copy taken under the lock.
    fun getSetManagers(): Map<Int, SetManager> {
        synchronized (this) {
            return _setManagers.toMap()
        }
    }

    fun getSortedRegions(): List<Region>
    {
        synchronized(this) {
            // Sorted by each region's sort order through RegionOrderComparator. sortedWith is
            // stable, so regions with equal orders keep their map order.
            return _regions.entries.sortedWith(RegionOrderComparator()).map { it.value }
        }
    }

    fun isMessageIgnored(message: String): Boolean {
        return _ignoredMessages.contains(message) || _ignoredMessagesTransient.contains(message)
    }

    fun loadAppMessages(messages: List<Map<String,Any?>>) {
        val moshi = Moshi.Builder().build()
        val listMessageType = Types.newParameterizedType(List::class.java, Message::class.java)
        val listAnyType = Types.newParameterizedType(List::class.java, Map::class.java, String::class.java, Any::class.java)
        // Turns the raw maps into typed Message objects by writing them to JSON and reading that
        // back with the List<Message> adapter. The old list is replaced entirely, not merged.
        appMessages = moshi.adapter<List<Message>>(listMessageType).fromJson(moshi.adapter<List<Map<String, Any?>>>(listAnyType).toJson(messages))
    }

    fun resetIgnoredMessages() {
        _ignoredMessages.clear()
        _ignoredMessagesTransient.clear()
        // Persists at once so that cleared persistent entries do not come back after a restart.
        saveState()
    }

    fun saveState()
    {
        val stateFile = Util.getFile("app.data", Util.StorageLocation.Internal)
        val out = AtomicFile(stateFile)
        // Serializes the whole instance by reflection; properties marked @Transient are skipped.
        val json = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(DataManager::class.java).toJson(this)

        var stream: FileOutputStream? = null
        try {
            Util.logMessage("Starting write for data AtomicFile")
            // AtomicFile keeps the previous file recoverable until finishWrite, so an interrupted
            // write never leaves a half-written state file.
            stream = out.startWrite()
            stream.write(json.toByteArray())
            out.finishWrite(stream)
        } catch (e: IOException) {
            Util.logMessage("FAILED write for data AtomicFile")
            out.failWrite(stream)
            Util.logException(e)
        }
        Util.logMessage("Finished write for data AtomicFile")
    }

    /**
     * Adding does not check for duplicates, so a message can appear twice; removal uses removeAll
     * to clear every copy. The state is saved even when only the transient list changed.
     */
    fun setMessageIgnored(message: String, ignored: Boolean, transient: Boolean) {
        if (ignored) {
            if (transient) {
                _ignoredMessagesTransient.add(message)
            } else {
                _ignoredMessages.add(message)
            }
        } else {
            if (transient) {
                _ignoredMessagesTransient.removeAll { it == message }
            } else {
                _ignoredMessages.removeAll { it == message }
            }
        }
        saveState()
    }

    fun showAppMessages(): Boolean {
        var messagePresented = false
        // The date is a fixed-width UTC string, so the comparison with each message's date below
        // is a plain string comparison.
        val currentDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.getDefault())
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        appMessages?.forEach {
            val start = it.getDate()
            val minVersion = it.getMinVersion()
            val maxVersion = it.getMaxVersion()
            // A null version bound passes: ?.let yields null, and null != false is true. For
            // example, minVersion 30000 with appVersionCode 30100 passes, and a null maxVersion
            // also passes.
            if (start <= currentDate
                && it.isActive()
                && minVersion?.let { v -> appVersionCode >= v } != false
                && maxVersion?.let { v -> appVersionCode <= v } != false
                && !isMessageIgnored(it.getText())
            ) {
                // A message tied to a set meta is shown only if that meta has no SetManager, its
                // set is downloaded, or the build targets that set meta. Messages with no set-meta
                // id always pass this check. An unknown id throws in getSetMetaManager.
                val show = it.getSetMetaId()?.let { smId ->
                    val setManager = getSetMetaManager(smId.toInt()).getSetManager()
                    setManager == null
                            || setManager.isDownloaded()
                            || Util.getTargetValue() == it.getSetMetaId()?.toInt()
                } ?: true
                if (show) {
                    Util.queueMessageDialog(
                        R.string.message,
                        it.getText(),
                        null,
                        false,
                        false,
                        true,
                        false
                    )
                    messagePresented = true
                }
            }
        }
        // True if at least one dialog was queued.
        return messagePresented
    }

    /**
     * Merges a server index in passes: regions, then set metas, then document sets, then update
     * flags. Every id in the current maps starts as a removal candidate and is struck off when the
     * index lists it. Downloaded leftovers are marked retired and kept, while the other leftovers
     * are removed. Each entry is turned into a typed object by writing its map to JSON and reading
     * it back with an adapter. The state is then saved and the UI refreshed on the UI thread.
     */
    fun updateFromNewIndex(setMetas: List<Map<String, Any?>>, sets: List<Map<String, Any?>>, regions:
        List<Map<String, Any?>>) {
        var downloadProtocolList = false
        val setMetasToRemove: MutableSet<Int>
        val setsToRemove: MutableSet<Int>
        synchronized(this) {
            // Taken under the lock so the removal candidates match the maps as they stood before
            // the merge.
            setMetasToRemove = _setMetaManagers.keys.toMutableSet()
            setsToRemove = _setManagers.keys.toMutableSet()
        }
        val moshi = Moshi.Builder()
            .add(DocumentSet.PubLevelJsonAdapter())
            .build()
        val jsonAdapter = moshi.adapter<Map<String, Any?>>(
            Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
        )

        //Replace the regions with the ones from the index
        synchronized(this) {
            _regions.clear()
            val regionAdapter = moshi.adapter(Region::class.java)
            regions.forEach {
                // Regions are rebuilt from scratch, so a region missing from the index disappears.
                val region = regionAdapter.fromJson(jsonAdapter.toJson(it))!!
                _regions[region.getId()] = region
            }
        }

        /* Add setMetas as necessary */
        val setMetaAdapter = moshi.adapter(SetMeta::class.java)
        setMetas.forEach {
            val setMeta = setMetaAdapter.fromJson(jsonAdapter.toJson(it))!!

            //Remove setMetas from the setMetasToRemove that still exist
            setMetasToRemove.remove(setMeta.getId())

            // When this build targets the set meta and that set meta requires an account, the
            // user-account option is turned on.
            if (Util.hasTargetValue()
                && Util.getTargetValue() == setMeta.getId()
                && setMeta.requiresAccount()) {
                showUserAccount = true
            }

            synchronized(this) {
                val smm = _setMetaManagers[setMeta.getId()]
                if (smm == null) {
                    _setMetaManagers[setMeta.getId()] = SetMetaManager(setMeta)
                }
                else {
                    val oldSetMeta = smm.getSetMeta()
                    smm.setSetMeta(setMeta)
                    // Take over the level name when the level matches and no name is stored yet
                    val publicLevel = setMeta.getPublicLevel()
                    // The level comparison ignores case. A stored name is never overwritten here,
                    // only filled in when it is absent.
                    if (publicLevel != null
                        && publicLevel.equals(smm.getPublicLevel(), ignoreCase = true)
                        && smm.getPublicLevelName() == null) {
                        smm.setPublicLevelName(setMeta.getPublicLevelName())
                    }
                    // If the set meta has just been retired, flag its downloaded doc set
                    if (!oldSetMeta.isRetired() && setMeta.isRetired()) {
                        smm.getSetManager()?.let { protocol ->
                            if (protocol.isDownloaded()) {
                                smm.setUpdateAvailable(false)
                                smm.notifyRetired(true)
                            }
                        }
                    }
                }
            }
        }

        /* Remove setMetas as necessary */
        for (setMetaId in setMetasToRemove) {
            synchronized(this) {
                // The key comes from the snapshot taken above. A downloaded set meta is kept as
                // retired, and its document-set id is taken out of setsToRemove so the next pass
                // keeps it too.
                val smm = _setMetaManagers[setMetaId]!!
                val setManager = smm.getSetManager()
                if (setManager != null && setManager.isDownloaded()) {
                    smm.getSetMeta().setRetired(true)
                    smm.setUpdateAvailable(false)
                    setsToRemove.remove(setManager.getDocumentSet().getId())
                    smm.notifyRetired(false)
                }
                else {
                    _setMetaManagers.remove(setMetaId)
                }
            }
        }

        /* Add/Delete/Update Doc Sets as necessary */
        val docSetsToUpdate = mutableSetOf<Int>()
        val documentSetAdapter = moshi.adapter(DocumentSet::class.java)
        sets.forEach {
            val set = documentSetAdapter.fromJson(jsonAdapter.toJson(it))!!

            //Remove sets from the setsToRemove that still exist
            setsToRemove.remove(set.getId())

            synchronized (this) {
                // Every document set must refer to a set meta that exists by now, otherwise !!
                // throws. That is why set metas are merged first.
                val smm = _setMetaManagers[set.getSetMetaId()]!!
                val setManager = smm.getSetManager()
                var newlyDownloadedSet = false
                // Without a downloaded set, the index entry simply replaces the SetManager and is
                // linked to its set meta.
                if (setManager == null || !setManager.isDownloaded()) {
                    // Client does not have the DocSet downloaded
                    _setManagers[set.getId()] = SetManager(set)
                    smm.setSetManager(_setManagers[set.getId()])
                }
                else {
                    // Client has DocSet. Check if current or new
                    setsToRemove.remove(setManager.getDocumentSet().getId())
                    if (setManager.getDocumentSet().getId() != set.getId()) {
                        // Client has a different DocSet. Update to match server
                        _setManagers[set.getId()] = SetManager(set)
                        newlyDownloadedSet = true
                    } else {
                        // Client already has correct DocSet info
                        setManager.updateDocumentSet(set)
                        // With the same id, only the set's info is refreshed. With access, an
                        // unlocked SetManager counts as new, and an unlocked set meta starts
                        // downloading.
                        if (UserAccount.hasAccess(set.getSetMetaId())) {
                            newlyDownloadedSet = setManager.isUnlocked()
                            if (smm.isUnlocked()) {
                                DownloadManager.startDownload(smm.getSetMetaId())
                            }
                        }
                    }
                    // The last document set seen for a set meta decides whether that set meta ends
                    // up in docSetsToUpdate.
                    if (newlyDownloadedSet && smm.shouldNotifyUpdate()) {
                        docSetsToUpdate.add(set.getSetMetaId())
                    } else {
                        docSetsToUpdate.remove(set.getSetMetaId())
                    }
                }
            }
        }

        /* Remove docSets as necessary */
        for (setId in setsToRemove) {
            synchronized (this) {
                // Leftover ids not listed by the server: downloaded sets are retired through their
                // SetMetaManager, and the others are removed from the map.
                val setManager = _setManagers[setId]!!
                if (setManager.isDownloaded()) {
                    val setMetaManager = setManager.getSetMetaManager()
                    setMetaManager.getSetMeta().setRetired(true)
                    setMetaManager.setUpdateAvailable(false)
                    setMetaManager.notifyRetired(false)
                }
                else {
                    _setManagers.remove(setId)
                }
            }
        }

        // Only set metas in docSetsToUpdate keep the update flag, and all others are cleared.
        // downloadProtocolList becomes true only when a flag switches from off to on, so the
        // notice below appears once for each new update.
        synchronized(this) {
            for (smmVar: SetMetaManager in _setMetaManagers.values) {
                if (docSetsToUpdate.contains(smmVar.getSetMetaId())) {
                    if (!smmVar.isUpdateAvailable()) {
                        smmVar.setUpdateAvailable(true)
                        downloadProtocolList = true
                    }
                } else {
                    smmVar.setUpdateAvailable(false)
                }
            }
        }


        saveState()

        // Fragment views are touched on the UI thread through runOnUiThread.
        tabActivity!!.runOnUiThread {
            getRootChapterFragment().refresh()
        }

        if (downloadProtocolList) {
            tabActivity!!.runOnUiThread {
                Util.showMessage(2131820901, 2131820901, null, false, false, true, true)
                _settingsFragment?.let {
                    (it.listAdapter as? IndexListAdapter)?.notifyDataSetChanged()
                }
            }
        }
    }

    fun updateStateToCurrentVersion() {
        val oldStateFile = Util.getFile("state.plist", Util.StorageLocation.Internal)
        // The property-list state is imported once, written in the JSON format and then deleted,
        // so later launches skip the import.
        if (oldStateFile.exists()) {
            importOldState(oldStateFile)
            // A corrupt file has replaced the shared instance; this one is discarded unsaved.
            if (_shared !== this) return
            saveState()
            oldStateFile.delete()
        }

        val activeSet = _activeSet
        // If this build targets a set meta and the stored active set belongs to a different one,
        // all data is wiped and the shared instance replaced.
        if (activeSet != null &&
            Util.hasTargetValue() &&
            Util.getTargetValue() != activeSet.getDocumentSet().getSetMetaId()) {
            //The stored active set does not belong to the protocol this build targets
            tabActivity!!.filesDir.deleteRecursively()
            _shared = DataManager()
            Util.showMessage(
                R.string.Warning,
                R.string.Outdated_data,
                null,
                false,
                false,
                false,
                false
            )
            return
        }

        // Runs only when the stored version code is older than the installed one. The checks are
        // cumulative thresholds. For example, a stored 20600 skips the reset and the 20500 step,
        // then runs the 20700 and 30000 steps.
        if (appVersionCode < Util.getPackageInfo().versionCode) {
            if (appVersionCode < 20400) {
                //Rebuild app data completely
                tabActivity!!.filesDir.deleteRecursively()
                _shared = DataManager()
                Util.showMessage(
                    R.string.Warning,
                    R.string.Outdated_data,
                    null,
                    false,
                    false,
                    false,
                    false
                )
                return
            }
            else {
                if (appVersionCode < 20500) {
                    // Moves the old shared preferences into SecurePrefs and deletes the old file.
                    // The stored credentials are read as "username:password" and split into the
                    // account's username and a stored password.
                    SecurePrefs.migrateFrom("shared_preferences.xml")
                    Util.getAppContext().deleteSharedPreferences("shared_preferences.xml")
                    UserAccount.getStoredCredentials()?.let {
                        UserAccount.getAppManagerAccount()._username = it.split(":")[0]
                        UserAccount.getAppManagerAccount().saveState()
                        val pass = it.split(":", limit = 2)[1]
                        SecurePrefs.storeBytes(pass)
                            .addOnFailureListener { e: Exception ->
                                if (e.javaClass != ApiException::class.java || (e as ApiException).statusCode != CommonStatusCodes.API_NOT_CONNECTED) {
                                    Util.logError(
                                        Util.formatString(
                                            R.string.Error_removing_old_password_0,
                                            e.localizedMessage
                                        )
                                    )
                                }
                            }

                        UserAccount.setPassword(pass)
                    }
                }
                if (appVersionCode < 20700) {
                    UserAccount.getStoredCredentials()?.let {
                        SecurePrefs.storeBytes(it)
                    }
                }
                if (appVersionCode < 30000) {
                    val appsWithoutProtocolVersionInPPKE = ArrayList<String>()
                    for (smm in getSetMetaManagers().values) {
                        smm.getSetManager()?.also {
                            if (it.isDownloaded()) {
                                // A downloaded set with DocumentSet id 0 is deleted and its title
                                // collected for one combined warning.
                                if (it.getDocumentSet().getId() == 0) {
                                    smm.deleteData()
                                    appsWithoutProtocolVersionInPPKE.add(smm.getTitle())
                                    return@also
                                }
                                // If converting to the new format fails, the set's data is
                                // deleted. On success, the derived data is cleared.
                                try {
                                    it.saveInNewFormat()
                                } catch (ex: Exception) {
                                    Util.logErrorWithStack(
                                        "Error saving data in new format for ${smm.getTitle()}. A fresh download of your protocols will be required",
                                        smm.getSetMetaId()
                                    )
                                    smm.deleteData()
                                    return@also
                                }
                                smm.clearDerivedData()
                            }
                        }
                    }
                    if (appsWithoutProtocolVersionInPPKE.isNotEmpty()) {
                        Util.queueMessageDialog(
                            R.string.Warning,
                            Util.formatString(
                                R.string.Protocol_outdated,
                                if (Util.hasTargetValue()) null else
                                    appsWithoutProtocolVersionInPPKE.joinToString(
                                        ", "
                                    )
                            ),
                            null,
                            true,
                            true,
                            false,
                            false
                        )
                    }
                }
            }
            // Records the installed version so these migrations never run twice for the same
            // install.
            appVersionCode = Util.getPackageInfo().versionCode
            saveState()
        }
    }

    companion object
    {
        // Created lazily by shared() and replaced wholesale whenever the data is reset.
        private var _shared: DataManager? = null
        private var tabActivity: TabsFragmentActivity? = null

        @JvmStatic
        fun getActiveSet(): SetManager?
        {
            // Does not create the shared instance, so it returns null before the first shared()
            // call.
            return _shared?._activeSet
        }

        @JvmStatic
        fun requireActiveSet(): SetManager
        {
            return getActiveSet()!!
        }

        @JvmStatic
        fun getContactsFragment(): ContactsFragment
        {
            // Throws until setup has assigned the fragment; the same holds for the other fragment
            // and Flutter getters below.
            return _shared!!._contactsFragment!!
        }

        @JvmStatic
        fun getFavoritesFragment(): FavoritesFragment
        {
            return _shared!!._favoritesFragment!!
        }

        @JvmStatic
        fun getFlutterEngine(): FlutterEngine
        {
            return _shared!!._flutterEngine!!
        }

        @JvmStatic
        fun getFlutterMessageHandler(): FlutterMessageHandler
        {
            return _shared!!._flutterMessageHandler!!
        }

        @JvmStatic
        fun getRootChapterFragment(): RootChapterFragment
        {
            return _shared!!._rootChapterFragment!!
        }

        @JvmStatic
        fun getSettingsFragment(): SettingsFragment
        {
            return _shared!!._settingsFragment!!
        }

        // Stores the set, pushes it to the fragments, then resets the UI to its top node and
        // saves. A null set, or a set with no top node, clears the fragments and switches to the
        // settings tab. clearProgress only suppresses the update notice.
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmStatic
        fun setActiveSet(newSetManager: SetManager?, clearProgress: Boolean)
        {
            shared()._activeSet = newSetManager
            shared()._activeSetMeta__id = newSetManager?.getSetMetaManager()?.getSetMetaId()
            getRootChapterFragment().setSetManager(newSetManager)
            getFavoritesFragment().setSetManager(newSetManager)
            getContactsFragment().setSetMetaManager(newSetManager?.getSetMetaManager())
            if (newSetManager == null)
            {
                Util.goToSettingsTab()
                return
            }
            val topNode: Node? = newSetManager.getTopNode()
            if (topNode == null)
            {
                // The recursive call with null clears every fragment and shows the settings tab
                // instead of an empty protocol.
                setActiveSet(null, clearProgress)
                return
            }
            getRootChapterFragment().reset()
            getContactsFragment().reset()
            getRootChapterFragment().setTopNode(topNode)
            getFavoritesFragment().reset()
            // Switch to the protocols tab unless the settings tab is showing
            getTabActivity()?.runOnUiThread {
                if (getTabActivity()!!.tabHost.currentTabTag !=
                        getSettingsFragment().tag) {
                    Util.goToProtocolsTab()
                }
            }

            if (newSetManager.getSetMetaManager().getSetMeta().isRetired()) {
                newSetManager.getSetMetaManager().notifyRetired(false)
            }

            if (newSetManager.getSetMetaManager().isUpdateAvailable() && !clearProgress) {
                newSetManager.getSetMetaManager().notifyUpdate(false)
            }

            shared().saveState()

            DownloadManager.startDownload(newSetManager.getSetMetaManager().getSetMetaId())

        }

        @Suppress("MemberVisibilityCanBePrivate")
        @JvmStatic
        fun requireTabActivity(): TabsFragmentActivity {
            return getTabActivity()!!
        }

        @JvmStatic
        fun shared(): DataManager
        {
            // The activity must be set first, because both the state file and the first
            // construction depend on it.
            if (getTabActivity() == null)
                throw IllegalStateException("No activity set for DataManager")

            if (_shared == null) {
                val stateFile = File(getTabActivity()!!.filesDir, "app.data")
                if (stateFile.exists())
                {
                    try
                    {
                        val json = stateFile.readText()
                        // A read or parse failure wipes the files and starts over with a fresh
                        // instance. If fromJson returns null, the check below creates one.
                        _shared = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(DataManager::class.java).fromJson(json)
                    } catch (e: Exception) {
                        _shared = DataManager()
                        Util.logError("State is corrupted. Resetting app data:\n${e.localizedMessage}")
                        getTabActivity()!!.filesDir.deleteRecursively()
                    }
                }
            }
            if (_shared== null) {
                _shared = DataManager()
            }

            return _shared!!
        }

        fun getTabActivity(): TabsFragmentActivity? {
            return tabActivity
        }

        fun setTabActivity(activeActivity: TabsFragmentActivity?)
        {
            tabActivity = activeActivity
        }

        // The order matters: the activity is set before shared(), migration runs before the
        // fragments are attached, and the Flutter engine exists before the active set is reopened.
        @JvmStatic
        fun setup(activity: TabsFragmentActivity, rootChapterFragment: RootChapterFragment,
                           favoritesFragment: FavoritesFragment,
                           contactsFragment: ContactsFragment, settingsFragment: SettingsFragment)
        {
            setTabActivity(activity)
            shared().updateStateToCurrentVersion()
            shared()._rootChapterFragment = rootChapterFragment
            shared()._favoritesFragment = favoritesFragment
            shared()._contactsFragment = contactsFragment
            shared()._settingsFragment = settingsFragment
            Util.setBuildType(Util.getConfigInteger())

            // A new engine runs the default Dart entry point with the argument "embedded" and is
            // put in FlutterEngineCache under a fixed key so that Flutter views can reuse it.
            shared()._flutterEngine = FlutterEngine(activity)
            // Start executing Dart code in the FlutterEngine.
            getFlutterEngine().dartExecutor
                .executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault(),
                    listOf("embedded"))

            FlutterEngineCache
                .getInstance()
                .put("PediSTAT flutter engine", getFlutterEngine())
            Util.logMessage("Cached flutter engine")

            // The handler works on the named channel over the engine's Dart executor.
            shared()._flutterMessageHandler =
                FlutterMessageHandler(
                    "com.pedistat.com/is_embedded",
                    getFlutterEngine()
                        .dartExecutor
            )
            val activeSetMetaId: Int? = shared()._activeSetMeta__id
            if (activeSetMetaId != null)
            {
                // A stored id whose set meta has no SetManager is cleared and saved, and the
                // settings tab is shown.
                val setManager = shared().getSetManager(activeSetMetaId)
                if (setManager == null) {
                    //Log out of corrupted protocol
                    shared()._activeSetMeta__id = null
                    shared().saveState()
                    Util.goToSettingsTab()
                    return
                }
                // The stored id is cleared and saved before reopening, so a failure in the steps
                // below leaves no active id for the next launch. setActiveSet stores it again on
                // success.
                shared()._activeSetMeta__id = null
                shared().saveState()

                try {
                    // Resets the navigation position, so the reopened set starts at its top. An
                    // exception here leaves the app without an active set.
                    setManager.setCurrentNode(null)
                    setManager.getSetMetaManager().setCurrentItem(null)
                } catch (e: Exception) {
                    Util.logError("Protocol is corrupted. Please delete it and downloaded again. ERROR: ${e.localizedMessage}")
                    return
                }

                setManager.getSetMetaManager().prepare()

                setActiveSet(setManager, false)
                shared().saveState()
            } else {
                Util.goToSettingsTab()
            }
        }

        @JvmField var licenseManager: LicenseManager? = null

        // The server API: index, account and verification requests.
        @JvmField val api = ServerApi()
    }
}
