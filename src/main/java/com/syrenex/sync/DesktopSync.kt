/*
 * The desktop's sync: a HelperSync over the Bluetooth helper program, its paired devices, auto-sync
 * state, inbox and switch kept in the data folder, and the ComputerAutoSync that runs beside it,
 * told when the sync screen is open.
 */
package com.syrenex.sync

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.syrenex.sys.DataFile
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

class DesktopSync private constructor(
    bluetooth: BleHelperStarter,
    pairings: PairingStore,
    auto: AutoSyncSwitch,
    manual: Mutex,
) : HelperSync(bluetooth, pairings, auto, manual) {

    /** True while the sync screen is open: auto-sync then keeps its ids off the air. */
    val screenOpen = MutableStateFlow(false)

    /** Nothing here for a button to fix: the helper brings its own Bluetooth. */
    @Composable
    override fun rememberFix(action: () -> Unit): (SyncBlocker) -> Unit = remember(action) { { _ -> action() } }

    companion object {
        /** The sync of [vault] with its files in [dir], its auto-sync started in [scope]. */
        fun start(
            dir: File,
            vault: SyncVault,
            unlocked: StateFlow<Boolean>,
            bluetooth: BleHelperStarter,
            scope: CoroutineScope,
        ): DesktopSync {
            val pairings = PairingStore(File(dir, "pairings.json"))
            val state = AutoSyncState(File(dir, AutoSyncState.FILE_NAME))
            val stored = DataFile(File(dir, "sync-auto.txt"))
            val auto = ComputerAutoSync.Switch(
                { if (stored.exists()) stored.readText() else null },
                { stored.replaceAtomically(it.encodeToByteArray()) },
                state,
            )
            val manual = Mutex()
            val sync = DesktopSync(bluetooth, pairings, auto, manual)
            ComputerAutoSync(
                bluetooth, vault, unlocked, pairings, state, SyncInbox(File(dir, SyncInbox.DIR_NAME)),
                auto.enabled, scope, manual, screenOpen = sync.screenOpen,
            ).start()
            return sync
        }
    }
}
