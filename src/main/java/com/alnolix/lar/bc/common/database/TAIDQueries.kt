/*
 * Declares the AID table's queries on Transacter; BCDatabaseDAO creates the table, reads one
 * acquirer's rows or all of them, and in one transaction deletes each loaded acquirer's rows
 * before copyTempTable.
 */
package com.alnolix.lar.bc.common.database

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

/**
 * The AID table's queries. A mapper gets the 36 columns in createTable order (see [AID]).
 */
public interface TAIDQueries : Transacter {
  /**
   * Each column reaches the mapper by position as a nullable String, RECIDX first.
   */
  public fun <T : Any> getAllEntries(mapper: (
    String?, String?, String?, String?, String?, String?, String?, String?, String?,
    String?, String?, String?, String?, String?, String?, String?, String?, String?,
    String?, String?, String?, String?, String?, String?, String?, String?, String?,
    String?, String?, String?, String?, String?, String?, String?, String?, String?
  ) -> T): Query<T>

  public fun getAllEntries(): Query<AID>

  public fun <T : Any> getEntries(acquirerId: String?, mapper: (
    String?, String?, String?, String?, String?, String?, String?, String?, String?,
    String?, String?, String?, String?, String?, String?, String?, String?, String?,
    String?, String?, String?, String?, String?, String?, String?, String?, String?,
    String?, String?, String?, String?, String?, String?, String?, String?, String?
  ) -> T): Query<T>

  public fun getEntries(acquirerId: String?): Query<AID>

  public fun clearTable()

  /**
   * Takes AIDTMP's rows through SELECT *, so AIDTMP must keep AID's column order.
   */
  public fun copyTempTable()

  public fun deleteEntry(acquirerId: String?)

  public fun createTable()
}
