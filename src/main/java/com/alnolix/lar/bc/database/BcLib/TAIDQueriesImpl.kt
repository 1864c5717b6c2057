/*
 * Reads, deletes, bulk-copies and creates rows of the AID table through a SqlDriver, and keeps
 * live queries current. Reads register in one of two listener lists: getAllEntries for the
 * unfiltered query and getEntries for acquirer-filtered ones. Each write that changes rows calls
 * notifyQueries on both lists, so any live query re-executes. Rows come back by position: each of
 * the 36 TEXT columns is read by index into a 36-parameter mapper, and the no-mapper overloads
 * pass that mapper's arguments straight into the AID constructor. The table must exist, which
 * createTable ensures, before reads or writes can succeed.
 */
package com.alnolix.lar.bc.database.BcLib

import com.alnolix.lar.bc.common.database.AID
import com.alnolix.lar.bc.common.database.TAIDQueries
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

/**
 * Extends TransacterImpl so writes can run inside transactions, where notifyQueries defers
 * notifications until the transaction completes.
 */
internal class TAIDQueriesImpl(
  private val database: BCLibDBImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), TAIDQueries {
  /**
   * Listeners of the unfiltered query. copyOnWriteList lets a notification pass iterate while
   * queries add or remove themselves.
   */
  internal val getAllEntries: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Holds every GetEntriesQuery whatever its acquirerId, so a write for one acquirer also
   * refreshes queries filtered on another.
   */
  internal val getEntries: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Indexes 0 to 35 follow the table's declared column order, since SELECT * returns columns in
   * that order, so adding or reordering a column in createTable shifts every later argument. The
   * ORDER BY puts longer AID values first, so a 10-character AID comes before a 7-character one,
   * and it breaks ties by CTLSMODE. The fixed number lets the driver reuse one prepared statement.
   */
  public override fun <T : Any> getAllEntries(mapper: (
    RECIDX: String?,
    ACQ: String?,
    AID: String?,
    APPTYPE: String?,
    DEFLABEL: String?,
    ICCSTD: String?,
    APPVER1: String?,
    APPVER2: String?,
    APPVER3: String?,
    TRMCNTRY: String?,
    TRMCURR: String?,
    TRMCURREXP: String?,
    MERCHID: String?,
    MCC: String?,
    TRMID: String?,
    TRMCAPAB: String?,
    ADDTRMCP: String?,
    TRMTYPE: String?,
    TACDEF: String?,
    TACDEN: String?,
    TACONL: String?,
    FLRLIMIT: String?,
    TCC: String?,
    CTLSZEROAM: String?,
    CTLSMODE: String?,
    CTLSTRNLIM: String?,
    CTLSFLRLIM: String?,
    CTLSCVMLIM: String?,
    CTLSAPPVER: String?,
    TDOLDEF: String?,
    DDOLDEF: String?,
    ARCOFFLN: String?,
    CTLSSELMODE: String?,
    CTLSTACDEF: String?,
    CTLSTACDEN: String?,
    CTLSTACONL: String?
  ) -> T): Query<T> = Query(-208249458, getAllEntries, driver, "tAID.sq", "getAllEntries",
      """
  |SELECT *
  |FROM AID
  |ORDER BY length(AID) DESC, CTLSMODE
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34),
      cursor.getString(35)
    )
  }

  /**
   * Passes the AID constructor as the mapper, so its parameter order must match the column order.
   * Only types are checked, so two swapped String? columns would still compile.
   */
  public override fun getAllEntries(): Query<AID> = getAllEntries { RECIDX, ACQ, AID, APPTYPE,
      DEFLABEL, ICCSTD, APPVER1, APPVER2, APPVER3, TRMCNTRY, TRMCURR, TRMCURREXP, MERCHID, MCC, TRMID,
      TRMCAPAB, ADDTRMCP, TRMTYPE, TACDEF, TACDEN, TACONL, FLRLIMIT, TCC, CTLSZEROAM, CTLSMODE,
      CTLSTRNLIM, CTLSFLRLIM, CTLSCVMLIM, CTLSAPPVER, TDOLDEF, DDOLDEF, ARCOFFLN, CTLSSELMODE,
      CTLSTACDEF, CTLSTACDEN, CTLSTACONL ->
    AID(
      RECIDX,
      ACQ,
      AID,
      APPTYPE,
      DEFLABEL,
      ICCSTD,
      APPVER1,
      APPVER2,
      APPVER3,
      TRMCNTRY,
      TRMCURR,
      TRMCURREXP,
      MERCHID,
      MCC,
      TRMID,
      TRMCAPAB,
      ADDTRMCP,
      TRMTYPE,
      TACDEF,
      TACDEN,
      TACONL,
      FLRLIMIT,
      TCC,
      CTLSZEROAM,
      CTLSMODE,
      CTLSTRNLIM,
      CTLSFLRLIM,
      CTLSCVMLIM,
      CTLSAPPVER,
      TDOLDEF,
      DDOLDEF,
      ARCOFFLN,
      CTLSSELMODE,
      CTLSTACDEF,
      CTLSTACDEN,
      CTLSTACONL
    )
  }

  /**
   * Builds a GetEntriesQuery rather than a plain Query because its SQL text depends on acquirerId.
   * The index mapping is the same as in getAllEntries.
   */
  public override fun <T : Any> getEntries(acquirerId: String?, mapper: (
    RECIDX: String?,
    ACQ: String?,
    AID: String?,
    APPTYPE: String?,
    DEFLABEL: String?,
    ICCSTD: String?,
    APPVER1: String?,
    APPVER2: String?,
    APPVER3: String?,
    TRMCNTRY: String?,
    TRMCURR: String?,
    TRMCURREXP: String?,
    MERCHID: String?,
    MCC: String?,
    TRMID: String?,
    TRMCAPAB: String?,
    ADDTRMCP: String?,
    TRMTYPE: String?,
    TACDEF: String?,
    TACDEN: String?,
    TACONL: String?,
    FLRLIMIT: String?,
    TCC: String?,
    CTLSZEROAM: String?,
    CTLSMODE: String?,
    CTLSTRNLIM: String?,
    CTLSFLRLIM: String?,
    CTLSCVMLIM: String?,
    CTLSAPPVER: String?,
    TDOLDEF: String?,
    DDOLDEF: String?,
    ARCOFFLN: String?,
    CTLSSELMODE: String?,
    CTLSTACDEF: String?,
    CTLSTACDEN: String?,
    CTLSTACONL: String?
  ) -> T): Query<T> = GetEntriesQuery(acquirerId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22),
      cursor.getString(23),
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28),
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34),
      cursor.getString(35)
    )
  }

  /**
   * Uses the same positional mapping into AID as the unfiltered overload.
   */
  public override fun getEntries(acquirerId: String?): Query<AID> = getEntries(acquirerId) { RECIDX,
      ACQ, AID, APPTYPE, DEFLABEL, ICCSTD, APPVER1, APPVER2, APPVER3, TRMCNTRY, TRMCURR, TRMCURREXP,
      MERCHID, MCC, TRMID, TRMCAPAB, ADDTRMCP, TRMTYPE, TACDEF, TACDEN, TACONL, FLRLIMIT, TCC,
      CTLSZEROAM, CTLSMODE, CTLSTRNLIM, CTLSFLRLIM, CTLSCVMLIM, CTLSAPPVER, TDOLDEF, DDOLDEF,
      ARCOFFLN, CTLSSELMODE, CTLSTACDEF, CTLSTACDEN, CTLSTACONL ->
    AID(
      RECIDX,
      ACQ,
      AID,
      APPTYPE,
      DEFLABEL,
      ICCSTD,
      APPVER1,
      APPVER2,
      APPVER3,
      TRMCNTRY,
      TRMCURR,
      TRMCURREXP,
      MERCHID,
      MCC,
      TRMID,
      TRMCAPAB,
      ADDTRMCP,
      TRMTYPE,
      TACDEF,
      TACDEN,
      TACONL,
      FLRLIMIT,
      TCC,
      CTLSZEROAM,
      CTLSMODE,
      CTLSTRNLIM,
      CTLSFLRLIM,
      CTLSCVMLIM,
      CTLSAPPVER,
      TDOLDEF,
      DDOLDEF,
      ARCOFFLN,
      CTLSSELMODE,
      CTLSTACDEF,
      CTLSTACDEN,
      CTLSTACONL
    )
  }

  /**
   * Removes all rows but keeps the table. Both listener lists are notified because every query's
   * results may change.
   */
  public override fun clearTable() {
    driver.execute(1529021496, """DELETE FROM AID""", 0)
    notifyQueries(1529021496) { database.tAIDQueries.getAllEntries +
        database.tAIDQueries.getEntries }
  }

  /**
   * Appends AIDTMP's rows by column position, so AIDTMP needs the same column count and order as
   * AID. Rows already in AID stay, and the table has no key, so calling this without clearTable
   * first keeps duplicate rows. Nothing here empties AIDTMP.
   */
  public override fun copyTempTable() {
    driver.execute(721304142, """INSERT INTO AID
        |SELECT * FROM AIDTMP""".trimMargin(), 0)
    notifyQueries(721304142) { database.tAIDQueries.getAllEntries +
        database.tAIDQueries.getEntries }
  }

  public override fun deleteEntry(acquirerId: String?) {
    // The statement identifier is null because the SQL text changes with acquirerId's nullness, so
    // one cached statement can't serve both forms. Null is matched with IS, since = never matches
    // NULL.
    driver.execute(null, """
    |DELETE FROM AID
    |WHERE ACQ ${if (acquirerId == null) "IS" else "="} ?
    """.trimMargin(), 1) {
          // A null acquirerId binds SQL NULL, which only the IS form matches.
          bindString(1, acquirerId)
        }
    // The fixed number keys this notification even though the statement above is not cached.
    notifyQueries(583906736) { database.tAIDQueries.getAllEntries +
        database.tAIDQueries.getEntries }
  }

  /**
   * IF NOT EXISTS turns repeat calls into no-ops, but it also leaves an existing table with a
   * different layout as it is. Every column is nullable TEXT, matching the String? mapper
   * parameters. No queries are notified here.
   */
  public override fun createTable() {
    driver.execute(1225603163, """CREATE TABLE IF NOT EXISTS AID (
    |    RECIDX TEXT,
    |    ACQ TEXT,
    |    AID TEXT,
    |    APPTYPE TEXT,
    |    DEFLABEL TEXT,
    |    ICCSTD TEXT,
    |    APPVER1 TEXT,
    |    APPVER2 TEXT,
    |    APPVER3 TEXT,
    |    TRMCNTRY TEXT,
    |    TRMCURR TEXT,
    |    TRMCURREXP TEXT,
    |    MERCHID TEXT,
    |    MCC TEXT,
    |    TRMID TEXT,
    |    TRMCAPAB TEXT,
    |    ADDTRMCP TEXT,
    |    TRMTYPE TEXT,
    |    TACDEF TEXT,
    |    TACDEN TEXT,
    |    TACONL TEXT,
    |    FLRLIMIT TEXT,
    |    TCC TEXT,
    |    CTLSZEROAM TEXT,
    |    CTLSMODE TEXT,
    |    CTLSTRNLIM TEXT,
    |    CTLSFLRLIM TEXT,
    |    CTLSCVMLIM TEXT,
    |    CTLSAPPVER TEXT,
    |    TDOLDEF TEXT,
    |    DDOLDEF TEXT,
    |    ARCOFFLN TEXT,
    |    CTLSSELMODE TEXT,
    |    CTLSTACDEF TEXT,
    |    CTLSTACDEN TEXT,
    |    CTLSTACONL TEXT
    |)
    """.trimMargin(), 0)
  }

  /**
   * Stores acquirerId so that each re-execution after a notification rebuilds the same SQL form
   * and binding. Passing the getEntries list to Query registers this instance there once it has
   * listeners.
   */
  private inner class GetEntriesQuery<out T : Any>(
    @JvmField
    public val acquirerId: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(getEntries, mapper) {
    // A null acquirer id must be matched with IS, since = never matches NULL
    public override fun execute(): SqlCursor = driver.executeQuery(null, """
    |SELECT *
    |FROM AID
    |WHERE ACQ ${if (acquirerId == null) "IS" else "="} ?
    |ORDER BY length(AID) DESC, CTLSMODE
    """.trimMargin(), 1) {
          // Placeholder positions are 1-based, so index 1 is the single ? above.
          bindString(1, acquirerId)
        }

    /**
     * Gives a fixed label that names the query but not its argument.
     */
    public override fun toString(): String = "tAID.sq:getEntries"
  }
}
