/*
 * Target and LUN address with the entity mapped to it.
 */
package com.pelravex.vda;

/**
 * A target:LUN address and the entity mapped to it.
 */
public interface Lun
{
  int getTarget();
  
  long getValue();
  
  Mappable getMappedEntity();
  
  /**
   * False once the mapping has been removed.
   */
  boolean isValid();
}
