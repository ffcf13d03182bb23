/*
 * Created by ExpressPCIProUL4D for device 0x30; it inherits all NVRAM behaviour from
 * Express2.CommonNvRam unchanged.
 */
package com.pelravex.hba.ExpressPCIProUL4D;

import com.pelravex.hba.AttoHBADriver;
import com.pelravex.hba.Express2;
import com.pelravex.hba.nvram.NvRamException;

final class UL4_NvRam extends Express2.CommonNvRam
{
  UL4_NvRam(AttoHBADriver driver) throws NvRamException
  {
    super(driver);
  }

}
