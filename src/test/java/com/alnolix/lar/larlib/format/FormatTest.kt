/*
 * Checks how Format joins fields, building text with toString and parsing text into their data
 * holders with feed. Fixed fields pad, sized and dynamic fields carry their own length, repeated
 * fields copy their entry format once per count, and composed fields choose a format from a
 * selector field. Each test builds its own holders and reads back what feed put into them.
 */
package com.alnolix.lar.larlib.format

import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric
import com.alnolix.lar.larlib.format.body.bc.DataHex
import com.alnolix.lar.larlib.format.body.bc.DataNumber
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class FormatTest {

    @Test
    fun fixedFieldsPadAndTakeTheirPadWhenTheInputEndsEarly() {
        val right = DataAlphaNumeric.A(5).putString("AB")
        val left = DataNumber.N(3).putInt(7)
        // A(5) "AB" pads on the right with spaces, the '0' before N(3) pads 7 on the left to 007,
        // and A(1) keeps only the X of XYZ.
        assertEquals("AB   007X", Format(listOf(FixedField.field(right, ' '), FixedField.field('0', left),
            FixedField.field(DataAlphaNumeric.A(1).putString("XYZ")))).toString())

        val acq = DataNumber.N(2)
        val flag = DataAlphaNumeric.A(1)
        // The input ends after "05", so the flag takes its pad '1' instead of failing.
        Format(listOf(FixedField.field(acq), FixedField.field('1', flag))).feed("05")
        assertEquals(5, acq.int)
        assertEquals("1", flag.string)
    }

    @Test
    fun feedThrowsOnBadInput() {
        fun feed(field: FormatField, input: String) =
            assertThrows(IllegalArgumentException::class.java) { Format(field).feed(input) }
        // Two digits for an N(3) with no pad is too short, so feed throws
        // IllegalArgumentException.
        feed(FixedField.field(DataNumber.N(3)), "12")
        feed(FixedField.field(DataNumber.N(2)), "1A")
        feed(FixedField.field(DataHex.H(2)), "0G")
        feed(DynamicField(DataNumber.N(2)), "0A")
        // A size of 6 is more than A(5) can hold.
        feed(SizedField.fieldWithSize(DataAlphaNumeric.A(5), ' '), "6ABCDE")
    }

    @Test
    fun sizedFieldCountsHexBytesAndKeepsOnlyItsLength() {
        val aid = DataHex.H(32)
        val text = DataAlphaNumeric.A(104)
        val format = Format(listOf(SizedField.fieldWithSize(aid, '0', "AID"), SizedField.fieldWithSize(text, ' ')))
        // Size 07 counts hex bytes, so 14 digits are read and 18 zeros fill the field to 32. The
        // text size 003 counts characters, and 101 spaces fill it to 104.
        format.feed("07A0000000031010" + "0".repeat(18) + "003abc" + " ".repeat(101))
        assertEquals("A0000000031010", aid.string)
        assertEquals("abc", text.string)
        assertEquals("AID", format.getFieldById("AID").id())
        // An unknown id gives null rather than throwing.
        assertNull(format.getFieldById("x"))

        text.putString("xy")
        // Building writes the length 002, then pads the value to 104 with 102 spaces.
        assertEquals("002xy" + " ".repeat(102), SizedField.fieldWithSize(text, ' ').toString())
    }

    @Test
    fun dynamicFieldSizeInBytesOrCharsAndBuild() {
        val tags = DynamicField(DataNumber.N(3))
        val text = DynamicField(DataNumber.N(2), false)
        // The N(3) size 002 counts bytes, so "9F27" takes four digits; the field made with false
        // counts characters, so 03 is followed by "abc".
        Format(listOf(tags, text)).feed("0029F2703abc")
        assertEquals("9F27", tags.data.string)
        assertEquals("abc", text.data.string)

        val size = DataNumber.N(3)
        val out = DynamicField(size)
        // An empty field prints only its size, 000.
        assertEquals("000", out.toString())
        size.putString("002")
        // The size is set to 002 first, so the ASCII bytes of "9F26" print as 0029F26.
        out.build().data.putBytes("9F26".toByteArray())
        assertEquals("0029F26", out.toString())
    }

    @Test
    fun repeatedEntriesAreSeparateCopies() {
        val filter = RepeatedField(DataNumber.N(2), Format(listOf(
            FixedField.field(DataNumber.N(2), "acq"), FixedField.field(DataNumber.N(2), "reg"))))
        // Count 02, then two acq and reg entries: 01 05 and 02 07.
        Format(filter).feed("0201050207")
        // Each entry is its own Format, so the second entry does not overwrite the first one's
        // reg.
        assertEquals(listOf(5, 7), filter.fields.map { ((it as Format).getFieldById("reg").data).int })
        // Printing rebuilds the count and both entries in order.
        assertEquals("0201050207", filter.toString())
    }

    @Test
    fun composedRecordsChooseTheirFormatBySelector() {
        val builder = FormatBuilder { selector ->
            Format(FixedField.field(DataAlphaNumeric.A(if (selector == "1") 2 else 4), "V"))
        }
        // Each record is a three-digit length and a one-character type T, which chooses the width
        // of the value V.
        val records = RepeatedFormat(DataNumber.N(2), ComposedField(DataNumber.N(3), true, true,
            BuilderField(builder, FixedField.field(DataAlphaNumeric.A(1), "T"))))
        // A length counts its own three digits: 006 covers 0061ab, and 008 covers 0082wxyz. Type 1
        // gives A(2), and any other type gives A(4).
        val input = "02" + "0061ab" + "0082wxyz"
        records.feed(input)
        val values = records.fields.map {
            val fields = ((it as ComposedField).fields[0] as BuilderField).builderFields
            fields[0].toString() + ":" + (fields[1] as Format).getFieldById("V").data.string
        }
        assertEquals(listOf("1:ab", "2:wxyz"), values)
        assertEquals(input, records.toString())
        // A record shorter than its stated length, and one whose length is not read in full.
        assertThrows(IllegalArgumentException::class.java) { records.feed("010091ab") }
        val strict = Format(ComposedField(DataNumber.N(3), true, false, FixedField.field(DataAlphaNumeric.A(1))))
        // With this flag setting, the b left over after A(1) takes the a makes feed throw.
        assertThrows(IllegalArgumentException::class.java) { strict.feed("005ab") }
    }
}
