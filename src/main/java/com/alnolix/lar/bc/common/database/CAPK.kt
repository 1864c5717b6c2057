package com.alnolix.lar.bc.common.database

/**
 * One row of the CAPK table; the fields are its columns in createTable order.
 */
public data class CAPK(
  public val ACQ: String?,
  public val RECIDX: String?,
  public val RID: String?,
  public val CAPKIDX: String?,
  public val EXP: String?,
  public val MOD: String?,
  public val CHKSTAT: String?,
  public val CHCKSUM: String?
)
