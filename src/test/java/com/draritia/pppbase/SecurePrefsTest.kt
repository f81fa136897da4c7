/*
 * Secure storage (SecurePrefs) on the started app: values kept from one open to the next, migration
 * from an older file, the Blockstore backup, and a damaged file deleted and opened again.
 */
package com.draritia.pppbase

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.draritia.pppbase.host.DeviceKeyStore
import com.google.android.gms.common.api.ApiException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecurePrefsTest {
    /**
     * The device key store is removed after each test, so no test finds one left behind by
     * another.
     */
    @After fun tearDown() = DeviceKeyStore.remove()

    /**
     * The tests compare this against lists of message texts and expect it to be empty again once a
     * shown message has been checked, so each message is counted once.
     */
    private fun dialogs() = AppTestSupport.dialogs()

    @Test
    fun keepsMigratesAndBacksUpStrings() {
        val activity = AppTestSupport.startApp().get()
        // putString reports success with true, and a key that has been removed reads back as null.
        assertTrue(SecurePrefs.putString("k", "v"))
        assertEquals("v", SecurePrefs.readString("k"))
        assertTrue(SecurePrefs.remove("k"))
        assertNull(SecurePrefs.readString("k"))
        // Builds an older encrypted file named old with the same key and value schemes, so
        // migrateFrom can decrypt and copy its entries.
        val old = EncryptedSharedPreferences.create(activity, "old",
            MasterKey.Builder(activity).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
        old.edit().putString("a", "1").putString("m", "2").commit()
        // true means every entry of the old file was copied.
        assertTrue(SecurePrefs.migrateFrom("old"))
        assertEquals(listOf("1", "2"), listOf("a", "m").map { SecurePrefs.readString(it) })
        // The old entries come in hash order b, c, n, o: the copy stops at the number n.
        old.edit().clear().putString("b", "3").putInt("n", 4).putString("o", "5").putString("c", "6").commit()
        // The partial copy reports false, but the entries copied before the stop stay in
        // SecurePrefs.
        assertFalse(SecurePrefs.migrateFrom("old"))
        // n was stored as an int, so it reads back as null here, like o, which came after it.
        assertEquals(listOf("3", "6", null, null), listOf("b", "c", "n", "o").map { SecurePrefs.readString(it) })
        // storeBytes returns a Task for the Blockstore backup, and under Robolectric that task
        // ends with an ApiException.
        val task = SecurePrefs.storeBytes("user:pw")
        AppTestSupport.idleUntil { task.isComplete }
        // Only the status code of the failure is checked; the task has no result.
        assertEquals(17, (task.exception as ApiException).statusCode)
    }

    @Test
    fun damagedFileIsDeletedAndOpenedAgain() {
        val activity = AppTestSupport.startApp().get()
        // The first write opens the file without any dialog.
        assertTrue(SecurePrefs.putString("k", "v"))
        assertEquals(listOf<String>(), dialogs())
        // Overwrites the keyset entry in the plain preferences file, so the next decrypting open
        // fails.
        activity.getSharedPreferences("encrypted_shared_preferences", 0).edit()
            .putString("__androidx_security_crypto_encrypted_prefs_key_keyset__", "damaged").commit()
        // The failed open deletes the file and opens it again, so the old value is gone and one
        // dialog with the secure_prefs_loaded text is shown.
        assertNull(SecurePrefs.readString("k"))
        assertEquals(listOf(activity.getString(R.string.secure_prefs_loaded)), dialogs())
        // The recreated file accepts writes with no further dialog.
        assertTrue(SecurePrefs.putString("k", "w"))
        assertEquals("w", SecurePrefs.readString("k"))
        assertEquals(listOf<String>(), dialogs())
        // Without the device key store neither open works.
        DeviceKeyStore.remove()
        assertFalse(SecurePrefs.putString("k", "x"))
        // The dialog ends with the open's error text, and putString reports the failure with
        // false.
        assertTrue(dialogs().single().endsWith("Secure storage could not be opened: AndroidKeyStore not found"))
    }
}
