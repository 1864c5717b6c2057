package com.alnolix.lar.bc.database.BcLib

import com.squareup.sqldelight.db.SqlDriver

/**
 * Holds the table queries on one driver.
 */
internal class BCLibDBImpl(driver: SqlDriver) {
  internal val tAIDQueries: TAIDQueriesImpl = TAIDQueriesImpl(this, driver)

  internal val tCAPKQueries: TCAPKQueriesImpl = TCAPKQueriesImpl(this, driver)
}
