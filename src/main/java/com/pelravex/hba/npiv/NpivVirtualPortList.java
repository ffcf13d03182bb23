/*
 * A list of virtual ports that also carries its own node and port names.
 */
package com.pelravex.hba.npiv;

import com.pelravex.system.device.WWN;

import java.util.List;

public interface NpivVirtualPortList extends List<NpivVirtualPort> {

  WWN getNodeName();

  WWN getPortName();

}
