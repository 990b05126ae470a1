package com.dorlevik.bluetooth

import android.util.Base64

/**
 * EscPosHelper
 * ─────────────────────────────────────────────────────────────
 * Converts incoming payloads into ESC/POS byte arrays.
 *
 * Supported payload formats:
 *  1. Raw ESC/POS bytes   → Base64-encoded
 *  2. Plain text          → wrapped in ESC/POS init + line feed
 *  3. Markdown-lite text  → bold/align tags converted to ESC/POS sequences
 */
object EscPosHelper {

    // ── ESC/POS control bytes ─────────────────────────────────────────────────
    private const val ESC  = 0x1B.toByte()
    private const val GS   = 0x1D.toByte()
    private const val LF   = 0x0A.toByte()
    private const val CR   = 0x0D.toByte()

    val INIT         = byteArrayOf(ESC, '@'.code.toByte())            // Initialize printer
    val BOLD_ON      = byteArrayOf(ESC, 'E'.code.toByte(), 1)
    val BOLD_OFF     = byteArrayOf(ESC, 'E'.code.toByte(), 0)
    val ALIGN_LEFT   = byteArrayOf(ESC, 'a'.code.toByte(), 0)
    val ALIGN_CENTER = byteArrayOf(ESC, 'a'.code.toByte(), 1)
    val ALIGN_RIGHT  = byteArrayOf(ESC, 'a'.code.toByte(), 2)
    val DOUBLE_SIZE_ON  = byteArrayOf(GS, '!'.code.toByte(), 0x11)
    val DOUBLE_SIZE_OFF = byteArrayOf(GS, '!'.code.toByte(), 0)
    val CUT_FULL     = byteArrayOf(GS, 'V'.code.toByte(), 0)
    val CUT_PARTIAL  = byteArrayOf(GS, 'V'.code.toByte(), 1)
    val BEEP         = byteArrayOf(ESC, 'B'.code.toByte(), 3, 2)       // Beep 3 times
    val UNDERLINE_ON = byteArrayOf(ESC, '-'.code.toByte(), 1)
    val UNDERLINE_OFF= byteArrayOf(ESC, '-'.code.toByte(), 0)

    // Feed N lines
    fun feedLines(n: Int) = byteArrayOf(ESC, 'd'.code.toByte(), n.toByte())

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Main entry: decide how to encode based on content and return bytes.
     */
    fun decode(body: String): ByteArray {
        val trimmed = body.trim()

        // 1. Looks like Base64? → decode directly to raw ESC/POS bytes
        if (looksLikeBase64(trimmed)) {
            return try {
                Base64.decode(trimmed, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                plainTextToEscPos(trimmed)
            }
        }

        // 2. Plain text / markup → build ESC/POS sequence
        return plainTextToEscPos(trimmed)
    }

    /**
     * Wraps plain text (with optional inline ESC/POS tags) into a complete
     * ESC/POS byte array: init → text → feed 3 lines.
     *
     * Inline tags supported (case-insensitive):
     *  [BOLD] … [/BOLD]
     *  [CENTER] … [/CENTER]
     *  [RIGHT] … [/RIGHT]
     *  [FEED:3]  (feed N lines, max 10)
     */
    fun plainTextToEscPos(text: String): ByteArray {
        val out = mutableListOf<Byte>()

        fun add(bytes: ByteArray) = out.addAll(bytes.toList())

        add(INIT)
        add(ALIGN_LEFT)

        var remaining = text
        while (remaining.isNotEmpty()) {
            when {
                remaining.startsWith("[BOLD]", ignoreCase = true) -> {
                    add(BOLD_ON)
                    remaining = remaining.substring("[BOLD]".length)
                }
                remaining.startsWith("[/BOLD]", ignoreCase = true) -> {
                    add(BOLD_OFF)
                    remaining = remaining.substring("[/BOLD]".length)
                }
                remaining.startsWith("[CENTER]", ignoreCase = true) -> {
                    add(ALIGN_CENTER)
                    remaining = remaining.substring("[CENTER]".length)
                }
                remaining.startsWith("[/CENTER]", ignoreCase = true) -> {
                    add(ALIGN_LEFT)
                    remaining = remaining.substring("[/CENTER]".length)
                }
                remaining.startsWith("[RIGHT]", ignoreCase = true) -> {
                    add(ALIGN_RIGHT)
                    remaining = remaining.substring("[RIGHT]".length)
                }
                remaining.startsWith("[/RIGHT]", ignoreCase = true) -> {
                    add(ALIGN_LEFT)
                    remaining = remaining.substring("[/RIGHT]".length)
                }
                remaining.startsWith("[CUT]", ignoreCase = true) -> {
                    add(feedLines(3))
                    add(CUT_PARTIAL)
                    remaining = remaining.substring("[CUT]".length)
                }
                remaining.startsWith("[FEED:", ignoreCase = true) -> {
                    val closeIdx = remaining.indexOf(']')
                    if (closeIdx != -1) {
                        val lines = remaining.substring(6, closeIdx).trim().toIntOrNull() ?: 1
                        add(feedLines(lines.coerceIn(1, 10)))
                        remaining = remaining.substring(closeIdx + 1)
                    } else {
                        add(byteArrayOf(remaining[0].code.toByte()))
                        remaining = remaining.substring(1)
                    }
                }
                remaining.startsWith("[QR:", ignoreCase = true) -> {
                    val closeIdx = remaining.indexOf(']')
                    if (closeIdx != -1) {
                        val qrData = remaining.substring(4, closeIdx)
                        if (qrData.isNotBlank()) {
                            add(ALIGN_CENTER)
                            add(buildQrCode(qrData))
                            out.add(LF)
                            add(ALIGN_LEFT)
                        }
                        remaining = remaining.substring(closeIdx + 1)
                    } else {
                        add(byteArrayOf(remaining[0].code.toByte()))
                        remaining = remaining.substring(1)
                    }
                }
                else -> {
                    // Copy one character literal
                    val ch = remaining[0]
                    when (ch) {
                        '\n' -> add(byteArrayOf(LF))
                        '\r' -> { /* skip */ }
                        else -> add(byteArrayOf(ch.code.toByte()))
                    }
                    remaining = remaining.substring(1)
                }
            }
        }

        // Feed 3 lines at end
        add(feedLines(3))

        return out.toByteArray()
    }

    /**
     * Build a native ESC/POS QR Code command using GS ( k.
     * @param data String to encode
     * @param moduleSize module size in dots (1-16)
     * @return ByteArray of ESC/POS commands
     */
    fun buildQrCode(data: String, moduleSize: Int = 5): ByteArray {
        val dataBytes = data.toByteArray(Charsets.ISO_8859_1)
        val len = dataBytes.size + 3
        val pL = (len and 0xFF).toByte()
        val pH = ((len shr 8) and 0xFF).toByte()
        val size = moduleSize.coerceIn(1, 16).toByte()

        val out = mutableListOf<Byte>()
        // Model 2, module size, error correction level M
        out.addAll(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), 0x04, 0x00, 0x31, 0x41, 0x32, 0x00).toList())
        out.addAll(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), 0x03, 0x00, 0x31, 0x43, size).toList())
        out.addAll(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), 0x03, 0x00, 0x31, 0x45, 0x31).toList())
        // Store data
        out.addAll(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), pL, pH, 0x31, 0x50, 0x30).toList())
        out.addAll(dataBytes.toList())
        // Print the stored symbol
        out.addAll(byteArrayOf(GS, '('.code.toByte(), 'k'.code.toByte(), 0x03, 0x00, 0x31, 0x51, 0x30).toList())

        return out.toByteArray()
    }

    fun buildHeader(title: String, width: Int = 32): ByteArray {
        val line = "-".repeat(width)
        return plainTextToEscPos(
            "[CENTER][BOLD]$title[/BOLD][/CENTER]\n" +
            "$line\n"
        )
    }

    /**
     * Key → value pair formatted with space padding to ~[width] chars.
     */
    fun buildKeyValue(key: String, value: String, width: Int = 32): ByteArray {
        val gap = (width - key.length - value.length).coerceAtLeast(1)
        return plainTextToEscPos("$key${" ".repeat(gap)}$value\n")
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun looksLikeBase64(s: String): Boolean {
        // At least 8 chars, matching the pattern, length multiple of 4
        if (s.length < 8) return false
        val b64Regex = Regex("[A-Za-z0-9+/]+={0,2}")
        return b64Regex.matches(s) && s.length % 4 == 0
    }
}
