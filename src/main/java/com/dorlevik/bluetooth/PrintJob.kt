/*
 * Holds one job's ESC/POS bytes with an id, creation time, retry count and source, and checks its
 * age and retries.
 */
package com.dorlevik.bluetooth

import java.util.UUID

// ─────────────────────────────────────────────────────────────────────────────

data class PrintJob(
    val id: String = UUID.randomUUID().toString().take(8).uppercase(),
    val data: ByteArray,
    val timestamp: Long = System.currentTimeMillis(),
    var retries: Int = 0,
    val source: String = "unknown"
) {
    /**
     * Expired once the timestamp is more than 30,000 ms old.
     */
    val isExpired: Boolean get() = (System.currentTimeMillis() - timestamp) > MAX_AGE_MS
    /**
     * True for retries 0, 1 and 2; the caller must raise retries itself.
     */
    fun canRetry(): Boolean = retries < MAX_RETRIES

    companion object {
        const val MAX_AGE_MS  = 30_000L
        const val MAX_RETRIES = 3
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PrintJob) return false
        return id == other.id && data == other.data &&
               timestamp == other.timestamp && retries == other.retries && source == other.source
    }
    /**
     * Hashes data by content, combining all five fields with multiplier 31.
     */
    override fun hashCode(): Int {
        var r = id.hashCode(); r = 31*r + data.contentHashCode()
        r = 31*r + timestamp.hashCode(); r = 31*r + retries; r = 31*r + source.hashCode(); return r
    }
}
