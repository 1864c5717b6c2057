package com.alnolix.lar.bc.controller.helper

import com.alnolix.lar.bc.RoamReaderUnifiedAPIMultiplatform
import com.alnolix.lar.bc.log.Logger
import com.alnolix.lar.bc.rua.DeviceType

/**
 * Singleton class to provide helpers regarding the DeviceType enum
 */
object DeviceTypeHelper
{
	private const val TAG = "DeviceTypeHelper"
	private val devices: MutableMap<DeviceType, Map<Characteristic, Any?>>

	init
	{
		// The size is only an initial capacity; the map holds just the entries added below. If
		// getSupportedDevices() returns null, the !! throws during object initialisation.
		devices = HashMap<DeviceType, Map<Characteristic, Any?>>(
			RoamReaderUnifiedAPIMultiplatform().getSupportedDevices()!!.size
		)
		// Bluetooth holds an address prefix matched with startsWith. A missing flag reads as
		// false.
		devices[DeviceType.RP750x] = build<Any?>(Characteristic.Name, "RP750",
			Characteristic.Bluetooth, "8C:DE:52",
			Characteristic.AudioJack, true,
			Characteristic.Chip, true,
			Characteristic.MagStripe, true,
			Characteristic.Contactless, true,
			Characteristic.Display, true,
			Characteristic.Pinpad, true,
			Characteristic.ModelVersion, true)
		// MOBY8500 and MOBY6500 share this prefix, so getTypeFromAddress returns whichever comes
		// first in HashMap iteration order.
		devices[DeviceType.MOBY8500] = build<Any?>(Characteristic.Name, "MOB85",
			Characteristic.Bluetooth, "E8:9A:FF",
			Characteristic.AudioJack, false,
			Characteristic.Chip, true,
			Characteristic.MagStripe, true,
			Characteristic.Contactless, true,
			Characteristic.Display, true,
			Characteristic.Pinpad, true,
			Characteristic.ModelVersion, true)
		devices[DeviceType.MOBY6500] = build<Any?>(Characteristic.Name, "MOB65",
			Characteristic.Bluetooth, "E8:9A:FF",
			Characteristic.AudioJack, false,
			Characteristic.Chip, true,
			Characteristic.MagStripe, true,
			Characteristic.Contactless, true,
			Characteristic.Display, true,
			Characteristic.Pinpad, true,
			Characteristic.ModelVersion, true)
		// RP350x and G4x have no Bluetooth entry, so they are left out of bluetoothDevices and
		// never found by address or name.
		devices[DeviceType.RP350x] = build<Any?>(Characteristic.Name, "RP350",
			Characteristic.AudioJack, true,
			Characteristic.Chip, true,
			Characteristic.ModelVersion, true)
		devices[DeviceType.G4x] = build<Any?>(Characteristic.Name, "G4x",
			Characteristic.AudioJack, true,
			Characteristic.MagStripe, true
		)
	}

	/**
	 * Build the Map for a DeviceType
	 *
	 * @param data Alternating Characteristic keys and their values
	 */

	private fun <T> build(vararg data: T): Map<Characteristic, T>
	{
		val ret = HashMap<Characteristic, T>()
		if (data.size % 2 != 0)
		{
			throw IllegalArgumentException("Odd number of arguments")
		}
		var key: Characteristic? = null
		var count = -1
		for (d in data)
		{
			count++
			when (count % 2)
			{
				0 -> key = d as Characteristic
				1 -> ret[key!!] = d
			}

		}
		return ret
	}

	/**
	 * Determine if a property is valid for a DeviceType
	 *
	 * @param target The DeviceType to check
	 * @param c The Characteristic to check
	 * @return Returns true if the property is set and is either not a Boolean or a true Boolean
	 */

	private fun propertyValid(target: DeviceType, c: Characteristic): Boolean
	{
		// Any present non-Boolean value, such as an address string, counts as true. An absent key
		// or a false Boolean counts as false.
		return devices[target] != null && devices[target]!!.containsKey(c) && (devices[target]!![c] !is Boolean ||
			devices[target]!![c] as Boolean)
	}

	/**
	 * Value of a property for a DeviceType
	 *
	 * @param target The DeviceType to check
	 * @param c The Characteristic to check
	 * @return Returns the value if the property is set and is a String
	 */

	private fun propertyString(target: DeviceType, c: Characteristic): String?
	{
		// Returns null for a missing key or a non-String value, such as a Boolean flag.
		if (devices[target] != null && devices[target]!!.containsKey(c) && devices[target]!![c] is String)
			return devices[target]!![c] as String?
		else
			return null
	}

	/**
	 * Returns if the DeviceType can connect via Bluetooth
	 *
	 * @param target The DeviceType to check
	 * @return Returns the true if the device can connect via bluetooth
	 * or false otherwise
	 */

	fun hasBluetooth(target: DeviceType): Boolean
	{
		return propertyValid(target, Characteristic.Bluetooth)
	}

	/**
	 * Returns if the DeviceType has a screen
	 *
	 * @param target The DeviceType to check
	 * @return Returns the true if the device has a screen or false otherwise
	 */
	fun hasDisplay(target: DeviceType): Boolean
	{
		return propertyValid(target, Characteristic.Display)
	}

	/**
	 * Returns if the DeviceType has a chip reader
	 *
	 * @param target The DeviceType to check
	 * @return Returns the true if the device has chip reader or false otherwise
	 */
	fun hasChipReader(target: DeviceType): Boolean
	{
		return propertyValid(target, Characteristic.Chip)
	}

	/**
	 * Returns if the DeviceType supports contactless
	 *
	 * @param target The DeviceType to check
	 * @return Returns the true if the device supports contactless
	 * or false otherwise
	 */
	fun supportContactless(target: DeviceType): Boolean
	{
		return propertyValid(target, Characteristic.Contactless)
	}

	/**
	 * Returns if the DeviceType has a pinpad reader
	 *
	 * @param target The DeviceType to check
	 * @return Returns the true if the device has pinpad reader or false otherwise
	 */
	fun hasPinpad(target: DeviceType): Boolean
	{
		return propertyValid(target, Characteristic.Pinpad)
	}

	/**
	 * Returns if the DeviceType has new version format
	 *
	 * @param target The DeviceType to check
	 * @return Returns the true if the device has new version or false otherwise (return old version format)
	 */
	fun hasModelVersionFormat(target: DeviceType): Boolean
	{
		return propertyValid(target, Characteristic.ModelVersion)
	}

	/**
	 * Determine if the device can connect to Audio Jack
	 *
	 * @param target The DeviceType to check
	 * @return true if can connect to Audio Jack
	 */
	fun hasAudioJack(target: DeviceType): Boolean
	{
		return propertyValid(target, Characteristic.AudioJack)
	}

	/**
	 * List all the supported devices
	 *
	 * @return Returns list of all supported devices
	 */

	val supportedDevices: Set<DeviceType>
		get()
		{
			// This is the key view of the map, not a copy. Its order follows HashMap iteration.
			return devices.keys
		}

	/**
	 * List all the bluetooth devices
	 *
	 * @return Returns list of bluetooth devices
	 */

	val bluetoothDevices: List<DeviceType>
		get()
		{
			val ret = ArrayList<DeviceType>(devices.size)
			for (t in supportedDevices)
			{
				if (hasBluetooth(t))
					ret.add(t)
			}
			return ret
		}

	/**
	 * List all the audio jack devices
	 *
	 * @return Returns list of audio jack devices
	 */

	val audioJackDevices: List<DeviceType>
		get()
		{
			val ret = ArrayList<DeviceType>(devices.size)
			for (t in supportedDevices)
			{
				if (hasAudioJack(t))
					ret.add(t)
			}
			return ret
		}

	/**
	 * Determine the DeviceType from a Bluetooth Address
	 *
	 * @param address The actual Bluetooth Address of the device
	 * @return The  DeviceType that the address is for or null if unknown
	 */

	fun getTypeFromAddress(address: String): DeviceType?
	{
		// Only Bluetooth devices are searched, and the first prefix match wins.
		val btDevices = bluetoothDevices
		var ret: DeviceType? = null
		for (t in btDevices)
		{
			val addr = propertyString(t, Characteristic.Bluetooth)
			if (addr != null && address.startsWith(addr))
			{
				ret = t
				break
			}
		}
		return ret
	}

	/**
	 * Determine the DeviceType from a Bluetooth device name
	 *
	 * @param name The actual Bluetooth name of the device
	 * @return The  DeviceType that the name is for or null if unknown
	 */

	fun getTypeFromName(name: String): DeviceType?
	{
		Logger.d("DeviceTypeHelper", "getTypeFromName: $name")
		// Matching is by name prefix over Bluetooth devices only, so "RP750..." matches RP750x
		// while "RP350..." returns null.
		val btDevices = bluetoothDevices
		var ret: DeviceType? = null
		for (t in btDevices)
		{
			Logger.d("DeviceTypeHelper", "type: $t")
			val deviceName = propertyString(t, Characteristic.Name)
			Logger.d("DeviceTypeHelper", "deviceName: $deviceName")
			if (deviceName != null && name.startsWith(deviceName))
			{
				ret = t
				Logger.d("DeviceTypeHelper", "ret: $t")
				break
			}
		}

		Logger.d("DeviceTypeHelper", "ret: $ret")
		return ret
	}

	/**
	 * Various characteristics of each device
	 */
	private enum class Characteristic
	{
		/**
		 * A descriptive (short) name for the device
		 */
		Name,

		/**
		 * A string prefix to compare with an address of a found /
		 * connected bluetooth device for checking the type of device
		 */
		Bluetooth,

		/**
		 * Audio Jack connection
		 */
		AudioJack,

		/**
		 * True if the device has an inserting card reader
		 */
		Chip,

		/**
		 * True if the device has a magnetic stripe reader
		 */
		MagStripe,

		/**
		 * True if the device has a contactless interface
		 */
		Contactless,

		/**
		 * True if the device has a screen
		 */
		Display,

		/**
		 * True if the device has a pinpad
		 */
		Pinpad,

		/**
		 * True if the device need to run ModelVersion command
		 */
		ModelVersion,
	}
}
