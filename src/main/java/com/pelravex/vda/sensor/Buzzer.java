/*
 * Sounds the alarm for an int duration; the interface sets no unit for it.
 */
package com.pelravex.vda.sensor;

/**
 * The adapter's audible alarm.
 */
public interface Buzzer
{
  void activate(int duration);
}
