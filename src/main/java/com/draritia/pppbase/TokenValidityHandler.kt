/*
 * Callback for a token check. When the token is invalid, it clears the stored token and finishes
 * the completion with false. When the token is valid, it hands the same completion to
 * UserAccount.fetchMyInfo.
 */
package com.draritia.pppbase

internal class TokenValidityHandler(
  private val completion: Completion.Handler
) : (Boolean) -> Unit {
  override fun invoke(valid: Boolean) {
    handleTokenValidity(valid, completion)
  }

  private fun handleTokenValidity(valid: Boolean, completion: Completion.Handler) {
    if (valid.not()) {
      UserAccount.clearToken()
      Completion.finish(completion, false, "Revoked token")
    } else {
      UserAccount.fetchMyInfo(completion)
    }
  }
}
