/*
 * Keeps a live view of one multipath path set and its member paths by querying a driver through an
 * IoctlProvider, and passes changes on to registered listeners. Each query first fetches the set
 * record (retrying with a driver-reported API version or buffer size), then fetches every path by
 * index under that record's generation, then swaps in the new path collection and fires removed,
 * added and changed events. Mutating calls (modes, aliases, reset, save, rescan, delete, identify)
 * lock on the shared provider, run one request and fold the reply back into the cached attributes.
 * Controller identify state lives in one static set shared by all instances.
 */
package com.pelravex.hba.mp;

import com.pelravex.hba.IoctlProvider;
import com.pelravex.hba.event.DataPathEvent;
import com.pelravex.hba.event.DataPathListener;
import com.pelravex.hba.event.DataPathPropertyEvent;
import com.pelravex.hba.event.DataPathSetEvent;
import com.pelravex.hba.event.DataPathSetListener;
import com.pelravex.system.device.WWN;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

/**
 * Instances are either top-level sets (virtual LUN -1, LUN -1) or children built from a parent for
 * one virtual LUN; a parent's reset and save also refresh every child.
 */
final class DataPathSetImpl implements DataPathSet, UserAliasable
{
	private final    MpIoctlSupport            support;
	private final    IoctlProvider             provider;
	private final    EventListenerList         listeners    = new EventListenerList();
	/**
	 * Replaced as a whole, never changed in place, so readers of getPaths get a consistent
	 * unmodifiable snapshot without locking.
	 */
	private volatile Set<DataPath>             paths        = Collections.emptySet();
	private final    int                       vTarget;
	private final    int                       vLun;
	/**
	 * Starts at 2 but is overwritten whenever the driver answers status 2 with a version of 1 or
	 * more, which also decides whether getUserAliasable returns an alias handle.
	 */
	private          int                       apiVersion   = 2;
	/**
	 * Static, so identify state is keyed only by controller port name and is shared across every
	 * path set; a controller reached through several sets shows as identifying in all of them.
	 */
	private final static Set<WWN>              IDENTIFYING  = Collections.synchronizedSet(new HashSet<WWN>());
	/**
	 * Filled by the child constructor; resetImpl and saveImpl walk it to refresh children after
	 * acting on the parent.
	 */
	private final    Set<DataPathSetImpl>      children     = Collections.synchronizedSet(new HashSet<DataPathSetImpl>());
	private volatile Attributes                attrs;

	private final Profile      profile;
	private final byte []      identifier;
	private final String       productID;
	private final int          lun;
	private final boolean      isConfigurable;

	private final MpIoctlSupport.EventListener eventHandler = new EventHandler(this);

	/**
	 * Fetches the set record for a virtual target with no LUN, looping until the status is neither
	 * a version retry nor a buffer retry. For example, a first reply of 11 with data length 512
	 * repeats the request with size 512. The negotiated version stays in a local and is not kept
	 * anywhere.
	 */
	static MultipathIoctl getPathSet(final MpIoctlSupport support, final int vTarget) throws IOException
	{
		MultipathIoctl setIoctl;
		int apiVersion = 2;
		int size = 0;
		byte status;

		do
		{
			setIoctl = new MultipathIoctl
			(
				(byte) 1,
				apiVersion,
				size,
				MpIoctlPathSet.class,
				vTarget,
				-1
			);

			IoctlProvider provider = support.getMpProvider();
			provider.execute(setIoctl);

			status = setIoctl.getMpStatus();

			// Retry with the version reported by the driver, or with the buffer size it asks for.
			if (status == 2 && setIoctl.getVersion() >= 1)
			{
				apiVersion = setIoctl.getVersion();
			}
			else if (status == 11)
			{
				size = setIoctl.getDataLength();
			}
			else
			{
				break;
			}

		} while (true);

		// Any status left after the loop other than 0, including a status 2 that reported a
		// version below 1, becomes a MultipathException.
		if (status != 0)
		{
			throw new MultipathException(status);
		}

		return setIoctl;
	}

	/**
	 * Reuses the already-executed set request so the first refresh skips querying the set again.
	 */
	DataPathSetImpl(final MpIoctlSupport support, final MultipathIoctl pathSetIoctl) throws IOException
	{
		this(support, pathSetIoctl, pathSetIoctl.getVirtualTarget(), -1);
	}

	DataPathSetImpl(final DataPathSetImpl parent, final int vTarget, final int vLun) throws IOException
	{
		this(parent.support, null, vTarget, vLun);
		// Registered only after the private constructor returns, so a child whose first refresh
		// throws is never added to the parent.
		parent.children.add(this);
	}

	private DataPathSetImpl(final MpIoctlSupport support, final MultipathIoctl pathSetIoctl, final int vTarget, final int vLun) throws IOException
	{
		this.support = support;
		this.provider = support.getMpProvider();
		this.vTarget = vTarget;
		this.vLun = vLun;

		// Runs before the final fields below are set and while no listener can be registered yet,
		// so the add and change events it fires reach nobody; it also sets attrs through update.
		final MpIoctlPathSet set = refreshImpl(pathSetIoctl);
		this.profile = set.getProfile();
		this.identifier = set.getIdentifier();
		this.productID = set.getProductID();
		// The driver's LUN is kept only for per-LUN sets; top-level sets report -1.
		this.lun = vLun != -1? set.getLun() : -1;
		this.isConfigurable = set.isConfigurable();
	}

	public void refresh() throws IOException
	{
		synchronized (provider)
		{
			refreshImpl(null);
		}
	}

	/**
	 * Status starts at 0, so a supplied request is used as is on the first pass, while a null one
	 * forces a new query. The outer loop repeats while the last status is 5, 2 or 11, so a version
	 * change or a failed path read starts the whole pass again with newPaths cleared.
	 */
	private MpIoctlPathSet refreshImpl(MultipathIoctl pathSetIoctl) throws IOException
	{
		final Set<DataPath> newPaths = new LinkedHashSet<DataPath>();
		int arraySize = 0;
		// Path requests start with no buffer and are rebuilt only when a version retry or a buffer
		// retry asks for it.
		MultipathIoctl pathIoctl = new MultipathIoctl((byte) 4, apiVersion, arraySize, MpIoctlPath.class, vTarget, vLun);
		MpIoctlPathSet set = null;
		byte status = 0;

		do
		{
			newPaths.clear();

			if (pathSetIoctl == null || status == 5
										|| status == 2
										|| status == 11)
			{
				// On status 5 the existing request object is executed again instead of being
				// rebuilt.
				if (status != 5)
				{
					pathSetIoctl = new MultipathIoctl((byte) 1, apiVersion, arraySize, MpIoctlPathSet.class, vTarget, vLun);
				}

				status = execute(pathSetIoctl);

				// Retry with the version reported by the driver, or with the buffer size it asks for.
				if (status == 2 && pathSetIoctl.getVersion() >= 1)
				{
					apiVersion = pathSetIoctl.getVersion();
					// The path request has to follow the new version too, so it is rebuilt with an
					// empty buffer.
					pathIoctl = new MultipathIoctl((byte) 4, apiVersion, 0, MpIoctlPath.class, vTarget, vLun);
					continue;
				}
				else if (status == 11)
				{
					arraySize = pathSetIoctl.getDataLength();
					continue;
				}
				else if (status != 0)
				{
					throw new MultipathException(status);
				}
			}

			set = pathSetIoctl.asPathSet();
			update(set);

			// Every path read carries the generation from the set reply that supplied the path
			// count.
			pathIoctl.setGeneration(pathSetIoctl.getGeneration());

			// With zero paths the loop does nothing, status stays 0, and the set ends up with an
			// empty path collection.
			for (int i = 0; i < set.getNumPaths(); i++)
			{
				status = execute(pathIoctl.setPathIndex(i));

				if (status == 11)
				{
					// Buffer too small: enlarge it and query the same path again.
					pathIoctl = new MultipathIoctl((byte) 4, apiVersion, pathIoctl.getDataLength(), MpIoctlPath.class, vTarget, vLun);
					pathIoctl.setGeneration(pathSetIoctl.getGeneration());
					// Decrementing the index makes the loop read the same path again with the
					// larger buffer rather than skip it.
					--i;
				}
				else if (status == 0)
				{
					newPaths.add(processPathInfo(pathIoctl));
				}
				else
				{
					// Any other status stops reading paths; 2 and 5 send the outer loop back to
					// the set query, and anything else is thrown below.
					break;
				}
			}
		} while
		(
			status == 5 ||
			status == 2 ||
			status == 11
		);

		if (status != 0 && status != 5)
		{
			throw new MultipathException(status);
		}

		final Set<DataPath> oldPaths = paths;

		// The new collection is published before any event fires, so listeners calling getPaths
		// already see it.
		this.paths = Collections.unmodifiableSet(newPaths);

		// DataPathImpl does not override equals here, so membership is by identity;
		// getExistingPath reuses objects across refreshes so unchanged paths match. Removals are
		// reported before additions.
		for (final DataPath sp : oldPaths)
		{
			if (!paths.contains(sp))
			{
				firePathRemoved(sp);
			}
		}

		for (final DataPath sp : paths)
		{
			if (!oldPaths.contains(sp))
			{
				firePathAdded(sp);
			}
		}

		return set;
	}

	public Attributes getAttributes()
	{
		return attrs;
	}

	public Set<DataPath> getPaths()
	{
		return paths;
	}

	public int getLun()
	{
		return lun;
	}

	public Profile getProfile()
	{
		return profile;
	}

	public void reset() throws IOException
	{
		synchronized (provider)
		{
			resetImpl();
		}
	}

	byte [] getIdentifier()
	{
		return identifier;
	}

	/**
	 * Resets the whole set, which refreshes it, then refreshes each child; a failed child refresh
	 * is logged and stops the remaining children without failing the reset.
	 */
	private void resetImpl() throws IOException
	{
		reset(null);

		try
		{
			for (DataPathSetImpl path : children)
			{
				path.refreshImpl(null);
			}
		}
		catch (final IOException ioe)
		{
			Logger.global.log(Level.WARNING, "Unable to refresh paths after a reset.", ioe);
		}
	}

	public void rescan() throws IOException
	{
		synchronized (provider)
		{
			rescanImpl();
		}
	}

	private void rescanImpl() throws IOException
	{
		// newIoctl first reads the current set record, so the request is sent with fresh set data.
		MultipathIoctl ioctl = newIoctl((byte) 15, this);
		byte status = execute(ioctl);

		if (status != 0)
		{
			throw new MultipathException(status);
		}

		update(ioctl.asPathSet());
	}

	public void setLoadBalance(LoadBalanceMode read, LoadBalanceMode write) throws IOException
	{
		synchronized (provider)
		{
			setAttributes(read, write, null);
		}
	}

	/**
	 * A null argument is passed through as is; setLoadBalance passes a null alias and setAlias
	 * passes null modes, sharing one request path.
	 */
	private void setAttributes(LoadBalanceMode read, LoadBalanceMode write, String alias) throws IOException
	{
		MultipathIoctl ioctl = newIoctl((byte) 2, this);
		ioctl.asPathSet().setReadLoadBalanceMode(read)
						 .setWriteLoadBalanceMode(write)
						 .setPersistent(false)
						 .setLuAlias(alias);

		byte status = execute(ioctl);

		if (status != 0)
		{
			throw new MultipathException(status);
		}

		update(ioctl.asPathSet());
	}

	public boolean isConfigurable()
	{
		return isConfigurable;
	}

	public void save() throws IOException
	{
		synchronized (provider)
		{
			saveImpl();
		}
	}

	/**
	 * After a successful save, children are refreshed first and this set last; an IOException from
	 * any of them propagates even though the save already succeeded.
	 */
	private void saveImpl() throws IOException
	{
		MultipathIoctl ioctl = newIoctl((byte) 14, this);
		byte status = execute(ioctl);

		if (status != 0)
		{
			throw new MultipathException(status);
		}

		if (children.size() != 0)
		{
			for (DataPathSetImpl path : children)
			{
				path.refreshImpl(null);
			}
		}

		refreshImpl(null);
	}

	public void delete() throws IOException
	{
		synchronized (provider)
		{
			deleteImpl();
		}
	}

	private void deleteImpl() throws IOException
	{
		MultipathIoctl ioctl = newIoctl((byte) 3, this);
		byte status = execute(ioctl);

		if (status != 0)
		{
			throw new MultipathException(status);
		}
	}

	/**
	 * Alias support depends on the negotiated version, so the answer can change after a refresh
	 * lowers apiVersion.
	 */
	public UserAliasable getUserAliasable()
	{
		return (apiVersion >= 2)? this : null;
	}

	public String getAlias()
	{
		return AttrHandler.getAssignedName(getAttributes());
	}

	public void setAlias(final String alias) throws IOException
	{
		synchronized (provider)
		{
			setAttributes(null, null, alias);
		}
	}

	public void addPathListener(final DataPathListener l)
	{
		if (l != null)
		{
			listeners.add(DataPathListener.class, l);
		}
	}

	public void addPathSetListener(final DataPathSetListener l)
	{
		if (l != null)
		{
			listeners.add(DataPathSetListener.class, l);
		}
	}

	public void removePathListener(final DataPathListener l)
	{
		if (l != null)
		{
			listeners.remove(DataPathListener.class, l);
		}
	}

	public void removePathSetListener(final DataPathSetListener l)
	{
		if (l != null)
		{
			listeners.remove(DataPathSetListener.class, l);
		}
	}

	@Override
		public String toString()
	{
		return productID;
	}

	void attachSystemListener()
	{
		support.addMpEventListener(eventHandler);
	}

	void detachSystemListener()
	{
		support.removeMpEventListener(eventHandler);
	}

	/**
	 * Fires a set-changed event carrying the previous attributes only when the new ones differ. On
	 * the first call old is null, so the attributes are always stored and the event carries null.
	 */
	private void update(MpIoctlPathSet set)
	{
		final Attributes old = attrs;
		final Attributes attrs = AttrHandler.newPathSetAttrs(set);

		if (!attrs.equals(old))
		{
			this.attrs = attrs;
			firePathSetChanged(old);
		}
	}

	/**
	 * A null path resets the whole set and then refreshes it, logging a failed refresh instead of
	 * throwing; a given path is reset alone and updated from the reply at the index the reply
	 * reports.
	 */
	private void reset(final DataPathImpl path) throws IOException
	{
		MultipathIoctl ioctl;

		if (path != null)
		{
			// The per-path request starts with an empty buffer, and format fills the path,
			// controller and set identity the driver needs.
			ioctl = new MultipathIoctl((byte) 11, apiVersion, 0, MpIoctlPath.class, vTarget, vLun);
			format(ioctl, path);
		}
		else
		{
			ioctl = newIoctl((byte) 10, this);
		}

		byte status = execute(ioctl);

		if (status != 0)
		{
			throw new MultipathException(status);
		}

		//The path reset was successful, the response contains the new value for the path.
		if (path == null)
		{
			try
			{
				refresh();
			}
			catch (final IOException ioe)
			{
				Logger.global.log(Level.WARNING, "Unable to refresh paths after a reset." , ioe);
			}
		}
		else
		{
			path.update(ioctl.getPathIndex(), ioctl.asPath());
		}
	}

	/**
	 * Two steps: read the path's current record at its stored index (growing the buffer on status
	 * 11), then copy that record into a new request, overlay the given modes and aliases, and send
	 * it.
	 */
	private void setAttributes(DataPathImpl path, DataPath.Mode read, DataPath.Mode write, String targetAlias, String adapterAlias) throws IOException
	{
		int arraySize = 0;
		MultipathIoctl ioctl;
		byte status;
		while (true)
		{
			ioctl = new MultipathIoctl((byte) 4, apiVersion, arraySize, MpIoctlPath.class, vTarget, vLun);
			ioctl.setPathIndex(path.index);
			status = execute(ioctl);
			if (status == 11)
			{
				arraySize = ioctl.getDataLength();
				continue;
			}
			else if (status != 0)
			{
				throw new MultipathException(status);
			}
			break;
		}

		// Building on the freshly read record means that fields not overlaid below go back to the
		// driver with their current values.
		ioctl = new MultipathIoctl(ioctl, (byte) 5);

		ioctl.asPath().setReadMode(read)
					  .setWriteMode(write)
					  .setPersistent(false)
					  .setPortAlias(targetAlias)
					  .getCtrlInfo().setPortAlias(adapterAlias);

		byte status1 = execute(ioctl);

		if (status1 != 0)
		{
			throw new MultipathException(status1);
		}

		//The path attributes were set successfully, the response contains the new values for the path.
		path.update(ioctl.getPathIndex(), ioctl.asPath());
	}

	/**
	 * The identify flag in the reply, not the requested on value, decides whether the controller's
	 * port name is added to or removed from the shared identifying set.
	 */
	private void identify(final DataPath path, final boolean on) throws IOException
	{
		final byte func = on? (byte) 8 : (byte) 9;
		final MultipathIoctl ioctl = new MultipathIoctl(func, apiVersion, 0, MpIoctlCtrlInfo.class, vTarget, vLun);
		final MpIoctlCtrlInfo ci = format(ioctl, path.getControllerInfo());

		final byte status = execute(ioctl);

		if (status != 0)
		{
			throw new MultipathException(status);
		}

		//The identify controller call was successful.
		if (ci.isIdentifying())
		{
			Set<WWN> identifying = IDENTIFYING;    //Readability.
			identifying.add(ci.getPortName());
		}
		else
		{
			IDENTIFYING.remove(ci.getPortName());
		}
	}
	/**
	 * Fills the per-path request with the path identifier, its controller port name, the owning
	 * set's identifier and the LUN; the long LUN is narrowed to int, so -1 stays -1.
	 */
	private MpIoctlPath format(MultipathIoctl ioctl, final DataPathImpl path)
	{
		MpIoctlPath p = ioctl.asPath();
		WWN port = path.getControllerInfo().getPortName();

		p.setIdentifier(path.identifier)
		 .getCtrlInfo()
		 .setPortName(port);

		p.setPathSetId(path.pathSet.getIdentifier());
		return p.setLun((int)path.getLun());
	}

	/**
	 * The set request carries this set's LUN (-1 for top-level sets) and its identifier.
	 */
	private MpIoctlPathSet format(MultipathIoctl ioctl, final DataPathSetImpl set)
	{
		MpIoctlPathSet s = ioctl.asPathSet().setLun(set.getLun());
		s.setIdentifier(set.identifier);
		return s;
	}
	
	/**
	 * Static helper that reads the current set record with buffer retries, throws on any other
	 * non-zero status, and returns a request for the given function built from that reply. Version
	 * retries are not handled here.
	 */
	private static MultipathIoctl newIoctl(final byte func, final DataPathSetImpl ps) throws IOException
	{
		MultipathIoctl ioctl;
		int size = 0;
		byte status;

		while (true)
		{
			ioctl = new MultipathIoctl((byte) 1, ps.apiVersion, size, MpIoctlPathSet.class, ps.vTarget, ps.vLun);

			status = ps.execute(ioctl);

			if (status == 11)
			{
				size = ioctl.getDataLength();
			}
			else
			{
				break;
			}
		}

		if (status != 0)
		{
			throw new MultipathException(status);
		}

		return new MultipathIoctl(ioctl, func);
	}

	private MpIoctlCtrlInfo format(final MultipathIoctl ioctl, final ControllerInfo ctrl)
	{
		final MpIoctlCtrlInfo ci = ioctl.asCtrlInfo();

		ci.setPortName(ctrl.getPortName());
		return ci;
	}

	/**
	 * Reads only the shared static set and takes no lock, so it reflects the latest identify reply
	 * or refresh seen by any path set.
	 */
	private boolean isIdentifying(final DataPath path)
	{
		return IDENTIFYING.contains(path.getControllerInfo().getPortName());
	}

	/**
	 * Runs the request on this set's provider and returns the status the driver left in it;
	 * callers decide which statuses to retry or throw.
	 */
	private byte execute(final MultipathIoctl ioctl) throws IOException
	{
		provider.execute(ioctl);
		return ioctl.getMpStatus();
	}

	/**
	 * The event object is created lazily, only when at least one listener is registered, and one
	 * instance is shared by all listeners; the same pattern is used by the other fire methods.
	 */
	private void firePathAdded(final DataPath path)
	{
		DataPathEvent pe = null;

		for (final DataPathListener l : listeners.getListeners(DataPathListener.class))
		{
			if (pe == null)
			{
				pe = new DataPathEvent(this, path);
			}

			l.pathAdded(pe);
		}
	}

	private void firePathRemoved(final DataPath path)
	{
		DataPathEvent pe = null;

		for (final DataPathListener l : listeners.getListeners(DataPathListener.class))
		{
			if (pe == null)
			{
				pe = new DataPathEvent(this, path);
			}

			l.pathRemoved(pe);
		}
	}

	private void firePathChanged(final DataPath path, final DataPath.Attributes old)
	{
		DataPathPropertyEvent pe = null;

		for (final DataPathListener l : listeners.getListeners(DataPathListener.class))
		{
			if (pe == null)
			{
				pe = new DataPathPropertyEvent(this, path, old);
			}

			l.pathChanged(pe);
		}
	}

	private void firePathCtrlerChanged(final DataPath path, final ControllerInfo.Attributes old)
	{
		DataPathPropertyEvent pe = null;

		for (final DataPathListener l : listeners.getListeners(DataPathListener.class))
		{
			if (pe == null)
			{
				pe = new DataPathPropertyEvent(this, path, null, old);
			}

			l.pathChanged(pe);
		}
	}

	private void firePathSetChanged(final Attributes old)
	{
		DataPathSetEvent e = null;

		for (final DataPathSetListener l : listeners.getListeners(DataPathSetListener.class))
		{
			if (e == null)
			{
				e = new DataPathSetEvent(this, old);
			}

			l.pathSetChanged(e);
		}
	}

	/**
	 * Matches the reply to a path already held in the current snapshot and updates it in place;
	 * otherwise builds a new path. Either way the controller's identify flag is copied into the
	 * shared set.
	 */
	private DataPathImpl processPathInfo(final MultipathIoctl ioctl)
	{
		final MpIoctlPath p = ioctl.asPath();
		final MpIoctlCtrlInfo ci = p.getCtrlInfo();
		DataPathImpl path = getExistingPath(p);

		if (path == null)
		{
			final DataPath.Attributes pattrs = AttrHandler.newPathAttrs(p);
			
			// The path's LUN is taken from the reply only when the request targeted a virtual LUN,
			// so top-level paths report -1.
			path = new DataPathImpl
			(
				this,
				p.getTargetID(),
				ioctl.getVirtualLun() != -1? p.getLun() : -1L,
				p.getPortName(),
				p.getNodeName(),
				ci,
				pattrs,
				p.isConfigurable(),
				p.getIdentifier(),
				ioctl.getPathIndex()
			);

			if (ci.isIdentifying())
			{
				Set<WWN> identifying = IDENTIFYING;    //Readability.
				identifying.add(ci.getPortName());
			}
			else
			{
				IDENTIFYING.remove(ci.getPortName());
			}
		}
		else
		{
			path.update(ioctl.getPathIndex(), p);
		}

		return path;
	}

	/**
	 * A path is matched by its own port name together with its controller's port name, so the same
	 * target port seen through a different controller counts as a different path.
	 */
	private DataPathImpl getExistingPath(MpIoctlPath result)
	{
		for (final DataPath sp : paths)
		{
			WWN rcpn = result.getCtrlInfo().getPortName();
			if (sp.getPortName().equals(result.getPortName()) && sp.getControllerInfo().getPortName().equals(rcpn))
			{
				return (DataPathImpl)sp;
			}
		}

		return null;
	}

	/**
	 * Represents one path; its attributes and index are refreshed in place by update, while the
	 * identity fields stay fixed for the object's life.
	 */
	private static final class DataPathImpl implements DataPath, UserAliasable
	{
		private final DataPathSetImpl   pathSet;
		private final int               target;
		private final long              lun;
		private final WWN               wwpn;
		private final WWN               wwnn;
		private final ControllerInfoImpl ctrler;
		private volatile Attributes     attrs;
		private final boolean           configurable;
		/**
		 * Package-visible so the enclosing format method can copy it into per-path requests.
		 */
		final          byte []          identifier;
		/**
		 * The driver's index for this path, refreshed on every update, because requests address a
		 * path by index and the index can change between refreshes.
		 */
		private volatile int            index;

		private DataPathImpl
		(
			final DataPathSetImpl pathSet,
			final int target,
			final long lun,
			final WWN wwpn,
			final WWN wwnn,
			final MpIoctlCtrlInfo ci,
			final Attributes attrs,
			final boolean configurable,
			final byte[] identifier,
			final int index
		)
		{
			this.pathSet = pathSet;
			this.target = target;
			this.lun = lun;
			this.wwpn = wwpn;
			this.wwnn = wwnn;
			// The controller view is a snapshot of the reply's controller record; only its
			// attributes are replaced later, by update.
			this.ctrler = new ControllerInfoImpl(this, ci, ci.canIdentify());
			this.attrs = attrs;
			this.identifier = identifier;
			this.configurable = configurable;
			this.index = index;
		}

		public Attributes getAttributes()
		{
			return attrs;
		}

		public UserAliasable getUserAliasable()
		{
			return (pathSet.apiVersion >= 2)? this : null;
		}

		public int getTarget()
		{
			return target;
		}

		public long getLun()
		{
			return lun;
		}

		public WWN getPortName()
		{
			return wwpn;
		}

		public WWN getNodeName()
		{
			return wwnn;
		}

		public ControllerInfo getControllerInfo()
		{
			return ctrler;
		}

		public DataPathSet getMemberSet()
		{
			return pathSet;
		}

		public void reset() throws IOException
		{
			synchronized (pathSet.provider)
			{
				pathSet.reset(this);
			}
		}

		public void setModes(final Mode read, final Mode write) throws IOException
		{
			synchronized (pathSet.provider)
			{
				pathSet.setAttributes(this, read, write, null, null);
			}
		}

		void setNames(final String targetAlias, final String adapterAlias) throws IOException
		{
			synchronized (pathSet.provider)
			{
				pathSet.setAttributes(this, null, null, targetAlias, adapterAlias);
			}
		}

		public boolean isConfigurable()
		{
			return configurable;
		}

		public void identify(final boolean on) throws IOException
		{
			synchronized (pathSet.provider)
			{
				pathSet.identify(this, on);
			}
		}

		public boolean isIdentifying()
		{
			return pathSet.isIdentifying(this);
		}

		public boolean canIdentify()
		{
			return ctrler.canIdentify;
		}

		public String getAlias()
		{
			return AttrHandler.getAssignedName(attrs);
		}

		public void setAlias(final String targetAlias) throws IOException
		{
			setNames(targetAlias, null);
		}

		/**
		 * Stores the new index, fires a path-changed event if the path attributes differ, updates
		 * the shared identify set, and fires a separate controller-changed event if the controller
		 * attributes differ, so one update can produce two events.
		 */
		private void update(final int index, final MpIoctlPath updated)
		{
			final Attributes attrs = AttrHandler.newPathAttrs(updated);
			this.index = index;
			
			if (!this.attrs.equals(attrs))
			{
				final Attributes old = this.attrs;
				this.attrs = attrs;
				pathSet.firePathChanged(this, old);
			}
			
			MpIoctlCtrlInfo ci = updated.getCtrlInfo();
			
			if (ci.isIdentifying())
			{
				DataPathSetImpl pathSet = this.pathSet;
				IDENTIFYING.add(ci.getPortName());
			}
			else
			{
				DataPathSetImpl pathSet = this.pathSet;
				IDENTIFYING.remove(ci.getPortName());
			}
			
			final ControllerInfo.Attributes cattrs = AttrHandler.newCtrlerAttrs(ci);
			
			if (!ctrler.attrs.equals(cattrs))
			{
				final ControllerInfo.Attributes old = ctrler.attrs;
				ctrler.attrs = cattrs;
				pathSet.firePathCtrlerChanged(this, old);
			}
		}

		public String toString()
		{
			return getPortName().toString();
		}
	}

	/**
	 * Fixed controller identity (port and node names, PCI location, domain) copied from a driver
	 * record; only attrs is replaced by the owning path's update.
	 */
	private static final class ControllerInfoImpl implements ControllerInfo, UserAliasable
	{
		private final WWN wwpn;
		private final WWN wwnn;
		private final int bus;
		private final byte dev;
		private final byte fnc;
		private final int domID;
		private volatile ControllerInfo.Attributes attrs;
		private final boolean canIdentify;
		private final DataPathImpl path;

		ControllerInfoImpl(final DataPathImpl path, final ControllerInfo copy, final boolean canIdentify)
		{
			this.path = path;
			this.wwpn  = copy.getPortName();
			this.wwnn  = copy.getNodeName();
			this.bus   = copy.getPciBus();
			this.dev   = copy.getPciDevice();
			this.fnc   = copy.getPciFunction();
			this.domID = copy.getDomainID();
			// Initial attributes come from the copied record's attributes, while later updates
			// build them from the raw controller record.
			this.attrs = AttrHandler.newCtrlerAttrs(copy.getAttributes());
			this.canIdentify = canIdentify;
		}

		/**
		 * Alias support follows the version negotiated by the owning path set.
		 */
		public UserAliasable getUserAliasable()
		{
			return (path.pathSet.apiVersion >= 2)? this : null;
		}

		public  WWN     getPortName()
		{
			return wwpn;
		}

		public  WWN     getNodeName()
		{
			return wwnn;
		}

		public int      getPciBus()
		{
			return bus;
		}

		public byte     getPciDevice()
		{
			return dev;
		}

		public byte     getPciFunction()
		{
			return fnc;
		}

		public int      getDomainID()
		{
			return domID;
		}

		public Attributes getAttributes()
		{
			return attrs;
		}

		public String getAlias()
		{
			return AttrHandler.getAssignedName(attrs);
		}

		/**
		 * Renaming a controller goes through its path as an adapter alias, leaving the target
		 * alias null in the same request.
		 */
		public void setAlias(final String name) throws IOException
		{
			path.setNames(null, name);
		}
	}

	/**
	 * Bridges driver-wide notifications to one path set; it is active only between
	 * attachSystemListener and detachSystemListener.
	 */
	private static class EventHandler implements MpIoctlSupport.EventListener
	{
		private final DataPathSetImpl set;

		EventHandler(final DataPathSetImpl set)
		{
			this.set = set;
		}

		/**
		 * IOExceptions from the refresh are logged rather than passed back to the notifying
		 * support object.
		 */
		public void eventReceived(final MpIoctlSupport source, final int type, final Object arg)
		{
			try
			{
				switch (type)
				{
					case 0:
						{
							// refresh takes the provider lock, so an event refresh waits for any
							// running set or path operation.
							set.refresh();
						}
						break;

					default:
						{
							Logger.global.warning("Unknown multipath event received from " + source.getName());
						}
						break;
				}
			}
			catch (final IOException ioe)
			{
				Logger.global.log(Level.WARNING, "Unable to handle multipath event from " + source.getName() , ioe);
			}
		}
	}
}
