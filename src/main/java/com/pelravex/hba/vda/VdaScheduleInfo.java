/*
 * View of a schedule request and reply in a shared buffer. Chained setters fill the ID and
 * operation, other setters fill timing and target, and the getters decode the reply's bytes. Only
 * the schedule type is translated, to and from ScheduledTime.Frequency; the other fields pass
 * through as raw bytes.
 */
package com.pelravex.hba.vda;

import com.pelravex.vda.ScheduledTime;

import java.nio.ByteBuffer;

/**
 * 112-byte schedule structure at offset 0: ID (int) at 0, operation at 4 (1 add, 2 cancel),
 * schedule type at 5 (0 once, 1 daily, 2 weekly), hour at 6, minute at 7, day at 8 (0 daily,
 * otherwise 1 = Sunday to 7 = Saturday), recurrences at 9, event type at 10 (1 media scan, 2 parity
 * scan, 3 parity fix) and group name (16) at 12.
 */
class VdaScheduleInfo extends VdaStruct {

  public static final int SIZE = 112;

  VdaScheduleInfo(ByteBuffer buffer) {
    super(buffer, 0);
  }

  @Override
  public int getSize() {
    return SIZE;
  }

  public int getID() {
    return buffer.getInt(0);
  }

  VdaScheduleInfo setID(int id) {
    buffer.putInt(0, id);
    return this;
  }

  VdaScheduleInfo setOperation(byte op) {
    buffer.put(4, op);
    return this;
  }

  public ScheduledTime.Frequency getScheduleType() {
    // Any byte other than 1 or 2 decodes as ONCE, so an unknown type cannot be told apart from a
    // one-time schedule.
    switch (buffer.get(5)) {
    case 1:
      return ScheduledTime.Frequency.DAILY;
    case 2:
      return ScheduledTime.Frequency.WEEKLY;
    default:
      return ScheduledTime.Frequency.ONCE;
    }
  }

  void setScheduleType(ScheduledTime.Frequency freq) {
    // Any frequency other than DAILY or WEEKLY, null included, writes 0.
    byte type = 0;
    if (freq == ScheduledTime.Frequency.DAILY)
      type = 1;
    else if (freq == ScheduledTime.Frequency.WEEKLY)
      type = 2;
    buffer.put(5, type);
  }

  public int getHour() {
    // The byte widens with sign extension. Hours 0 to 23 and minutes 0 to 59 are unaffected.
    return buffer.get(6);
  }

  void setHour(byte hour) {
    buffer.put(6, hour);
  }

  public int getMinute() {
    return buffer.get(7);
  }

  void setMinute(byte minute) {
    buffer.put(7, minute);
  }

  public int getDay() {
    return buffer.get(8);
  }

  void setDay(byte day) {
    buffer.put(8, day);
  }

  void setRecurrences(byte count) {
    buffer.put(9, count);
  }

  public byte getEventType() {
    return buffer.get(10);
  }

  void setEventType(byte type) {
    buffer.put(10, type);
  }

  public String getGroupName() {
    // The group name occupies bytes 12 to 27, NUL-terminated or filling all 16.
    return getString(12, 16);
  }

  void setGroupName(String name) {
    setString(name, 12, 16);
  }
}
