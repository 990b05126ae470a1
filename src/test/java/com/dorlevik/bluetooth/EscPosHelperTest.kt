/*
 * Checks how EscPosHelper turns tagged text into bytes. Most expected arrays are built with
 * receipt, which wraps a body in the prefix and suffix that plainTextToEscPos adds, so each case
 * only spells out the bytes in between.
 */
package com.dorlevik.bluetooth

import com.dorlevik.bytes
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EscPosHelperTest {

    /** What plainTextToEscPos makes of a body: init, left alignment, the body, three fed lines. */
    private fun receipt(vararg body: Any) = bytes(0x1B, 0x40, 0x1B, 0x61, 0, *body, 0x1B, 0x64, 3)

    /**
     * Compares the full result of decode with the expected array.
     */
    private fun assertPrints(expected: ByteArray, text: String) =
        assertArrayEquals(expected, EscPosHelper.decode(text))

    @Test fun feedIsClampedAndABadNumberFeedsOne() {
        // 0 gives 1, 99 gives 10 and x gives 1: feed counts are held to 1..10, and a count that is
        // not a number feeds one line.
        assertPrints(receipt(0x1B, 0x64, 1, 0x1B, 0x64, 10, 0x1B, 0x64, 1), "[FEED:0][FEED:99][FEED:x]")
    }

    @Test fun unclosedTagsAreText() {
        // Tags whose closing bracket is missing come out as their own characters.
        assertPrints(receipt("[FEED:2 [QR:abc"), "[FEED:2 [QR:abc")
    }

    @Test fun tagsMatchInAnyCaseAndCarriageReturnsAreDropped() {
        // The \r is dropped, so \r\n gives a single line feed; tag names match whatever their
        // case.
        assertPrints(receipt(0x1B, 0x45, 1, "a", 0x0A, 0x1B, 0x64, 3, 0x1D, 0x56, 1, "b"), "[bOLd]a\r\n[Cut]b")
    }

    @Test fun qrCodeSequenceAndBlankQrData() {
        assertArrayEquals(
            bytes(
                0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0,
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 16,
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x31,
                0x1D, 0x28, 0x6B, 5, 0, 0x31, 0x50, 0x30, "AB",
                0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30,
            ),
            EscPosHelper.buildQrCode("AB", moduleSize = 40),
        )
        // QR data that is only blank produces no code, and the text after the tag still prints.
        assertPrints(receipt("x"), "[QR: ]x")
    }

    @Test fun headerAndKeyValuePadding() {
        assertArrayEquals(
            receipt(0x1B, 0x61, 1, 0x1B, 0x45, 1, "Hi", 0x1B, 0x45, 0, 0x1B, 0x61, 0, 0x0A, "----", 0x0A),
            EscPosHelper.buildHeader("Hi", width = 4),
        )
        // Width 10: "Total" (5 characters) and "$5" (2) leave 3 spaces between them.
        assertArrayEquals(receipt("Total   $5", 0x0A), EscPosHelper.buildKeyValue("Total", "$5", width = 10))
        // When the two parts are wider than width 4, one space still separates them.
        assertArrayEquals(receipt("Total $15", 0x0A), EscPosHelper.buildKeyValue("Total", "$15", width = 4))
    }

    @Test fun base64LookalikesArePrintedAsText() {
        // Text that looks like Base64 prints as itself.
        assertPrints(receipt("G0BBCh1WAP8"), "G0BBCh1WAP8")
        assertPrints(receipt("QUJD"), "QUJD")
    }
}
