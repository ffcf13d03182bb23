/*
 * Reads and writes two WWN fields in a 16-byte structure over a shared ByteBuffer: the port name
 * at position 0 and the node name at position 8. Setters return this for chaining.
 */
package com.pelravex.hba.npiv;

import com.pelravex.system.device.WWN;

import java.nio.ByteBuffer;

class NpivVPortParams extends NpivStruct {

  public static final int SIZE = 16;

  NpivVPortParams(ByteBuffer buf, int offset) {
    super(buf, offset);
  }

	public WWN getPortName() {
		return super.getWwn(0);
	}

	public NpivVPortParams setPortName(WWN wwn) {
		super.setWwn(0, wwn);
		return this;
	}

	public WWN getNodeName() {
		return super.getWwn(8);
	}

	public NpivVPortParams setNodeName(WWN wwn) {
		super.setWwn(8, wwn);
		return this;
	}

}
