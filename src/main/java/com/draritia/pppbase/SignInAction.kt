/*
 * Dialog button listener that switches to the settings tab on the UI thread and starts sign-in.
 * When sign-in reports back, it passes the verified result to the optional completion.
 */
package com.draritia.pppbase

import android.content.DialogInterface

internal class SignInAction(
  private val verifiedCompletion: ((Boolean) -> Unit)?
) : (DialogInterface, Int) -> Unit {
  override fun invoke(dialog: DialogInterface, which: Int) {
    onSignInClicked(dialog, which)
  }

  private fun onSignInClicked(dialog: DialogInterface, which: Int) {
    // Throws if DataManager has no tab activity.
    val act = DataManager.getTabActivity()!!
    act.runOnUiThread { startSignIn(verifiedCompletion) }
  }

  companion object {
    private fun startSignIn(verifiedCompletion: ((Boolean) -> Unit)?) {
      Util.goToSettingsTab()
      UserAccount.signIn(null, null, true) { verified ->
        verifiedCompletion?.invoke(verified)
      }
    }
  }
}
