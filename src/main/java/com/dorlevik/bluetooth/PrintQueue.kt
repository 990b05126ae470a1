/*
 * First-in first-out job buffer of fixed capacity, 50 by default; enqueue returns false when full
 * and dequeue returns null when empty, and neither waits.
 */
package com.dorlevik.bluetooth

import java.util.concurrent.LinkedBlockingQueue

// Bounded print queue — enqueue fails when full
// ─────────────────────────────────────────────────────────────────────────────

class PrintQueue(capacity: Int = 50) {

    private val queue = LinkedBlockingQueue<PrintJob>(capacity)

    val size: Int get() = queue.size
    val isEmpty: Boolean get() = queue.isEmpty()

    fun enqueue(job: PrintJob): Boolean = queue.offer(job)

    fun dequeue(): PrintJob? = queue.poll()

    fun clear() = queue.clear()
}
