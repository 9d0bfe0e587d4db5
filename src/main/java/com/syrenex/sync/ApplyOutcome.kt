/*
 * Applied carries a created flag. The other four outcomes are singleton objects with no data.
 */
package com.syrenex.sync

/**
 * Outcomes a client can report when applying a remote record to its local store.
 */
sealed interface ApplyOutcome {
  /**
   * Applied is a plain class, not a data class, so two instances compare by reference.
   */
  class Applied(val created: Boolean) : ApplyOutcome

  data object ChangedMeanwhile : ApplyOutcome

  data object OtherVault : ApplyOutcome

  data object Invalid : ApplyOutcome

  data object Failed : ApplyOutcome
}
