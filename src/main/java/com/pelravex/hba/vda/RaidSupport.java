/*
 * Supplies a Capabilities object for a given VdaProvider.
 */
package com.pelravex.hba.vda;

public interface RaidSupport {

  public Capabilities newCapabilities(VdaProvider vp);
}
