/*
 * Holds the service UUID and the two characteristic UUIDs, whose names give each direction, all
 * built through bleUuidOf.
 */
package com.syrenex.sync

import com.syrenex.sys.bleUuidOf
import java.util.UUID

/** The BLE service and its two characteristics. */
object BleUuids {
  val SERVICE = bleUuidOf("a4e1d68b-cad6-40a2-8475-6be343c50958")
  val TO_PHONE = bleUuidOf("a4e1d681-cad6-40a2-8475-6be343c50958")
  val TO_COMPUTER = bleUuidOf("a4e1d682-cad6-40a2-8475-6be343c50958")
}
