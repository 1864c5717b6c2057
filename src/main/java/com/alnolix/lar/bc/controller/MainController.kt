/*
 * Builds the parts in declaration order, each from earlier ones and from Pinpad's context and
 * callbacks, which must be set before construction.
 */
package com.alnolix.lar.bc.controller

import com.alnolix.lar.bc.Pinpad
import com.alnolix.lar.bc.database.TableLoader
import com.alnolix.lar.bc.database.dao.BCDatabaseDAO
import com.alnolix.lar.bc.kmp.DeviceManagerMultiplatform
import com.alnolix.lar.bc.kmp.PinpadMultiplatform
import com.squareup.sqldelight.sqlite.driver.JdbcSqliteDriver
import java.io.File
import platform.com.ingenico.lar.bc.controller.TableController

/**
 * Creates and holds the parts that the events use, once for the event loop.
 */
class MainController internal constructor() {
    internal val pinpad = PinpadMultiplatform(Pinpad.context, DeviceManagerMultiplatform.getManager())
    /**
     * Throws when the pinpad holds no reader.
     */
    internal val reader: DeviceManagerMultiplatform = pinpad.deviceManager!!
    internal val pinpadController = PinpadController(reader)
    /**
     * A null context makes File resolve bclib.db against the working directory.
     */
    internal val dao = BCDatabaseDAO(JdbcSqliteDriver("jdbc:sqlite:" + File(Pinpad.context, "bclib.db").path))
    internal val tableLoader = TableLoader(dao, Pinpad.callbacks)
    internal val tableController = TableController(dao)
    /**
     * Throws unless callbacks are set, though tableLoader accepts null.
     */
    internal val card = CardController(pinpad, pinpadController, tableController, Pinpad.callbacks!!)
}
