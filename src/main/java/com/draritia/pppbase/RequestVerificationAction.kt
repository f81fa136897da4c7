/*
 * Dialog button listener, held as one shared object, that switches to the settings tab on the UI
 * thread and then starts verification.
 */
package com.draritia.pppbase

import android.content.DialogInterface

internal object RequestVerificationAction : (DialogInterface, Int) -> Unit {
  override fun invoke(dialog: DialogInterface, which: Int) {
    onRequestClicked(dialog, which)
  }

  private fun onRequestClicked(dialog: DialogInterface, which: Int) {
    // Throws if no tab activity is set.
    val act = DataManager.getTabActivity()!!
    act.runOnUiThread(::requestVerification)
  }

  private fun requestVerification() {
    Util.goToSettingsTab()
    DataManager.api.startVerification()
  }
}
