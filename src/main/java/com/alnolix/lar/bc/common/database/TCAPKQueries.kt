/*
 * Declares the CAPK table's queries, which BCDatabaseDAO uses like the AID ones; mappers get 8
 * nullable columns, ACQ first.
 */
package com.alnolix.lar.bc.common.database

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

/**
 * The CAPK table's queries. A mapper gets the 8 columns in createTable order (see [CAPK]).
 */
public interface TCAPKQueries : Transacter {
  public fun <T : Any> getAllEntries(mapper: (
    String?, String?, String?, String?, String?, String?, String?, String?
  ) -> T): Query<T>

  public fun getAllEntries(): Query<CAPK>

  public fun <T : Any> getEntries(acquirerId: String?, mapper: (
    String?, String?, String?, String?, String?, String?, String?, String?
  ) -> T): Query<T>

  public fun getEntries(acquirerId: String?): Query<CAPK>

  public fun clearTable()

  /**
   * Takes CAPKTMP's rows through SELECT *, so CAPKTMP must keep CAPK's column order.
   */
  public fun copyTempTable()

  public fun deleteEntry(acquirerId: String?)

  public fun createTable()
}
