/*
 * Runs the answering side of a sync session over a SyncLink. It first takes either a pairing
 * request (1) or a session hello (16). After an optional commit-reveal pairing, it checks the
 * hello against known pairing keys and opens an encrypted SecureChannel. Over that channel it
 * swaps version, name and flags, then handles up to three vault offers: it either merges each one
 * or, in receive mode, applies the first one over the local vault. The whole run is wrapped in
 * guarded and yields a SyncResult.
 */
package com.syrenex.sync

import com.syrenex.sys.epochMillis

/**
 * When receive is set, the first offer replaces the local vault instead of being merged. When
 * inbox is present, it can hold a locked peer's vault per pairing id, and its presence is
 * advertised in the info flags. flip is asked per pairing id, and its answer goes into the same
 * flags.
 */
class SyncServer(
    private val link: SyncLink,
    private val vault: SyncVault,
    private val pairings: PairingStore,
    private val deviceName: String,
    private val inbox: SyncInbox? = null,
    private val receive: Boolean = false,
    private val kind: DeviceKind? = null,
    private val flip: (String) -> Boolean? = { null },
    private val clock: () -> Long = { epochMillis() },
) {
    suspend fun serve(confirmPairing: (suspend (String) -> Boolean)? = null): SyncResult =
        guarded {
            // Either a pairing request (1) or a session hello (16).
            var first = link.receiveClear(byteArrayOf(Wire.PAIR_START, Wire.HELLO))
            var fresh: Pairing? = null
            // A pairing must be followed directly by a hello, so the second receive accepts only
            // type 16.
            if (first.type == Wire.PAIR_START) {
                if (confirmPairing == null) link.fail(SyncFailure.PAIRING_NOT_OPEN)
                fresh = pair(first, confirmPairing)
                first = link.receiveClear(byteArrayOf(Wire.HELLO))
            }
            // Right after pairing, the new pairing is the only candidate, so the hello in the same
            // connection must prove that key.
            val known = fresh?.let { listOf(it) } ?: pairings.pairings()
            val (channel, pairing) = accept(first, known)
            exchange(channel, pairing, fresh != null)
        }

    private suspend fun pair(
        begin: Message,
        confirm: suspend (String) -> Boolean,
    ): Pairing {
        val pkA = begin.field(0)
        val pkOfA = SyncCrypto.decodePublic(pkA)
        val eKeys = SyncCrypto.newKeyPair()
        val pkB = SyncCrypto.encodePublic(eKeys)
        val nB = SyncCrypto.randomBytes(SyncCrypto.NONCE_BYTES)
        // Commit to our nonce before the peer reveals its own.
        link.sendClear(
            Wire.frame(
                Wire.PAIR_COMMIT,
                pkB,
                SyncCrypto.hmac(nB, COMMIT, pkB, pkA),
            ),
        )
        // The peer answers the commitment by revealing its own 32-byte nonce.
        val commit = link.receiveClear(byteArrayOf(Wire.PAIR_NONCE_A))
        val nA = commit.field(0)
        if (nA.size != SyncCrypto.NONCE_BYTES) link.fail(SyncFailure.BROKEN)
        // nB is sent only after nA has arrived, so the peer can check it against the HMAC
        // commitment from frame 2.
        link.sendClear(Wire.frame(Wire.PAIR_NONCE_B, nB))
        return completePairing(link, false, eKeys, pkOfA, pkA, pkB, nA, nB, deviceName, confirm, pairings, clock())
    }

    private suspend fun accept(
        hello: Message,
        known: List<Pairing>,
    ): Pair<SecureChannel, Pairing> {
        val eA = hello.field(0)
        val nA = hello.field(1)
        val tags = hello.fields.drop(2)
        // The hello carries the ephemeral key, a 32-byte nonce, then one to eight tags.
        if (nA.size != SyncCrypto.NONCE_BYTES || tags.isEmpty() || tags.size > MAX_TAGS) link.fail(SyncFailure.BROKEN)
        var matched: Pair<Int, Pairing>? = null
        // Each tag is tried against every known key as an HMAC over eA and nA, and the first tag
        // that matches wins. For tags [x, y] where only y matches pairing P, channelId is 1.
        for ((i, tag) in tags.withIndex()) {
            val p =
                known.firstOrNull { c ->
                    SyncCrypto.sameBytes(tag, SyncCrypto.hmac(c.key, HELLO_TAG, eA, nA))
                }
            if (p != null) {
                matched = i to p
                break
            }
        }
        val (channelId, pairing) = matched ?: link.fail(SyncFailure.NOT_PAIRED)
        val pubA = SyncCrypto.decodePublic(eA)
        val eKeys = SyncCrypto.newKeyPair()
        val eB = SyncCrypto.encodePublic(eKeys)
        val nB = SyncCrypto.randomBytes(SyncCrypto.NONCE_BYTES)
        // The index of the matching tag tells the peer which pairing was used.
        link.sendClear(
            Wire.frame(
                Wire.HELLO_ACK,
                eB,
                nB,
                SyncCrypto.hmac(pairing.key, ACK_TAG, eA, nA, eB, nB),
                Wire.int(channelId),
            ),
        )
        // The session keys depend on the pairing key, the ephemeral exchange and both nonces, so a
        // replayed hello cannot reuse an old session.
        val (rx, tx) = sessionKeys(pairing.key, eKeys, pubA, eA, nA, eB, nB)
        return SecureChannel(link, tx, rx, SecureChannel.TO_COMPUTER, SecureChannel.TO_PHONE) to pairing
    }

    private suspend fun exchange(
        channel: SecureChannel,
        pairing: Pairing,
        newlyPaired: Boolean,
    ): SyncResult {
        val info = channel.receive(Wire.INFO)
        // The peer must speak info version 5; anything else ends the session.
        if (info.int(0) != SYNC_MODEL_VERSION) channel.fail(SyncFailure.UPDATE_NEEDED)
        pairings.settleRole(pairing, kind, info.infoFlags())
        val phoneName = nameOf(info.field(1))
        // A missing flags value counts as 0, and bit 0 means the phone accepts a held snapshot.
        val phoneReceiving = ((info.infoFlags() ?: 0) and CAN_HOLD) != 0
        val phoneFlip = info.peerFlip()
        channel.send(
            Wire.INFO,
            Wire.int(SYNC_MODEL_VERSION),
            nameBytes(deviceName),
            Wire.int(infoFlags(inbox != null, kind, flip(pairing.id))),
        )
        var computerChanged = false
        var phoneChanged = false
        var held = false
        var rounds = 0
        // At most three offers; afterwards the peer has to finish.
        while (rounds++ < MAX_ROUNDS) {
            val offer = channel.receive(Wire.VAULT, Wire.DONE)
            // Type 36 means the peer is finished, and the flags so far are reported.
            if (offer.type == Wire.DONE) {
                return SyncResult.Synced(
                    phoneName,
                    computerChanged,
                    phoneChanged,
                    newlyPaired,
                    false,
                    pairing.id,
                    held,
                    phoneFlip,
                )
            }
            // Receive mode ends the session on the first offer.
            if (receive) return take(channel, offer.field(0), pairing, phoneName, newlyPaired, phoneFlip)
            when (val m = vault.mergeFromSync(offer.field(0))) {
                is MergeOutcome.Merged -> {
                    inbox?.remove(pairing.id)
                    // computerChanged builds up over the rounds, but phoneChanged keeps only the
                    // latest merge.
                    computerChanged = computerChanged || m.changedHere
                    phoneChanged = m.changedThere
                    // The reply holds flags for changedThere and changedHere, and the merged bytes
                    // only when the peer must update.
                    channel.send(
                        Wire.RESULT,
                        byteArrayOf(if (m.changedThere) UPDATE else SAME),
                        byteArrayOf(if (m.changedHere) 1 else 0),
                        if (m.changedThere) m.bytes else ByteArray(0),
                    )
                }
                // A Locked merge can only continue when an inbox exists and the phone accepts
                // snapshots. Otherwise the session fails with PHONE_LOCKED.
                MergeOutcome.Locked -> {
                    val hold = offer.field(0)
                    if (inbox != null && phoneReceiving) {
                        // An empty offer stores nothing but still gets status 2 and the local
                        // snapshot.
                        if (hold.isNotEmpty()) {
                            if (!vault.holdable(hold)) channel.fail(SyncFailure.OTHER_VAULT)
                            try {
                                inbox.hold(pairing.id, hold)
                            } catch (e: Exception) {
                                channel.fail(SyncFailure.FAILED)
                            }
                        }
                        held = true
                        channel.send(Wire.RESULT, byteArrayOf(HELD), byteArrayOf(0), vault.syncSnapshot().bytes)
                    } else {
                        channel.fail(SyncFailure.PHONE_LOCKED)
                    }
                }
                MergeOutcome.OtherVault -> channel.fail(SyncFailure.OTHER_VAULT)
                MergeOutcome.Unreadable -> channel.fail(SyncFailure.UNREADABLE)
                MergeOutcome.Failed -> channel.fail(SyncFailure.FAILED)
            }
        }
        // After the third offer, only a finish message is accepted.
        channel.receive(Wire.DONE)
        return SyncResult.Synced(phoneName, computerChanged, phoneChanged, newlyPaired, false, pairing.id, held, phoneFlip)
    }

    private suspend fun take(
        channel: SecureChannel,
        theirs: ByteArray,
        pairing: Pairing,
        phoneName: String,
        newlyPaired: Boolean,
        phoneFlip: Boolean?,
    ): SyncResult {
        // An empty offer means the peer has no vault to give.
        if (theirs.isEmpty()) channel.fail(SyncFailure.NO_VAULT)
        // The apply is tied to the revision read just before it, so a change in between gives
        // ChangedMeanwhile, which is reported as BUSY.
        return when (val a = vault.applyFromSync(theirs, vault.syncSnapshot().revision)) {
            is ApplyOutcome.Applied -> {
                val created = a.created
                // This reply tells the peer that only this side changed, and it carries no vault
                // bytes.
                channel.send(Wire.RESULT, byteArrayOf(SAME), byteArrayOf(1), ByteArray(0))
                channel.receive(Wire.DONE)
                SyncResult.Synced(phoneName, true, false, newlyPaired, created, pairing.id, false, phoneFlip)
            }
            ApplyOutcome.ChangedMeanwhile -> channel.fail(SyncFailure.BUSY)
            ApplyOutcome.OtherVault -> channel.fail(SyncFailure.OTHER_VAULT)
            ApplyOutcome.Invalid -> channel.fail(SyncFailure.UNREADABLE)
            ApplyOutcome.Failed -> channel.fail(SyncFailure.FAILED)
        }
    }
}
