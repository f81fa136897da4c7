/*
 * Keeps the app's key-value strings in an encrypted preferences file under an AES-256-GCM master
 * key, and passes raw bytes to the Blockstore client. Every read and write reopens the file
 * through openPreferences. If opening fails, openPreferences deletes the file and tries once more,
 * so a broken file ends up empty instead of blocking later calls. migrateFrom copies entries from
 * another encrypted file into this one through putString.
 */
package com.draritia.pppbase

import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.StoreBytesData

abstract class SecurePrefs {
    companion object {
        // If the file can't be opened it is deleted and opened once more.
        private fun openPreferences(silent: Boolean): SharedPreferences? {
            // Callers pass silent as false, and only the retry passes true, so the loaded status
            // message appears only after a file has been discarded and recreated.
            return try {
                val masterKey: MasterKey =
                    MasterKey.Builder(Util.getAppContext()).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()

                val sharedPrefs: SharedPreferences = EncryptedSharedPreferences.create(
                    Util.getAppContext(),
                    "encrypted_shared_preferences",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
                if (silent) Util.showMessage(
                    R.string.status, R.string.secure_prefs_loaded, null, false, false, false, false
                )
                sharedPrefs
            } catch (e: Exception) {
                if (!silent) {
                    // Deleting the file drops every stored entry. A key or file error therefore
                    // ends in an empty file rather than repeated failures.
                    Util.getAppContext().deleteSharedPreferences("encrypted_shared_preferences")
                    openPreferences(true)
                } else {
                    // A second failure is only logged, and callers then see null and return false
                    // or null.
                    Util.logError(
                        Util.formatString(
                            R.string.make_secure_prefs_failed,
                            e.localizedMessage
                        )
                    )
                    null
                }
            }
        }

        /**
         * Opens oldFileName with the same key settings and writes each of its entries into the
         * main file. Any exception returns false, including a value that is not a String at the
         * cast. Entries written before the failure stay written, and the old file is left in
         * place.
         */
        fun migrateFrom(oldFileName: String): Boolean {
            return try {
                val masterKey: MasterKey =
                    MasterKey.Builder(Util.getAppContext()).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()

                val sharedPrefs: SharedPreferences = EncryptedSharedPreferences.create(
                    Util.getAppContext(),
                    oldFileName,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
                sharedPrefs.all.forEach {
                    putString(it.key, it.value as String)
                }
                true
            } catch (e: Exception) {
                false
            }
        }

        /**
         * apply() writes in the background, so true means the edit was queued on an open file, not
         * that it reached disk.
         */
        fun remove(key: String): Boolean {
            val prefs = openPreferences(false) ?: return false
            prefs.edit().remove(key).apply()
            return true
        }

        /**
         * Returns null both for a missing key and when the file cannot be opened.
         */
        fun readString(key: String): String? {
            val prefs = openPreferences(false) ?: return null
            return prefs.getString(key, null)
        }

        /**
         * The string is encoded as UTF-8 and marked for cloud backup. The outcome arrives through
         * the returned Task, not through this method.
         */
        fun storeBytes(data: String) = Blockstore.getClient(Util.getAppContext())
            .storeBytes(StoreBytesData.Builder().setBytes(data.toByteArray()).also { it.setShouldBackupToCloud(true) }.build())

        fun fetchBytes() = Blockstore.getClient(Util.getAppContext()).retrieveBytes()

        /**
         * As with remove, true only means the write was queued.
         */
        fun putString(key: String, value: String): Boolean {
            val prefs = openPreferences(false) ?: return false
            prefs.edit().putString(key, value).apply()
            return true
        }
    }
}
