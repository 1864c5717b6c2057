/*
 * Reads, deletes, bulk-copies and creates rows of the CAPK table, with eight TEXT columns read by
 * position into a mapper or the CAPK constructor. Unfiltered and acquirer-filtered reads register
 * in separate listener lists, and each row-changing write notifies both lists so live queries
 * re-execute. The table must exist, which createTable ensures, before other calls succeed.
 */
package com.alnolix.lar.bc.database.BcLib

import com.alnolix.lar.bc.common.database.CAPK
import com.alnolix.lar.bc.common.database.TCAPKQueries
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

internal class TCAPKQueriesImpl(
  private val database: BCLibDBImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), TCAPKQueries {
  internal val getAllEntries: MutableList<Query<*>> = copyOnWriteList()

  internal val getEntries: MutableList<Query<*>> = copyOnWriteList()

  /**
   * The query has no ORDER BY, so rows come in whatever order the database returns, and callers
   * must not rely on it. Indexes 0 to 7 follow createTable's column order.
   */
  public override fun <T : Any> getAllEntries(mapper: (
    ACQ: String?,
    RECIDX: String?,
    RID: String?,
    CAPKIDX: String?,
    EXP: String?,
    MOD: String?,
    CHKSTAT: String?,
    CHCKSUM: String?
  ) -> T): Query<T> = Query(1049008363, getAllEntries, driver, "tCAPK.sq", "getAllEntries",
      """
  |SELECT *
  |FROM CAPK
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7)
    )
  }

  /**
   * Maps by position into the CAPK constructor, so its parameter order must match the column
   * order.
   */
  public override fun getAllEntries(): Query<CAPK> = getAllEntries { ACQ, RECIDX, RID, CAPKIDX,
      EXP, MOD, CHKSTAT, CHCKSUM ->
    CAPK(
      ACQ,
      RECIDX,
      RID,
      CAPKIDX,
      EXP,
      MOD,
      CHKSTAT,
      CHCKSUM
    )
  }

  /**
   * Goes through GetEntriesQuery because the SQL text depends on whether acquirerId is null.
   */
  public override fun <T : Any> getEntries(acquirerId: String?, mapper: (
    ACQ: String?,
    RECIDX: String?,
    RID: String?,
    CAPKIDX: String?,
    EXP: String?,
    MOD: String?,
    CHKSTAT: String?,
    CHCKSUM: String?
  ) -> T): Query<T> = GetEntriesQuery(acquirerId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7)
    )
  }

  public override fun getEntries(acquirerId: String?): Query<CAPK> = getEntries(acquirerId) { ACQ,
      RECIDX, RID, CAPKIDX, EXP, MOD, CHKSTAT, CHCKSUM ->
    CAPK(
      ACQ,
      RECIDX,
      RID,
      CAPKIDX,
      EXP,
      MOD,
      CHKSTAT,
      CHCKSUM
    )
  }

  public override fun clearTable() {
    driver.execute(1586155003, """DELETE FROM CAPK""", 0)
    notifyQueries(1586155003) { database.tCAPKQueries.getAllEntries +
        database.tCAPKQueries.getEntries }
  }

  /**
   * Needs CAPKTMP to match CAPK column for column. Existing rows are kept, so run clearTable first
   * to replace the contents rather than append to them.
   */
  public override fun copyTempTable() {
    driver.execute(1978561963, """INSERT INTO CAPK
        |SELECT * FROM CAPKTMP""".trimMargin(), 0)
    notifyQueries(1978561963) { database.tCAPKQueries.getAllEntries +
        database.tCAPKQueries.getEntries }
  }

  public override fun deleteEntry(acquirerId: String?) {
    // Null identifier because the SQL text differs by nullness. A null acquirerId is bound as NULL
    // and matched with IS.
    driver.execute(null, """
    |DELETE FROM CAPK
    |WHERE ACQ ${if (acquirerId == null) "IS" else "="} ?
    """.trimMargin(), 1) {
          bindString(1, acquirerId)
        }
    // Notifies both lists, since a deleted acquirer's rows also appear in the unfiltered query.
    notifyQueries(-1939921843) { database.tCAPKQueries.getAllEntries +
        database.tCAPKQueries.getEntries }
  }

  /**
   * Leaves an existing table unchanged. No key or constraint stops duplicate rows.
   */
  public override fun createTable() {
    driver.execute(-1298225416, """CREATE TABLE IF NOT EXISTS CAPK (
    |    ACQ TEXT,
    |    RECIDX TEXT,
    |    RID TEXT,
    |    CAPKIDX TEXT,
    |    EXP TEXT,
    |    MOD TEXT,
    |    CHKSTAT TEXT,
    |    CHCKSUM TEXT
    |)
    """.trimMargin(), 0)
  }

  /**
   * Unlike its AID counterpart, this filtered query has no ORDER BY either.
   */
  private inner class GetEntriesQuery<out T : Any>(
    @JvmField
    public val acquirerId: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(getEntries, mapper) {
    // A null acquirer id must be matched with IS, since = never matches NULL
    public override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM CAPK
    |WHERE ACQ ${if (acquirerId == null) "IS" else "="} ?
    """.trimMargin(), 1) {
          // Binds on every execute, so the stored acquirerId is reused after each notification.
          bindString(1, acquirerId)
        }

    public override fun toString(): String = "tCAPK.sq:getEntries"
  }
}
