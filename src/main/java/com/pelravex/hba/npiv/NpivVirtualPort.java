/*
 * Holds one virtual port's node and port names, fixed when built from an NpivVPortInfo, plus an
 * immutable Attributes snapshot of fabric name, port ID and link state that package code can
 * replace. The volatile field lets readers on other threads see the latest snapshot without
 * locking. Equality compares both names, but hashing uses only the port name, so equal ports
 * always hash alike; attributes play no part in either.
 */
package com.pelravex.hba.npiv;

import com.pelravex.system.device.WWN;

public final class NpivVirtualPort {

  private final WWN nodeName;

  private final WWN portName;

  private volatile Attributes attrs;

  NpivVirtualPort(NpivVPortInfo port) {
    this.nodeName = port.getNodeName();
    this.portName = port.getPortName();
    this.attrs = new Attributes(port);
  }

  public WWN getNodeName() {
    return nodeName;
  }
  
  public WWN getPortName() {
    return portName;
  }
  
  public Attributes getAttributes() {
    return attrs;
  }
  
  /**
   * Rejecting null keeps the snapshot non-null, since the constructor always sets one.
   */
  void setAttributes(Attributes attrs) {
    if (attrs == null) throw new IllegalArgumentException();
    this.attrs = attrs;
  }
  
  @Override
  public int hashCode() {
    return portName.hashCode();
  }
  
  @Override
  public boolean equals(Object o) {
    if (o instanceof NpivVirtualPort) {
      final NpivVirtualPort p = (NpivVirtualPort) o;
      return this.portName.equals(p.portName) && this.nodeName.equals(p.nodeName);
    }
    return false;
  }
  
  @Override
  public String toString() {
    return String.format("NpivPort [nodename: %s, portname: %s, attrs: %s]", nodeName, portName, attrs);
  }
  
  public static final class Attributes {
    
    private final WWN fabric;
    
    private final long portID;
    
    private final boolean linkUp;
    
    Attributes(NpivVPortInfo port) {
      this.fabric = port.getFabricName();
      this.portID = port.getfcID();
      this.linkUp = port.getLinkUp();
    }
    
    public WWN getFabricName() {
      return fabric;
    }
    
    public long getPortID() {
      return portID;
    }
    
    public boolean isLinkUp() {
      return linkUp;
    }
    
    @Override
    public int hashCode() {
      // Casting to int keeps only the low 32 bits of the ID, and the fabric name is left out;
      // objects that are equal still hash alike.
      return ((int) portID) + Boolean.valueOf(linkUp).hashCode();
    }
    
    @Override
    public boolean equals(Object o) {
      if (o instanceof Attributes) {
        final Attributes attrs = (Attributes) o;
        return fabric.equals(attrs.fabric) && portID == attrs.portID && linkUp == attrs.linkUp;
      }
      return false;
    }

    @Override
    public String toString() {
      // The %x format prints the port ID in hex, so 66560 shows as 10400.
      return String.format("[fabric=%s, portID=%x, linkup=%b]", fabric, portID, linkUp);
    }
    
  }

}
