package com.pelravex.hba.mp;

import com.pelravex.hba.event.DataPathListener;
import com.pelravex.hba.event.DataPathSetListener;

import java.io.IOException;
import java.util.Set;

public interface DataPathSet
{
	/**
	 * Forces an update of the stats.
	 */
	public void refresh() throws IOException ;

	/**
	 * Gets an object to alias this object.
	 */
	public UserAliasable getUserAliasable() ;

	public Attributes getAttributes() ;

	public Set<DataPath> getPaths() ;

	public int getLun() ;

	/**
	 * Resets the stats of all paths in this set.
	 */
	public void reset() throws IOException ;

	/**
	 * Does nothing IF a rescan is in progress.
	 */
	public void rescan() throws IOException ;

	/**
	 * Fails if not configurable.
	 */
	public void setLoadBalance( LoadBalanceMode readMode, LoadBalanceMode writeMode ) throws IOException ;
	
	public boolean isConfigurable() ;

	/**
	 * Saves a configuration
	 */
	public void save() throws IOException ;

	/**
	 * Deletes this path set and removes associated info from the MP layer
	 */
	public void delete() throws IOException ;

	public Profile getProfile() ;

	public void addPathListener( DataPathListener l ) ;

	public void removePathListener( DataPathListener l ) ;

	public void addPathSetListener( DataPathSetListener l ) ;

	public void removePathSetListener( DataPathSetListener l ) ;

	/**
	 * Every method here must take no arguments, because AttrHandler snapshots them through
	 * newPathSetAttrs.
	 */
	public interface Attributes
	{
		public Status getStatus() ;

		public LoadBalanceMode getReadLoadBalanceMode() ;

		public LoadBalanceMode getWriteLoadBalanceMode() ;
	}

	/**
	 * toString gives the display label, such as "Round Robin", rather than the constant name.
	 */
	public static enum LoadBalanceMode
	{
		QUEUE_DEPTH("Queue Depth"),
		PRESSURE("Pressure"),
		ROUND_ROBIN("Round Robin"),
		MULTIPLE("Multiple"),
		UNKNOWN("Unknown") ;

		private String mode ;
	
		private LoadBalanceMode( final String mode )
		{
			this.mode = mode ;
		}
	
		public String toString()
		{
			return this.mode ;
		}
	}

	/**
	 * toString gives the display label rather than the constant name.
	 */
	public static enum Status
	{
		ONLINE("Online"),
		OFFLINE("Offline"),
		DEGRADED("Degraded"),
		CHANGED("Changed"),
		UNKNOWN("Unknown") ;

		private String status ;
	
		private Status( final String status )
		{
			this.status = status ;
		}

		public String toString()
		{
			return this.status ;
		}
	}
}
