package com.alnolix.lar.bc.kmp

import java.io.File

/**
 * What the platform gives the controllers: the application's data folder and the card reader.
 */
class PinpadMultiplatform(val context: File?, val deviceManager: DeviceManagerMultiplatform?)
