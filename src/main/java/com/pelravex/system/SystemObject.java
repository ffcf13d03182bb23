package com.pelravex.system;

import com.pelravex.system.event.SystemEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Base for objects in a host's device tree. Each one carries a native handle, a non-null
 * identifier, a physical parent and a dead flag.
 */
public abstract class SystemObject
{
	public final Properties properties;
	
	private final String name; // set by the subclass through the constructor
	private final String identifier;
	final long handle;
	
	static final long INVALID_HANDLE_VALUE = 0L;
	
	/**
	 * Volatile, so a markDead call on one thread is seen by isDead on others.
	 */
	private volatile boolean bDead = false;
	
	private final SystemObject physParent;
	
	/**
	 * Creates a <code>SystemObject</code> under the given physical parent.
	 * 
	 * @throws IllegalArgumentException if the handle's identifier is null
	 */
	protected SystemObject(SystemObject parent, Handle handle, String name, Properties properties)
	{
		// The handle itself must be non-null. The identifier is required here because
		// Handle.equals dereferences it.
		if (handle.identifier == null)
		{
			throw new IllegalArgumentException("The identifier can't be null");
		}
		
		this.physParent = parent;
		this.properties = properties;
		this.handle = handle.handle;
		this.name = name;
		this.identifier = handle.identifier;
	}
	
	/**
	 * Gets the <code>Host</code> object this <code>SystemObject</code> is from.
	 * 
	 * @return <code>Host</code>
	 */
	public final Host getHost() { return getHostImpl(); }

	/**
	 * Gets the physical parent of this <code>SystemObject</code>
	 * 
	 * @return <code>SystemObject</code>
	 */
	public final SystemObject getPhysicalParent() { return physParent; }
	
	/**
	 * Gets the OS of this Host.
	 * 
	 * @return The OS for the owning host of this <code>SystemObject</code>.
	 */
	public final OperatingSystem getOperatingSystem() { return getHost().getOperatingSystem(); }
	
	protected void finalize() throws Throwable { super.finalize(); }
	
	protected String getName() { return name; }
	
	/**
	 * Mark this <code>SystemObject</code> dead (not physically present). By default, newly constructed <code>SystemObject</code>s are considered to be live.
	 */
	final void markDead() { bDead = true; }
	
	/**
	 * Gets the <code>SystemObject</code> that represents the host.
	 * 
	 * @return The <code>Host</code> for this <code>SystemObject</code>.
	 */
	Host getHostImpl() { return physParent.getHost(); }
	
	protected final boolean isDead() { return bDead; }
	
	protected void dispatchEvent(SystemEvent event) { getHost().getDeviceTree().dispatchEvent(event); }

	public long getHandle() { return handle; }
	
	public String toString() { return "{SystemObject= Name: " + name + ", dead: " + bDead + ", Handle: 0x" + Long.toHexString(handle) + ", identifier: " + identifier + "}"; }

	/**
	 * Registers a <code>Factory</code> for the given base class with the <code>Host</code>.
	 * 
	 * @param baseObjectClass        The type the factory will return from the probe method
	 * @param factory	the factory to register
	 */
	protected static void registerBaseClassFactory(Class<? extends SystemObject> baseObjectClass, Factory factory)
	{
		Host.addJavaBaseClassFactory(baseObjectClass, factory);
	}
	
	public static interface Properties extends Serializable
	{
		Map<?, ?> getRawProperties();
	}
	
	protected static final class Handle
	{
		final long handle;
		final String auxiliaryID;
		final String identifier;
		
		public Handle(long handle, String auxiliaryID, String identifier)
		{
			this.handle = handle;
			this.auxiliaryID = auxiliaryID;
			this.identifier = identifier;
		}
		
		/**
		 * Gets the handle.
		 * 
		 * @return The value of the handle.
		 */
		public long getId() { return handle; }
		
		/**
		 * Uses only the low 32 bits of the handle. That is consistent with equals, which compares
		 * the full handle.
		 */
		public int hashCode() { return (int) handle; }
		public boolean equals(Object o)
		{
			if (o instanceof Handle)
			{
				Handle h = (Handle) o;
				
				if (h.handle != handle)
				{
					return false;
				}
				
				// A Handle with a null identifier throws NullPointerException here. Two null
				// auxiliary IDs count as equal.
				if (!h.identifier.equals(identifier))
				{
					return false;
				}
				
				if (null == h.auxiliaryID)
				{
					return (null == auxiliaryID);
				}
				
				return h.auxiliaryID.equals(auxiliaryID);
			}
			
			return false;
		}
		
		public String toString() { return String.format("Handle{id=0x%x, auxid=%s, identifier=%s}", handle, auxiliaryID, identifier); }
	}
	
	protected static abstract class Factory
	{
	    protected abstract SystemObject probe(SystemObject parent, Handle handle, Properties properties);
	    
	    protected final void probeMessage(Factory.Probe high, Factory.Probe low, boolean replace)
	    {
	        // Either probe, or the object it holds, may be null and is printed as a placeholder.
	        String lowName = (null == low) || (null == low.getSystemObject()) ? "<null>" : low.getSystemObject().getClass().getName();
	        String hiName = (null == high) || (null == high.getSystemObject()) ? "<null>" : high.getSystemObject().getClass().getName();
	        String hiScore = (null == high) ? "<unspecified>" : Integer.toString(high.getScore());
	        String lowScore = (null == low) ? "<unspecified>" : Integer.toString(low.getScore());

	        if (replace)
	        {
	            System.out.println(hiName + " with its score of " + hiScore + " is replacing " + lowName + " with its score of " + lowScore);
	        }
	        else
	        {
	            System.out.println(lowName + " scored only " + lowScore + ", and will not replace " + hiName + " and it's score of " + hiScore);
	        }
	    }
	    
		protected final <T> Collection<T> merge(Collection<? extends T> c1, Collection<? extends T> c2)
		{
			// Returns null, not an empty collection, when both inputs are null or empty, so
			// callers must check. Elements of c1 come before those of c2, and duplicates are kept.
			int size = (null != c1 ? c1.size() : 0) + (null != c2 ? c2.size() : 0);
			if (size == 0)
			{
				return null;
			}
			
			Collection<T> c = new ArrayList<T>(size);
			if (null != c1)
			{
				c.addAll(c1);
			}
			
			if (null != c2)
			{
				c.addAll(c2);
			}
			
			return c;
		}
	    
	    protected static class Probe implements Comparable<Factory.Probe>
	    {
	        private final int score;
	        private final SystemObject so;
	        
	        protected Probe(SystemObject so, int score)
	        {
	            this.so = so;
	            this.score = score;
	        }
	        
	        public void start() { }
	        
	        public SystemObject getSystemObject() { return so; }
	        public int getScore() { return score; }
	        
	        /**
	         * Orders by ascending score, so the highest-scoring probe sorts last. Comparing
	         * directly avoids the int overflow a subtraction could hit.
	         */
	        public int compareTo(Factory.Probe ps)
	        {
	            if (score < ps.score)
	            {
	                return -1;
	            }
	            
	            return (score == ps.score) ? 0 : 1;
	        }
	    }
	}
}
