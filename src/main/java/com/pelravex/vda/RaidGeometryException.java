package com.pelravex.vda;

/**
 * This exception is thrown if an operation on a RAID group results
 * in an invalid or unsupported geometry.
 */

public class RaidGeometryException extends Exception
{
  /**
   * Exception for invalid or unsupported RAID geometry.
   */
  private static final long serialVersionUID = 0L;

  /**
   * Package-private, so only code in this package can create these exceptions.
   */
  RaidGeometryException( String msg )
  {
    super( msg );
  }
  
  RaidGeometryException( String msg, Throwable cause )
  {
    super( msg, cause );
  }
}
