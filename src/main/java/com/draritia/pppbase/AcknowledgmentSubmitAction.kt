/*
 * Handles the submit button of a credentials dialog. It reads the username and password from the
 * two fields at click time and submits them, and on success it verifies the acknowledgment for
 * setPK. Only when both steps succeed does it show a success message and call the optional
 * completion with true. Either failure goes to UserAccount.handleSubmitFailure with that step's
 * message.
 */
package com.draritia.pppbase

import android.content.DialogInterface
import android.widget.EditText

internal class AcknowledgmentSubmitAction(
  private val usernameText: EditText,
  private val passwordText: EditText,
  private val setPK: Int,
  private val setManager: SetManager,
  private val completionHandler: ((Boolean) -> Unit)?
) : (DialogInterface, Int) -> Unit {
  override fun invoke(dialog: DialogInterface, which: Int) {
    onSubmitClicked(dialog, which)
  }

  private fun onSubmitClicked(dialog: DialogInterface, which: Int) {
    val username = usernameText.text.toString()
    val password = passwordText.text.toString()

    UserAccount.submitCredentials(username, password) { success, message ->
      handleSubmitResult(setPK, setManager, completionHandler, success, message)
    }
  }

  companion object {
    private fun handleSubmitResult(
      setPK: Int,
      setManager: SetManager,
      completionHandler: ((Boolean) -> Unit)?,
      success: Boolean,
      message: String
    ) {
      // Verification runs only after submission succeeds, so a rejected submission never reaches
      // it.
      if (success) {
        UserAccount.verifyAcknowledgment(setPK) { verified, verifiedMessage ->
          if (verified) {
            Util.showMessage(R.string.success, R.string.commentCredentialsSaved, null, false, false,
                false, false)
            completionHandler?.invoke(true)
          } else {
            UserAccount.handleSubmitFailure(setManager, verifiedMessage, completionHandler)
          }
        }
      } else {
        UserAccount.handleSubmitFailure(setManager, message, completionHandler)
      }
    }
  }
}
