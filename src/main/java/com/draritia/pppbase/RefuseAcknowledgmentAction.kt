/*
 * Callback with no arguments that ends by saving DataManager's current state.
 */
package com.draritia.pppbase

internal class RefuseAcknowledgmentAction(
  private val setManager: SetManager
) : () -> Unit {
  override fun invoke() {
    setManager.acknowledged = false
    DataManager.shared().saveState()
  }
}
