/*
 * Defines units of work that report a readable description.
 */
package com.pelravex.vda;

public interface Task
{
  String getDescription( );
  
  @Override
  String toString( );
}
