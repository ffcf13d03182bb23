/*
 * View over a 112-byte adapter information structure at offset 0 of a shared buffer, with fields
 * at fixed offsets. Flags sit at 1, the features word at 8, the valid mask at 12 and pending
 * features at 64, with default group settings from 51 to 63. Feature bits are tested against these
 * words, and flag bits decide whether defaults and the maximum overprovision are reported.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.RaidGroup;

import java.nio.ByteBuffer;
import java.util.Set;

class VdaAdapterInfo extends VdaStruct {

  public static final int SIZE = 112;
  
  static final int FEAT_IDENT    = 0x0001;
  static final int FEAT_BUZZ_ERR = 0x0002;
  static final int FEAT_UTC_TIME = 0x0004;
  static final int FEAT_AUTO_PT  = 0x0010;
  static final int FEAT_SM_JBOD  = 0x0040;
  
  private static final byte FLAGS_DEFAULTS_VALID = 0x02;
  private static final byte FLAGS_OP_VALID       = 0x04;

  VdaAdapterInfo(ByteBuffer buffer) {
    super(buffer, 0);
  }

  @Override
  public int getSize() {
    return SIZE;
  }
  
  int getFeatures() {
    return buffer.getInt(8);
  }

  VdaAdapterInfo setFeatures(int features) {
    buffer.putInt(8, features);
    return this;
  }

  public boolean supportsPassthru() {
    return (getValidFeatures() & FEAT_AUTO_PT) != 0;
  }

  public boolean isPassthruChangePending() {
    boolean autoPending = (getPendingFeatures() & FEAT_AUTO_PT) != 0;
    // True when the pending auto-passthrough bit differs from the current one.
    return autoPending != isAutoPassthru();
  }

  public boolean isAutoPassthru() {
    return (getFeatures() & FEAT_AUTO_PT) != 0;
  }

  public boolean isIdentifying() {
    int feat = getFeatures();
    int valid = buffer.getInt(12);
    // The identify bit must be set in both the features word and the valid mask.
    return (feat & valid & VdaAdapterInfo.FEAT_IDENT) != 0;
  }

  public void setIdentifying(boolean on) {
    // The valid mask becomes only the identify bit. Turning identify on replaces the whole
    // features word with that bit, while turning it off clears just that bit.
    buffer.putInt(12, VdaAdapterInfo.FEAT_IDENT);
    if (on) {
      setFeatures(VdaAdapterInfo.FEAT_IDENT);
    } else {
      setFeatures(getFeatures() & ~VdaAdapterInfo.FEAT_IDENT);
    }
  }

  private int getPendingFeatures() {
    return buffer.getInt(64);
  }

  private int getValidFeatures() {
    return buffer.getInt(12);
  }

  private VdaAdapterInfo setValidFeatures(int mask) {
    buffer.putInt(12, mask);
    return this;
  }

  public RaidGroup.Type getDefaultGrpType() {
    return VdaGrpInfo.toType(buffer.get(51));
  }

  public int getDefaultGrpBlockSize() {
    return buffer.getInt(52);
  }

  public int getDefaultGrpInterleave() {
    return buffer.getInt(56);
  }

  public Set<RaidGroup.Feature> getDefaultGrpFeatures() {
    return VdaGrpInfo.getFeatures(buffer.getShort(60));
  }

  public byte getDefaultGrpPrefetch() {
    // Stored one higher: a stored 1 reads as 0 and a stored 0 reads as -1.
    return (byte) (buffer.get(62) - 1);
  }

  public byte getDefaultGrpOverProvision() {
    return buffer.get(63);
  }

  public byte getMinOverProvision() {
    return buffer.get(70);
  }

  public byte getMaxOverProvision() {
    // Without flag 0x04 the limit falls back to 30.
    return (getFlags() & FLAGS_OP_VALID) != 0 ? buffer.get(71) : 30;
  }

  public boolean supportsDefaults() {
    return (getFlags() & FLAGS_DEFAULTS_VALID) != 0;
  }

  public int getMaxPassthruTargets() {
    // Read as a signed short, so stored values above 32767 come back negative.
    return buffer.getShort(68);
  }
  
  private byte getFlags() {
    return buffer.get(1);
  }
}
