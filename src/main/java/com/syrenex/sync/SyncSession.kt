/*
 * Builds the pairing and session setup of a device sync protocol. Pairing and session keys come
 * from a P-256 agreement passed through HKDF together with a hash of both public values. Every
 * clear frame goes through sendClear and receiveClear. These turn a send error or a type 127
 * failure frame into a Stop carrying a SyncFailure, and guarded turns that Stop into
 * SyncResult.Failed. fail sends its reason before throwing, so the other side can still read it
 * through receiveLeftBehind. Flag bits in messages describe each device, and settleRole uses the
 * two device kinds to decide which side waits.
 */
package com.syrenex.sync

import com.syrenex.crypto.P256Key
import java.security.GeneralSecurityException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/** Version of the merge model. */
const val SYNC_MODEL_VERSION = 5
internal const val MAX_ROUNDS = 3
/**
 * receiveLeftBehind waits at most this long for a frame the peer wrote before the link broke.
 */
private const val LEFT_BEHIND_MILLIS = 2_000L
internal const val MAX_TAGS = 8
/**
 * Names are cut to this many UTF-16 chars, not bytes, so an encoded name can run longer than 64
 * bytes.
 */
private const val MAX_NAME = 64

internal const val SAME: Byte = 0
internal const val UPDATE: Byte = 1
internal const val HELD: Byte = 2

internal const val CAN_HOLD = 1 shl 0
private const val KIND_COMPUTER = 1 shl 1
private const val KIND_ANDROID = 1 shl 2
private const val KIND_IOS = 1 shl 3
/**
 * FLIP_SAID separates "said false" from "not said". For example, infoFlags(true, null, false)
 * gives 1 or 16 = 17, and peerFlip on 17 returns false, while 1 alone returns null.
 */
private const val FLIP_SAID = 1 shl 4
private const val FLIP_ON = 1 shl 5

/**
 * Each direction derives its own key in completePairing, and each key seals only one name there.
 */
private val ZERO_NONCE = ByteArray(12)

/**
 * These labels go into HKDF or SHA-256, so keys derived from the same secret stay distinct.
 */
internal val COMMIT = "adytum-commit-v1".encodeToByteArray()
private val PAIR_KEY = "adytum-pair-v1".encodeToByteArray()
private val PAIR_ID = "adytum-pair-id-v1".encodeToByteArray()
private val CONFIRM_TO_PHONE = "adytum-confirm-to-phone-v1".encodeToByteArray()
private val CONFIRM_TO_COMPUTER = "adytum-confirm-to-computer-v1".encodeToByteArray()
internal val HELLO_TAG = "adytum-hello-v1".encodeToByteArray()
internal val ACK_TAG = "adytum-ack-v1".encodeToByteArray()
private val SESSION = "adytum-session-v1".encodeToByteArray()


/**
 * Settles which side waits from both device kinds; when that cannot be decided
 * the pairing stays as it is. A failure to store the new role is ignored.
 */
internal fun PairingStore.settleRole(
    pairing: Pairing,
    own: DeviceKind?,
    peerFlags: Int?,
): Pairing {
    // A null from DeviceKind.waits leaves the stored pairing untouched.
    val waits = DeviceKind.waits(own, DeviceKind.of(peerFlags)) ?: return pairing
    if (waits == pairing.waits) return pairing
    val settled = Pairing(pairing.id, pairing.key, pairing.peerName, pairing.pairedAt, waits)
    // If storing fails, the returned pairing still carries the new role for this session.
    runCatching { add(settled) }
    return settled
}

/** Flag bits; null when the message carries no flag field. */
internal fun Message.infoFlags(): Int? = if (fields.size > 2) int(2) else null

internal fun infoFlags(canHold: Boolean, kind: DeviceKind?, flip: Boolean?): Int =
    (if (canHold) CAN_HOLD else 0) or
        (kind?.flag ?: 0) or
        (flip?.let { FLIP_SAID or if (it) FLIP_ON else 0 } ?: 0)

/** null if the device has not said. */
internal fun Message.peerFlip(): Boolean? =
    infoFlags()?.takeIf { it and FLIP_SAID != 0 }?.let { it and FLIP_ON != 0 }


/**
 * Lets the user confirm the pairing code, exchanges the sealed device names
 * and stores the resulting pairing.
 */
internal suspend fun completePairing(
    link: SyncLink,
    isComputer: Boolean,
    own: P256Key,
    peer: PeerKey,
    pkA: ByteArray,
    pkB: ByteArray,
    nA: ByteArray,
    nB: ByteArray,
    deviceName: String,
    confirm: suspend (String) -> Boolean,
    store: PairingStore,
    now: Long,
): Pairing {
    // Both sides hash the values in the same A-then-B order, so their transcripts and keys match.
    val transcript = SyncCrypto.sha256(pkA, pkB, nA, nB)
    val agreed = SyncCrypto.agree(own, peer)
    val key = SyncCrypto.hkdf(agreed, transcript, PAIR_KEY, SyncCrypto.KEY_BYTES)
    agreed.fill(0)

    // Both devices compute the code from the same public inputs, so the user can compare it on
    // both screens.
    val code = SyncCrypto.pairingCode(pkA, pkB, nA, nB)
    val confirmed = confirm(code)

    // fail throws, so on a mismatch no key is sent or stored.
    if (!confirmed) link.fail(SyncFailure.CODES_DIFFER)

    val keyToPhone = SyncCrypto.hkdf(key, transcript, CONFIRM_TO_PHONE, SyncCrypto.KEY_BYTES)
    val keyToComputer = SyncCrypto.hkdf(key, transcript, CONFIRM_TO_COMPUTER, SyncCrypto.KEY_BYTES)
    // The computer seals with keyToPhone and opens with keyToComputer, and the phone does the
    // reverse.
    val ownKey = if (isComputer) keyToPhone else keyToComputer
    val peerKey = if (isComputer) keyToComputer else keyToPhone
    val sealed = SyncCrypto.seal(ownKey, ZERO_NONCE, nameBytes(deviceName), transcript)
    link.sendClear(Wire.frame(Wire.PAIR_CONFIRM, sealed))

    val theirs = link.receiveClear(byteArrayOf(Wire.PAIR_CONFIRM))

    val peerName = try {
        // The open fails if the peer used another key or transcript, and the session then ends as
        // BROKEN.
        nameOf(SyncCrypto.open(peerKey, ZERO_NONCE, theirs.field(0), transcript))
    } catch (cause: GeneralSecurityException) {
        link.fail(SyncFailure.BROKEN)
    }

    // The phone waits by default; settleRole can change this later. The id is the first 8 hash
    // bytes as 16 hex chars.
    val pairing = Pairing(pairingId(key), key, peerName, now, waits = !isComputer)
    store.add(pairing)
    return pairing
}

/**
 * Masking with 0xff makes a byte of -1 print as "ff" rather than a negative value.
 */
private fun pairingId(key: ByteArray): String =
    SyncCrypto.sha256(PAIR_ID, key).take(8).joinToString("") { "%02x".format(it.toInt() and 0xff) }

/** Keys that protect one session: from what was agreed now and from the pairing. */
internal fun sessionKeys(
    pairingKey: ByteArray,
    own: P256Key,
    peer: PeerKey,
    eA: ByteArray,
    nA: ByteArray,
    eB: ByteArray,
    nB: ByteArray,
): Pair<ByteArray, ByteArray> {
    val agreed = SyncCrypto.agree(own, peer)
    // The derivation takes both the fresh agreement and the stored pairing key, so a session needs
    // both. The 64 bytes are split into two 32-byte keys.
    val keys = SyncCrypto.hkdf(
        agreed,
        pairingKey,
        SESSION + SyncCrypto.sha256(eA, nA, eB, nB),
        64,
    )
    agreed.fill(0)
    return keys.copyOfRange(0, 32) to keys.copyOfRange(32, keys.size)
}


/**
 * Cancellation is rethrown so coroutine cancellation still propagates. Stop is caught before the
 * general Exception so its reason is kept.
 */
internal suspend fun guarded(block: suspend () -> SyncResult): SyncResult = try {
    block()
} catch (cancellation: CancellationException) {
    throw cancellation
} catch (stop: Stop) {
    SyncResult.Failed(stop.reason)
} catch (unexpected: Exception) {
    // Anything else unexpected ends the session as broken.
    SyncResult.Failed(SyncFailure.BROKEN)
}

/** If sending fails, the reason is taken from a failure frame the other side may have left behind. */
internal suspend fun SyncLink.sendClear(frame: ByteArray) {
    try {
        send(frame)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (cause: Exception) {
        // The reason comes from a type 127 frame's first byte. A timeout, another frame type or a
        // parse error gives BROKEN.
        val reason = try {
            receiveLeftBehind()?.let { Wire.parseFrame(it) }
                ?.takeIf { it.type == Wire.ERROR }
                ?.let { failureOf(it.byte(0)) }
                ?: SyncFailure.BROKEN
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (cause: Exception) {
            SyncFailure.BROKEN
        }
        throw Stop(reason)
    }
}

/** What the other side writes before the link dies is read within moments. */
internal suspend fun SyncLink.receiveLeftBehind(): ByteArray? =
    withTimeoutOrNull(LEFT_BEHIND_MILLIS) { receive() }

/** Tells the other side why the session ends, then stops it; a failed send is ignored. */
internal suspend fun SyncLink.fail(reason: SyncFailure): Nothing {
    try {
        send(Wire.frame(Wire.ERROR, byteArrayOf(reason.code())))
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (cause: Exception) {
    }
    // Stop is thrown even when the send failed, so the caller always ends the session.
    throw Stop(reason)
}

internal suspend fun SyncLink.receiveClear(types: ByteArray): Message {
    val message = try {
        Wire.parseFrame(receive())
    } catch (mismatch: OtherVersionException) {
        // A frame of another version makes this side tell the peer that an update is needed.
        fail(SyncFailure.UPDATE_NEEDED)
    }
    // A failure frame from the peer ends the session with its reason, without sending a reply.
    if (message.type == Wire.ERROR) throw Stop(failureOf(message.byte(0)))
    if (message.type !in types) fail(SyncFailure.BROKEN)
    return message
}

/** Code of each failure on the wire. */
internal fun SyncFailure.code(): Byte = when (this) {
    SyncFailure.NOT_PAIRED -> 1
    SyncFailure.PAIRING_NOT_OPEN -> 2
    SyncFailure.CODES_DIFFER -> 3
    SyncFailure.PHONE_LOCKED -> 4
    SyncFailure.OTHER_VAULT -> 5
    SyncFailure.UPDATE_NEEDED -> 6
    SyncFailure.UNREADABLE -> 7
    SyncFailure.BUSY -> 8
    SyncFailure.BROKEN -> 9
    SyncFailure.FAILED -> 10
    SyncFailure.NO_VAULT -> 11
}

internal fun failureOf(code: Byte): SyncFailure =
    SyncFailure.entries.firstOrNull { it.code() == code } ?: SyncFailure.BROKEN

internal fun nameBytes(name: String): ByteArray = name.take(MAX_NAME).encodeToByteArray()

/**
 * decodeToString replaces malformed UTF-8 rather than throwing.
 */
internal fun nameOf(bytes: ByteArray): String = bytes.decodeToString().take(MAX_NAME)
