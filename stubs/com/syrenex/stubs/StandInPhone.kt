/*
 * STAND-IN for a phone (another device, which can't run here).
 *
 * It hosts the program's own screens with a Platform whose device is a Phone and whose sync is a
 * PhoneSync that advertises and accepts links through the Bluetooth helper program (here the
 * loopback helper stand-in, BleHelperStandIn), so the phone's side of sync (PhoneSideSyncRunner,
 * ReceiveFromComputer) runs against a desktop copy on the same machine. Everything else is the
 * desktop Platform over its own data folder.
 *
 * Run: ADYTUM_DATA=<folder> ADYTUM_BLE_HELPER="<helper command>" \
 *      java -cp <classpath> com.syrenex.stubs.StandInPhoneKt [--name NAME]
 */
package com.syrenex.stubs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.syrenex.DesktopPlatform
import com.syrenex.Device
import com.syrenex.JsonFileVaultRepository
import com.syrenex.Platform
import com.syrenex.crypto.CryptoCheck
import com.syrenex.crypto.JvmCrypto
import com.syrenex.showWindow
import com.syrenex.sync.BleHelperStarter
import com.syrenex.sync.BluetoothHelperLink
import com.syrenex.sync.PairingStore
import com.syrenex.sync.PhoneSync
import com.syrenex.sync.ProcessHelperStarter
import com.syrenex.sync.SyncBlocker
import com.syrenex.sync.SyncLink
import com.syrenex.sys.DataDir
import java.io.File

fun main(args: Array<String>) {
    CryptoCheck.run(JvmCrypto)
    val name = args.indexOf("--name").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) } ?: "Stand-in phone"
    val dataDir = DataDir(File(System.getProperty("adytum.data") ?: System.getenv("ADYTUM_DATA") ?: error("set ADYTUM_DATA")))
    dataDir.create()
    val bluetooth = ProcessHelperStarter.fromSetting() ?: error("set ADYTUM_BLE_HELPER")
    val desktop = DesktopPlatform(dataDir)
    val sync = HelperPhoneSync(bluetooth, PairingStore(File(dataDir.dir, "pairings.json")), name)
    val repository = JsonFileVaultRepository(File(dataDir.dir, JsonFileVaultRepository.VAULT_FILE))
    showWindow(desktop, repository, StandInPhonePlatform(desktop, sync))
}

/** The desktop Platform, but a phone, syncing as one. */
private class StandInPhonePlatform(desktop: DesktopPlatform, override val sync: PhoneSync) : Platform by desktop {
    override val device: Device get() = Device.Phone
}

/** A phone's sync: each advertising round serves one link through the helper. */
private class HelperPhoneSync(
    private val bluetooth: BleHelperStarter,
    override val pairings: PairingStore,
    override val deviceName: String,
) : PhoneSync {
    override fun blocker(): SyncBlocker? = null

    @Composable
    override fun rememberFix(action: () -> Unit): (SyncBlocker) -> Unit = remember(action) { { _ -> action() } }

    override suspend fun advertise(onConnection: suspend (SyncLink) -> Unit) {
        BluetoothHelperLink.serve(bluetooth).use { onConnection(it) }
    }
}
