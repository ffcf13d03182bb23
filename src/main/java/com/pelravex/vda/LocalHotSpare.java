/*
 * A hot spare usage that also names the group it belongs to.
 */
package com.pelravex.vda;

public interface LocalHotSpare extends HotSpare
{

  String getGroupName();
}
