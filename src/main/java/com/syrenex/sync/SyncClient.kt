/*
 * Drives one sync session from the initiating side: it optionally pairs over clear frames, then
 * runs a hello that picks a stored pairing and derives session keys, then exchanges vault files
 * over the resulting secure channel. Control flows from sync or pairAndSync to run, then to pair
 * (only when a confirm callback is given), hello and exchange, which may hand off to keepHeld.
 * Every failure goes through fail on the link or channel, which does not return, so each step can
 * rely on the checks before it. A snapshot's revision ties each read of the vault to its later
 * apply, and the optional inbox decides whether held files can be accepted.
 */
package com.syrenex.sync

import com.syrenex.sys.epochMillis

/**
 * Runs sync with a paired device over [link]. One call pairs first when asked,
 * then opens the secure channel and exchanges vault files.
 */
class SyncClient(
    private val link: SyncLink,
    private val vault: SyncVault,
    private val pairings: PairingStore,
    private val deviceName: String,
    /** Where a received file is held while the vault is locked; absent -> held files are refused. */
    private val inbox: SyncInbox? = null,
    /** Sent in `info` and used to settle the pairing's role. */
    private val kind: DeviceKind? = null,
    /** Per-pairing flag sent in `info`. */
    private val flip: (String) -> Boolean? = { null },
    private val clock: () -> Long = { epochMillis() },
) {
    /** Sync with [only], or with whichever paired device answers. */
    suspend fun sync(only: Pairing? = null): SyncResult =
        guarded { run(afterPair = null, only = only) }

    /** Pair first (confirm decides), then sync - in one run. */
    suspend fun pairAndSync(confirm: suspend (words: String) -> Boolean): SyncResult =
        guarded { run(afterPair = confirm, only = null) }

    // afterPair also acts as the switch for pairing: a non-null callback means pair first and then
    // sync with only that new pairing, ignoring only.
    private suspend fun run(
        afterPair: (suspend (String) -> Boolean)?,
        only: Pairing?,
    ): SyncResult {
        val fresh = afterPair?.let { pair(it) }

        // Which pairings to try: a just-paired one, the one asked for, or the
        // most recent few (all probed in one hello).
        val candidates = when {
            fresh != null -> listOf(fresh)
            only != null -> listOf(only)
            else -> pairings.pairings()
                .sortedByDescending { it.pairedAt }
                .take(MAX_TAGS)
        }
        // With no fresh pairing, no only and no stored pairings, the run stops here before hello
        // sends anything.
        if (candidates.isEmpty()) throw Stop(SyncFailure.NOT_PAIRED)

        // For example, ten stored pairings yield the eight with the latest addedAt, and hello
        // probes all eight in one frame.
        val (channel, pairing) = hello(candidates)
        return exchange(channel, pairing, freshlyPaired = fresh != null)
    }

    // ---- Pairing -----------------------------------------------------------

    private suspend fun pair(confirm: suspend (String) -> Boolean): Pairing {
        val priv = SyncCrypto.newKeyPair()
        val pubA = SyncCrypto.encodePublic(priv)
        link.sendClear(Wire.frame(Wire.PAIR_START, pubA))

        // The reply carries the peer's public key and a commitment, which is checked only after
        // the peer's nonce arrives.
        val pr2 = link.receiveClear(byteArrayOf(Wire.PAIR_COMMIT))
        val pubB = pr2.field(0)
        val commitment = pr2.field(1)
        val peer = SyncCrypto.decodePublic(pubB)

        val nA = SyncCrypto.randomBytes(SyncCrypto.NONCE_BYTES)
        // Our nonce goes out only after the commitment is in hand, so the peer's nonce was fixed
        // before it could see ours.
        link.sendClear(Wire.frame(Wire.PAIR_NONCE_A, nA))

        val pr4 = link.receiveClear(byteArrayOf(Wire.PAIR_NONCE_B))
        val nB = pr4.field(0)
        // Reveal-then-check: learn the nonce, verify the commitment made before
        // our nonce was sent. A mismatch is a clean stop.
        if (nB.size != SyncCrypto.NONCE_BYTES ||
            !SyncCrypto.sameBytes(commitment, SyncCrypto.hmac(nB, COMMIT, pubB, pubA))
        ) {
            link.fail(SyncFailure.BROKEN)
        }

        // Both public keys, both nonces and the stored-pairings list go to completePairing, and
        // its Pairing becomes the only candidate in run.
        return completePairing(link, true, priv, peer, pubA, pubB, nA, nB, deviceName, confirm, pairings, clock())
    }

    /** Prove the key, open the secure channel. Returns the channel and the pairing that matched. */
    private suspend fun hello(candidates: List<Pairing>): Pair<SecureChannel, Pairing> {
        // Each hello uses a fresh key pair and a fresh 32-byte nonce, and both feed every probe
        // tag and the session keys.
        val priv = SyncCrypto.newKeyPair()
        val eA = SyncCrypto.encodePublic(priv)
        val nA = SyncCrypto.randomBytes(SyncCrypto.NONCE_BYTES)

        // One tag per candidate; the peer answers with the index of the one it recognizes.
        val probes = candidates.map { SyncCrypto.hmac(it.key, HELLO_TAG, eA, nA) }
        // The probes follow eA and nA in candidate order, which is the order the returned index
        // refers to.
        link.sendClear(Wire.frame(Wire.HELLO, eA, nA, *probes.toTypedArray()))

        val ack = link.receiveClear(byteArrayOf(Wire.HELLO_ACK))
        val eB = ack.field(0)
        val nB = ack.field(1)
        // getOrNull turns an out-of-range index into null. With three candidates, index 1 picks
        // the second and index 5 ends in BROKEN.
        val pairing = candidates.getOrNull(ack.int(3))
        // The ack tag binds the chosen pairing's key to both ephemeral keys and both nonces. A
        // nonce that is not 32 bytes or a tag that does not match also ends in BROKEN.
        if (pairing == null || nB.size != SyncCrypto.NONCE_BYTES ||
            !SyncCrypto.sameBytes(ack.field(2), SyncCrypto.hmac(pairing.key, ACK_TAG, eA, nA, eB, nB))
        ) {
            link.fail(SyncFailure.BROKEN)
        }
        // This line runs only after the check passed, because fail does not return, so pairing is
        // non-null here.
        val (tx, rx) = sessionKeys(pairing.key, priv, SyncCrypto.decodePublic(eB), eA, nA, eB, nB)
        return SecureChannel(link, tx, rx, SecureChannel.TO_PHONE, SecureChannel.TO_COMPUTER) to pairing
    }

    // ---- Exchange ----------------------------------------------------------

    private suspend fun exchange(
        channel: SecureChannel,
        pairing: Pairing,
        freshlyPaired: Boolean,
    ): SyncResult {
        // Info is sent first: the constant 5, the name bytes, and flags built from whether an
        // inbox exists, kind and the per-pairing flip.
        channel.send(
            Wire.INFO,
            Wire.int(SYNC_MODEL_VERSION),
            nameBytes(deviceName),
            Wire.int(infoFlags(canHold = inbox != null, kind, flip(pairing.id))),
        )
        val peerInfo = channel.receive(Wire.INFO)
        // Any peer value other than 5 stops the session before the role is settled or any file is
        // sent.
        if (peerInfo.int(0) != SYNC_MODEL_VERSION) channel.fail(SyncFailure.UPDATE_NEEDED)
        pairings.settleRole(pairing, kind, peerInfo.infoFlags())

        val peerName = nameOf(peerInfo.field(1))
        val peerFlip = peerInfo.peerFlip()

        // The vault may change between reading and applying; re-read and redo
        // the whole exchange, a few times.
        var contributed = false
        // Each round reads a fresh snapshot, sends it, and applies the reply against that
        // snapshot's revision. Three ChangedMeanwhile rounds in a row fall through to BUSY.
        repeat(MAX_ROUNDS) {
            val current = vault.syncSnapshot()
            channel.send(Wire.VAULT, current.bytes)
            val verdict = channel.receive(Wire.RESULT)
            // contributed is sticky: a 1 in any round stays true, even if that round is later
            // retried.
            contributed = contributed || verdict.byte(1) == 1.toByte()
            when (verdict.byte(0)) {
                SAME -> {
                    // Nothing to take here: drop any held copy and end.
                    inbox?.remove(pairing.id)
                    channel.send(Wire.DONE)
                    return SyncResult.Synced(
                        peerName, changedHere = false, contributed, freshlyPaired,
                        pairingId = pairing.id, peerFlip = peerFlip,
                    )
                }
                // Verdict 2 is handled once by keepHeld and never re-enters the retry loop.
                HELD -> return keepHeld(
                    channel, pairing, peerName, freshlyPaired, verdict.field(2), current, peerFlip,
                )
                else -> when (val gate = vault.applyFromSync(verdict.field(2), current.revision)) {
                    is ApplyOutcome.Applied -> {
                        inbox?.remove(pairing.id)
                        channel.send(Wire.DONE)
                        return SyncResult.Synced(
                            peerName, changedHere = true, contributed, freshlyPaired, gate.created,
                            pairing.id, peerFlip = peerFlip,
                        )
                    }
                    // Only this outcome loops again; every other outcome ends the session.
                    ApplyOutcome.ChangedMeanwhile -> Unit // re-read, retry
                    ApplyOutcome.OtherVault -> channel.fail(SyncFailure.OTHER_VAULT)
                    ApplyOutcome.Invalid -> channel.fail(SyncFailure.UNREADABLE)
                    ApplyOutcome.Failed -> channel.fail(SyncFailure.FAILED)
                }
            }
        }
        channel.fail(SyncFailure.BUSY)
    }

    /**
     * Handles a file the peer asks us to keep: taken as it is when our vault is
     * empty, merged otherwise, or parked in the inbox while the vault is locked.
     */
    private suspend fun keepHeld(
        channel: SecureChannel,
        pairing: Pairing,
        peerName: String,
        freshlyPaired: Boolean,
        phoneFile: ByteArray,
        current: SyncSnapshot,
        peerFlip: Boolean?,
    ): SyncResult {
        // Without an inbox, every keep request fails with BROKEN, even when the vault is unlocked
        // and could merge.
        val held = inbox ?: channel.fail(SyncFailure.BROKEN)
        // Nothing of ours to keep: take the received file as it is.
        if (current.bytes.isEmpty()) return when (val gate = vault.applyFromSync(phoneFile, current.revision)) {
            is ApplyOutcome.Applied -> {
                channel.send(Wire.DONE)
                SyncResult.Synced(peerName, changedHere = true, changedThere = false, freshlyPaired, gate.created,
                    pairing.id, held = true, peerFlip = peerFlip)
            }
            // Here a concurrent change is not retried and ends in BUSY at once.
            ApplyOutcome.ChangedMeanwhile -> channel.fail(SyncFailure.BUSY)
            ApplyOutcome.OtherVault -> channel.fail(SyncFailure.OTHER_VAULT)
            ApplyOutcome.Invalid -> channel.fail(SyncFailure.UNREADABLE)
            ApplyOutcome.Failed -> channel.fail(SyncFailure.FAILED)
        }
        // A non-empty vault is merged rather than replaced, and the merge's changedHere becomes
        // the result's merged flag.
        val changedHere = when (val merged = vault.mergeFromSync(phoneFile)) {
            is MergeOutcome.Merged -> merged.changedHere
            MergeOutcome.Locked -> {
                // A locked vault cannot merge, so the file is parked under the pairing id, but
                // only after holdable accepts it.
                if (!vault.holdable(phoneFile)) channel.fail(SyncFailure.OTHER_VAULT)
                try {
                    held.hold(pairing.id, phoneFile)
                    // A parked file counts as no change here yet.
                    false
                } catch (e: Exception) {
                    // Any exception from hold becomes FAILED, so a file is reported held only when
                    // hold returned normally.
                    channel.fail(SyncFailure.FAILED)
                }
            }
            MergeOutcome.OtherVault -> channel.fail(SyncFailure.OTHER_VAULT)
            MergeOutcome.Unreadable -> channel.fail(SyncFailure.UNREADABLE)
            MergeOutcome.Failed -> channel.fail(SyncFailure.FAILED)
        }
        channel.send(Wire.DONE)
        // Every path that reaches this line reports held = true and contributed = false, whether
        // the file was merged or parked.
        return SyncResult.Synced(peerName, changedHere, changedThere = false, freshlyPaired,
            pairingId = pairing.id, held = true, peerFlip = peerFlip)
    }
}
