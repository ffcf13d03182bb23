/*
 * Describes the SCSI NVRAM options of the UL3 adapters on top of the shared Express NVRAM code. It
 * reports min SE period and sync rate as supported for every target, with a sync offset range of 1
 * to 62. The selectable options live in fixed arrays. getSyncRate turns a stored period value and
 * DT flag into one of those options, so the array and the switch must stay in step.
 */
package com.pelravex.hba.ExpressPCIProUL3D;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.Express;
import com.pelravex.hba.nvram.NvRamException;
import com.pelravex.hba.nvram.ScsiNvRam;
import com.pelravex.hba.nvram.SymbiosNvRam;

class UL3_NvRam extends Express.CommonNvRam
{
  /**
   * Returned as-is by getMinSEPeriodOptions, so every caller receives this same array object.
   */
  private static final SymbiosNvRam.MinSEPeriod[] MIN_SE_PERIOD_OPTIONS = new SymbiosNvRam.MinSEPeriod[] { SymbiosNvRam.MinSEPeriod._40,
                                                                                                           SymbiosNvRam.MinSEPeriod._20,
                                                                                                           SymbiosNvRam.MinSEPeriod._10 };

  /**
   * Thirteen options, each produced by exactly one period and DT combination in getSyncRate;
   * adding an option here needs a matching case there.
   */
  private static final SymbiosNvRam.SyncRate[] SYNC_RATE_OPTIONS = new SymbiosNvRam.SyncRate[] { SymbiosNvRam.SyncRate._160_DT,
                                                                                                 SymbiosNvRam.SyncRate._80_DT,
                                                                                                 SymbiosNvRam.SyncRate._80_ST,
                                                                                                 SymbiosNvRam.SyncRate._53_3_ST,
                                                                                                 SymbiosNvRam.SyncRate._40_DT,
                                                                                                 SymbiosNvRam.SyncRate._40_ST,
                                                                                                 SymbiosNvRam.SyncRate._26_7_DT,
                                                                                                 SymbiosNvRam.SyncRate._26_7_ST,
                                                                                                 SymbiosNvRam.SyncRate._20_DT,
                                                                                                 SymbiosNvRam.SyncRate._20_ST,
                                                                                                 SymbiosNvRam.SyncRate._16_ST,
                                                                                                 SymbiosNvRam.SyncRate._13_3_ST,
                                                                                                 SymbiosNvRam.SyncRate._10_ST };

  UL3_NvRam(AttoHBADriver driver) throws NvRamException
  {
    super(driver);
  }

  @Override
  public boolean supportsMinSEPeriod()
  {
    return true;
  }

  /**
   * The target argument is ignored: every target reports support, and the offset limits below
   * likewise apply to all targets.
   */
  @Override
  public boolean supportsSyncRate(int target)
  {
    return true;
  }

  @Override
  protected int getSyncOffsetMin(int target)
  {
    return  1;
  }

  @Override
  protected int getSyncOffsetMax(int target)
  {
    // Together with getSyncOffsetMin, valid offsets run from 1 through 62 inclusive for every
    // target.
    return  62;
  }

  @Override
  public ScsiNvRam.MinSEPeriod[] getMinSEPeriodOptions()
  {
    return MIN_SE_PERIOD_OPTIONS;
  }

  @Override
  public ScsiNvRam.SyncRate[] getSyncRateOptions()
  {
    return SYNC_RATE_OPTIONS;
  }

  @Override
  protected SymbiosNvRam.SyncRate getSyncRate(int period, boolean dtEnabled)
  {
    // Periods 36, 44, 124, 148 and 200 map to one rate whatever dtEnabled is, while 40, 48, 72 and
    // 100 choose DT or ST from the flag; for example, period 48 with dtEnabled false yields
    // _40_ST.
    switch (period)
    {
    case  36:  return SymbiosNvRam.SyncRate._160_DT;
    case  40:  return dtEnabled ? SymbiosNvRam.SyncRate._80_DT     : SymbiosNvRam.SyncRate._80_ST;
    case  44:  return SymbiosNvRam.SyncRate._53_3_ST;
    case  48:  return dtEnabled ? SymbiosNvRam.SyncRate._40_DT     : SymbiosNvRam.SyncRate._40_ST;
    case  72:  return dtEnabled ? SymbiosNvRam.SyncRate._26_7_DT   : SymbiosNvRam.SyncRate._26_7_ST;
    case 100:  return dtEnabled ? SymbiosNvRam.SyncRate._20_DT     : SymbiosNvRam.SyncRate._20_ST;
    case 124:  return SymbiosNvRam.SyncRate._16_ST;
    case 148:  return SymbiosNvRam.SyncRate._13_3_ST;
    case 200:  return SymbiosNvRam.SyncRate._10_ST;
    // InternalError is an Error, not an NvRamException, so handlers that catch only Exception will
    // not stop it.
    default:   throw new InternalError("Unmapped sync rate value: " + period);
    }
  }
}
