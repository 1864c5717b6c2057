/*
 * Converts between byte arrays, strings and hexadecimal text, and turns hex-encoded card track
 * data into plain text. All members sit in a stateless companion object. bytesToHex writes two
 * upper-case hex digits per byte, and toHex feeds it the low byte of each char. convertHexToString
 * and convertHexToByteArray both read the input two hex digits at a time. convertTrackData builds
 * on convertHexToString and then strips the leading and trailing sentinel characters.
 */
package com.alnolix.lar.bc.controller.helper

import com.alnolix.lar.bc.log.Logger

class DataConverter
{
	companion object
	{
		private const val TAG = "DataConverter"

		private val hexArray = "0123456789ABCDEF".toCharArray()

		public fun bytesToHex(bytes: ByteArray): String
		{
			val hexChars = CharArray(bytes.size * 2)
			for (j in bytes.indices)
			{
				// Masking with 0xFF lifts a negative byte into 0..255, so both nibble lookups stay
				// inside hexArray; byte -1 becomes 255, which gives "FF".
				val v: Int = bytes[j].toInt() and 0xFF
				hexChars[j * 2] = hexArray[v ushr 4]
				hexChars[j * 2 + 1] = hexArray[v and 0x0F]
			}
			Logger.d("DataConverter","byteArray = ${String(hexChars)}")
			return String(hexChars)
		}

		public fun toByteArray(data: String): ByteArray
		{
			// Only the low 8 bits of each char code are kept, so any char above 255 loses its high
			// byte.
			return data.toCharArray().map { it.toInt().toByte() }.toByteArray()
		}

		public fun toHex(data: String): String
		{
			Logger.d("DataConverter","data: $data")
			return bytesToHex(toByteArray(data))
		}

		public fun convertTrackData(data: String?): String
		{
			data?.let {
				if (data.length > 0)
				{
					val sText = StringBuilder(convertHexToString(data))

					/* strip the track start sentinels and the end sentinel */
					if (sText.indexOf("%") == 0)
						sText.deleteCharAt(0)
					if (sText.indexOf(";") == 0)
						sText.deleteCharAt(0)
					if (sText.indexOf("+") == 0)
						sText.deleteCharAt(0)

					// The end sentinel is removed only when the first '?' found is also the last
					// character.
					if (sText.isNotEmpty() && sText.indexOf("?") == sText.length - 1)
						sText.deleteCharAt(sText.length - 1)

					return sText.toString()
				}
			}
			return ""
		}

		public fun convertHexToString(hex: String): String
		{
			var sb = StringBuilder()

			var i = 0
			if (hex.length == 0)
				return ""

			// Each step consumes two hex digits, so a trailing odd digit is ignored: "41425" gives
			// "AB". A non-hex pair makes parseInt throw NumberFormatException.
			while (i < hex.length - 1)
			{
				val output = hex.substring(i, (i + 2))
				val decimal = Integer.parseInt(output, 16)
				sb.append(decimal.toChar())
				i += 2
			}

			return sb.toString()
		}

		public fun toFormattedStr(padding: Char, digits: Int, input: Long, radix: Int = 10): String
		{
			var output = StringBuilder()
			var char: Char = '\u0000'
			var pad = true

			// Digits are produced from most to least significant. For padding ' ', digits 4 and
			// input 42, the leading zeros at positions 3 and 2 become padding and positions 1 and
			// 0 give '4' and '2', so the result is "  42". An input of 0 gives padding only.
			for (i in digits - 1 downTo 0)
			{
				var remainder: Long = 1
				for (j in i - 1 downTo 0)
					remainder *= radix

				// remainder holds radix^i at this point, so the division and modulo extract the
				// i-th digit from the right.
				remainder = input / remainder
				remainder %= radix

				/* don't output any more padding */
				if (remainder == 0L && pad)
				{
					char = padding
				} else
				{
					/* digit 0-9 or alpha "a,b,c.." */
					if (remainder >= 0 && remainder <= 9)
					{
						char = ((remainder) + ('0'.toLong())).toChar()
					} else
					{
						char = ((remainder - 10) + ('a'.toLong())).toChar()
					}

					pad = false /* no more padding after first non-zero digit */
				}
				output.append(char)
			}
			Logger.d("DataConverter","toDecStr: padding = $padding - digits = $digits - input = $input - output = $output")
			return output.toString()
		}

		public fun convertHexToByteArray(hex: String): ByteArray
		{
			val byteArray = ByteArray(hex.length / 2)

			var i = 0
			var j = 0

			// The array holds hex.length / 2 bytes, so an odd trailing digit is dropped, just as
			// in convertHexToString.
			while (i < hex.length - 1)
			{
				var output = hex.substring(i, (i + 2))
				byteArray[j++] = output.toLong(16).toByte()
				i += 2
			}

			return byteArray
		}
	}
}
