package com.alnolix.lar.bc.common.database

/**
 * One row of the AID table; the fields are its columns in createTable order.
 */
public data class AID(
  public val RECIDX: String?,
  public val ACQ: String?,
  public val AID: String?,
  public val APPTYPE: String?,
  public val DEFLABEL: String?,
  public val ICCSTD: String?,
  public val APPVER1: String?,
  public val APPVER2: String?,
  public val APPVER3: String?,
  public val TRMCNTRY: String?,
  public val TRMCURR: String?,
  public val TRMCURREXP: String?,
  public val MERCHID: String?,
  public val MCC: String?,
  public val TRMID: String?,
  public val TRMCAPAB: String?,
  public val ADDTRMCP: String?,
  public val TRMTYPE: String?,
  public val TACDEF: String?,
  public val TACDEN: String?,
  public val TACONL: String?,
  public val FLRLIMIT: String?,
  public val TCC: String?,
  public val CTLSZEROAM: String?,
  public val CTLSMODE: String?,
  public val CTLSTRNLIM: String?,
  public val CTLSFLRLIM: String?,
  public val CTLSCVMLIM: String?,
  public val CTLSAPPVER: String?,
  public val TDOLDEF: String?,
  public val DDOLDEF: String?,
  public val ARCOFFLN: String?,
  public val CTLSSELMODE: String?,
  public val CTLSTACDEF: String?,
  public val CTLSTACDEN: String?,
  public val CTLSTACONL: String?
)
