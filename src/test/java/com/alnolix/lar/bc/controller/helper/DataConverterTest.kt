/*
 * Checks DataConverter's hex, track-data and padding helpers and Message's layout lookup against
 * fixed inputs, each test standing alone with no shared state.
 */
package com.alnolix.lar.bc.controller.helper

import com.alnolix.lar.bc.rua.ProgressMessage
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DataConverterTest {
    @Test
    fun `hex conversions keep the low byte and ignore a trailing odd digit`() {
        // 'A' is 0x41 and U+00FF gives FF: two hex digits per character.
        assertEquals("41FF", DataConverter.toHex("A\u00FF"))
        // The unpaired trailing 4 is dropped, leaving 41, which is 'A'.
        assertEquals("A", DataConverter.convertHexToString("414"))
        // 0A and FF become 10 and -1 as signed bytes; the final 1 has no partner digit and is
        // skipped.
        assertArrayEquals(byteArrayOf(0x0A, -1), DataConverter.convertHexToByteArray("0AFF1"))
        // G is not a hex digit, so parsing throws instead of skipping it.
        assertThrows<NumberFormatException> { DataConverter.convertHexToString("4G") }
    }

    @Test
    fun `track data loses one start sentinel and a final end sentinel`() {
        // convertTrackData takes hex, so the track text goes through toHex first; the leading ;
        // and the closing ? are removed.
        assertEquals("1234=5678", DataConverter.convertTrackData(DataConverter.toHex(";1234=5678?")))
        assertEquals("B1234^NAME", DataConverter.convertTrackData(DataConverter.toHex("%B1234^NAME?")))
        // With no start sentinel nothing is cut from the front, and a ? that does not end the data
        // stays.
        assertEquals("12?34", DataConverter.convertTrackData(DataConverter.toHex("12?34")))
        // Null gives an empty string, not an exception.
        assertEquals("", DataConverter.convertTrackData(null))
    }

    @Test
    fun `formatted string pads leading zeros only and cuts higher digits`() {
        assertEquals("  42", DataConverter.toFormattedStr(' ', 4, 42))
        // Only leading zeros are padded, so 1005 keeps its inner zeros and gets two spaces to
        // reach width 6.
        assertEquals("  1005", DataConverter.toFormattedStr(' ', 6, 1005))
        // Radix 16 turns 255 into ff, and '0' is the pad character.
        assertEquals("00ff", DataConverter.toFormattedStr('0', 4, 255, 16))
        // Width 2 keeps the lowest two digits of 1234.
        assertEquals("34", DataConverter.toFormattedStr('0', 2, 1234))
        // Zero has nothing but a leading zero, so the result is all padding.
        assertEquals("   ", DataConverter.toFormattedStr(' ', 3, 0))
    }

    @Test
    fun `progress messages map to their layout ids`() {
        // Grouped messages share one layout; an unlisted one gets 1.
        assertEquals(12, Message.getId(ProgressMessage.TransactionVoidRemoveCard))
        assertEquals(15, Message.getId(ProgressMessage.FirstPinEntryPrompt))
        assertEquals(1, Message.getId(ProgressMessage.CardInserted))
    }
}
