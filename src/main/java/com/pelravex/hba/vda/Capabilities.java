/*
 * Decides which firmware features are usable by comparing a per-capability minimum version with
 * the controller's CLI release version. The version is read once, lazily, through a VDA_CFG_INIT
 * request on the provider. Versions are ints holding four ASCII characters, so for the constants
 * here a larger int means a later version.
 */
package com.pelravex.hba.vda;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class Capabilities
  {
    protected static final int VERSION_1_00 = 0x312e3030;   // '1.00'
    protected static final int VERSION_2_00 = 0x322e3030;   // '2.00'
    protected static final int VERSION_3_00 = 0x332e3030;   // '3.00'
    
    private final VdaProvider spi;
    private final Map<Capability, Integer> caps;
    private       Integer                  version = 0;
    
    protected Capabilities(VdaProvider spi, Map<Capability, Integer> caps)
      {
        this.spi = spi;
        // Copied, so later changes to the caller's map do not alter the supported set.
        this.caps = new HashMap<Capability, Integer>(caps);
      }
    
    public boolean isSupported(Capability cap)
      {
        final Integer n = getMinVersion(cap);
        // A capability with no entry is never supported; otherwise the version must be at least
        // the minimum, e.g. a minimum of VERSION_2_00 with firmware VERSION_3_00 gives true.
        return (n != null) && (getCliVersion().compareTo(n) >= 0);
      }
    
    public void checkSupported(Capability cap) throws VdaException
      {
        if (isSupported(cap))
          return;
        
        final Integer n = getMinVersion(cap);
        // A known minimum gives a message naming that version; a missing entry gives the generic
        // message.
        if (n != null)
          {
            final String msg = "Firmware version " + stringify(n) + " or later is required";
            throw new VdaException(msg);
          }
        
        throw new VdaException("The firmware does not support this functionality");
      }
    
    public int getLatestDevInfoVersion()
      {
        // right now everything only supports 3
        return 3;
      }
    
    public int getLatestGrpInfoVersion()
      {
        // right now everything only supports 1
        return 1;
      }
 
    private Integer getMinVersion(Capability key)
      {
        return caps.get(key);
      }

    protected final Integer getCliVersion()
      {
        // Zero means the version has not been read yet.
        if (version == 0)
          {
            // once we read it, just use it looking forward.
            version = getDefaultCliVersion();

            // The default is stored before the request, so after a nonzero status or an
            // IOException the default stays and, being nonzero, the request is never retried.
            try
              {
                final IoctlCfgCmd request = new IoctlCfgCmd((byte) 1); // VDA_CFG_INIT
                final byte status = spi.execute(request);
                // A status of 0 is success, and the release version from the response replaces the
                // default.
                if (status == 0)
                  version = request.asVdaCfgInit().getReleaseVersion();
                else
                  Logger.global.warning("Unable to fetch version info: " + status);
              }
            catch (IOException ioe)
              {
                ioe.printStackTrace();
              }
          }
        
        return version;
      }
    
    protected int getDefaultCliVersion()
      {
        return VERSION_1_00;
      }

    /**
     * Turns an encoded version back into text: the top three bytes become characters, and the
     * lowest byte is added only when it is not '0'; VERSION_2_00 gives "2.0".
     */
    private static StringBuilder stringify(int i)
      {
        final StringBuilder sb = new StringBuilder(4);
        sb.append((char) ((i >> 24) & 0xFF)).append((char) ((i >> 16) & 0xFF)).append((char) ((i >> 8) & 0xFF));
        final char submn = (char) (i & 0xFF);
        if (submn != '0')
          sb.append(submn);
        return sb;
      }
  }
