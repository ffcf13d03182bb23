/*
 * A task with a fixed description; its toString comes from Object.
 */
package com.pelravex.vda;

public class UnknownTask implements Task
{
  @Override
  public String getDescription( )
  {
    return "Unknown task";
  }
}
