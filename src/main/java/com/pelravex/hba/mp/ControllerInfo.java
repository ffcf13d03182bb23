/*
 * Describes one controller port by its port and node WWNs, its PCI bus, device and function, and
 * its domain ID, together with an Attributes link view that AttrHandler can snapshot.
 */
package com.pelravex.hba.mp;

import com.pelravex.hba.LinkSpeed;
import com.pelravex.hba.Topology;
import com.pelravex.system.device.WWN;

public interface ControllerInfo
{
	public WWN getPortName() ;

	public WWN getNodeName() ;

	public int getPciBus() ;

	public byte getPciDevice() ;

	public byte getPciFunction() ;

	public int getDomainID() ;

	public UserAliasable getUserAliasable() ;

	public Attributes getAttributes() ;

	public interface Attributes
	{
		public Topology getTopology() ;

		public LinkSpeed getLinkSpeed() ;

		public int getPortID() ;

		public boolean isLinkUp() ;
	}
}
