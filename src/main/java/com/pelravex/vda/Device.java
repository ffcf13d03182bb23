/*
 * Describes a managed device: fixed identity fields and addresses, plus an Attributes snapshot of
 * its changing state (status, addresses, link speed, identify flag, enabled features), which the
 * manager compares to decide which change events to send. The enums print readable labels.
 */
package com.pelravex.vda;

import java.util.List;
import java.util.Set;

public interface Device
{
  DeviceManager getManager();
  
  String getName();
  String getVendor();
  String getRevision();
  String getSerialNumber();
  int getType();
  Address getAddress();
  List<Address> getAddresses();
  Status getStatus();
  Attributes getAttributes();
  int getDeviceID();
  
  public enum Status
  {
    OK("OK"),
    FAULTED("Faulted"),
    ERROR("Error");
    
    /**
     * toString returns this label rather than the constant name, so _1_5GB prints "1.5 Gb/s".
     */
    private final String tostring;
    
    Status(String tostring) { this.tostring = tostring; }
    @Override
    public String toString() { return tostring; }
  }
  
  public enum Speed
  {
    UNKNOWN("Unknown"),
    _1GB("1 Gb/s"),
    _1_5GB("1.5 Gb/s"),
    _2GB("2 Gb/s"),
    _3GB("3 Gb/s"),
    _4GB("4 Gb/s"),
    _6GB("6 Gb/s"),
    _8GB("8 Gb/s");
    
    private final String tostring;
    
    Speed(String tostring) { this.tostring = tostring; }
    @Override
    public String toString() { return tostring; }
  }
  
  public enum Feature
  {
    HEALTH
  }
  
  public interface Address
  {
    @Override
    String toString();
  }
  
  /**
   * The manager compares an old snapshot of these attributes with the current one to decide
   * whether a status event is needed.
   */
  public interface Attributes
  {
    List<Address> getAddresses();
    Status getStatus();
    Speed getLinkSpeed();
    boolean isIdentifying();
    Set<Feature> getEnabledFeatures();
  }
  
  @Override
  boolean equals(Object o);
  @Override
  String toString();  
}
