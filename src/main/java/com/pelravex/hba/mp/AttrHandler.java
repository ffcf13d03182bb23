/*
 * Creates dynamic proxies that copy an attribute object once: every getter declared on the
 * interface is called during construction and its result is stored. Later calls are answered from
 * that stored map, so the proxy keeps returning the same values even if the source changes.
 * Equality and hashing use the stored values together with the alias, and getAssignedName reads
 * that alias back from a proxy.
 */
package com.pelravex.hba.mp;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps Attribute Proxies, providing type safe
 * single snapshot.
 */
final class AttrHandler implements InvocationHandler
{
	/**
	 * Maps each getter declared on the interface to the value it returned during the snapshot;
	 * null results are stored as well.
	 */
	private final Map<Method, Object> lookup = new HashMap<Method, Object>() ;

	private final String name ;

	private final Class<?> iface ;

	private AttrHandler( Class<?> iface, final Object copy )
	{
		// Snapshot every declared attribute getter of the copied object.
		final Method[] mids = iface.getDeclaredMethods() ;
		for( int i = 0; i < mids.length ; ++i )
		{
			try
			{
				lookup.put( mids[i], mids[i].invoke( copy, (Object[])null ) ) ;
			}
			catch( IllegalAccessException e )
			{
				// A getter that cannot be reached is treated as a linkage error rather than a
				// checked exception.
				throw (Error)new IllegalAccessError( e.getMessage() ).initCause( e ) ; 
			}
			catch( InvocationTargetException ite )
			{
				// Rethrows the getter's own unchecked failure unchanged, so that creating the
				// snapshot fails the same way the direct call would.
				final Throwable th = ite.getTargetException() ;
				if( th instanceof RuntimeException )
					throw (RuntimeException)th ;
				else if( th instanceof Error )
					throw (Error)th ;
				throw new UndeclaredThrowableException( th ) ; 
			}
		}

		if( copy instanceof Aliasable )
		{
			name = ((Aliasable)copy).getAlias() ;
		}
		else
		{
			name = "" ;
		}

		this.iface = iface ;
	}

	public Object invoke( final Object proxy, final Method method, final Object[] args ) throws Throwable
	{
		final Class<?> declaring = method.getDeclaringClass() ;
		// Only methods declared directly on the snapshot interface and called without arguments
		// are answered; inherited interface methods fall through to NoSuchMethodError.
		if( declaring == iface )
		{
			if( args == null )
			{
				final Object val = lookup.get( method ) ;
				// containsKey separates a stored null value from a method that was never
				// snapshotted.
				if( val != null || lookup.containsKey( method ) )
					return val ;
			}
		}
		else if( declaring == Object.class )
		{
			final String name = method.getName() ;
			if( name.equals( "equals" ) )
			{
				final Object arg = args[0] ;
				// Proxies built for the same interface and class loader share one proxy class, so
				// this test restricts the cast below to proxies of the same kind.
				if( arg != null && arg.getClass().equals( proxy.getClass() ) )
				{
					final AttrHandler h = (AttrHandler) Proxy.getInvocationHandler( arg ) ;
					return lookup.equals( h.lookup ) && this.name.equals( h.name ) ? Boolean.TRUE : Boolean.FALSE ;
				}
				return Boolean.FALSE ;
			}
			else if( name.equals( "hashCode" ) )
			{
				// Uses only the map, so equal proxies, whose maps and aliases match, always hash
				// alike.
				return lookup.hashCode() ;
			}
			else if( name.equals( "toString" ) )
			{
				return lookup.toString() ;
			}
		}
		throw new NoSuchMethodError( method.toString() ) ;
	}

	static DataPathSet.Attributes newPathSetAttrs( DataPathSet.Attributes copy )
	{
		return newInstance( DataPathSet.Attributes.class, copy ) ;
	}

	static DataPath.Attributes newPathAttrs( DataPath.Attributes copy )
	{
		return newInstance( DataPath.Attributes.class, copy ) ;
	}

	static ControllerInfo.Attributes newCtrlerAttrs( ControllerInfo.Attributes copy )
	{
		return newInstance( ControllerInfo.Attributes.class, copy ) ;
	}

	static String getAssignedName( Object attrs )
	{
		// The argument must be a proxy created by newInstance; any other object fails in
		// getInvocationHandler or in the cast.
		final AttrHandler h = (AttrHandler) Proxy.getInvocationHandler( attrs ) ;
		return h.name ;
	}

	private static <T> T newInstance( Class<T> iface, final Object copy )
	{
		final AttrHandler h = new AttrHandler( iface, copy ) ;
		ClassLoader loader = h.getClass().getClassLoader() ;
		return iface.cast( Proxy.newProxyInstance( loader, new Class[] { iface }, h ) ) ;
	}
}
