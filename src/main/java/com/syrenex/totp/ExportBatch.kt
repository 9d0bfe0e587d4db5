package com.syrenex.totp

/** One export QR worth of keys, plus its position in a multi-QR transfer. */
class ExportBatch(
    val keys: List<ExportedKey>,
    /** 0-based position of this batch within the transfer. */
    val index: Int,
    /** Total number of batches (QR codes) in the transfer. */
    val size: Int,
    /** Identifies the transfer. */
    val id: Long,
)
