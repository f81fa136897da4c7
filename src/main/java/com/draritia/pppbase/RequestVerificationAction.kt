/*
 * Dialog button listener, held as one shared object, that switches to the settings tab on the UI
 * thread and then starts verification.
 */
package com.draritia.pppbase

import android.content.DialogInterface

internal object RequestVerificationAction : (DialogInterface, Int) -> Unit {
  override fun invoke(p1: DialogInterface, p2: Int) {
    onRequestClicked(p1, p2)
  }

  private fun onRequestClicked(p1: DialogInterface, p2: Int) {
    // Throws if no tab activity is set.
    val act = DataManager.getTabActivity()!!
    act.runOnUiThread(::requestVerification)
  }

  private fun requestVerification() {
    Util.goToSettingsTab()
    DataManager.api.startVerification()
  }
}
