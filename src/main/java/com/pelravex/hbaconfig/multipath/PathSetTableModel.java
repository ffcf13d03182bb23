/*
 * Adapts a DataPathSet to a Swing table. Each row is one DataPath held by the ListTableModel base,
 * and each column is a Column constant that supplies its header, its value class and the way to
 * pull its cell value from a path. Cell lookups index the cached constant array by model column
 * number, so a column's ordinal is its model index, which ColumnModelFactory relies on. The
 * constructor subscribes to the set's add, remove and change events, wrapped by
 * EventQueueTrampoline, and then loads the paths already present. Those events keep the rows in
 * step afterwards.
 */
package com.pelravex.hbaconfig.multipath;

import com.pelravex.hba.event.DataPathEvent;
import com.pelravex.hba.event.DataPathListener;
import com.pelravex.hba.event.DataPathPropertyEvent;
import com.pelravex.hba.mp.ControllerInfo;
import com.pelravex.hba.mp.DataPath;
import com.pelravex.hba.mp.DataPathSet;
import com.pelravex.hba.mp.UserAliasable;
import com.pelravex.hbaconfig.raid.EventQueueTrampoline;
import com.pelravex.hbaconfig.raid.ListTableModel;
import com.pelravex.system.device.WWN;

class PathSetTableModel extends ListTableModel<DataPath>
{
	/**
	 * Declaration order fixes each constant's ordinal and so its model column number. Reordering
	 * or inserting constants shifts every index the column factories depend on.
	 */
	public static enum Column
	{
		PATH
		{
			public String toString()
			{
				return "Path";
			}

			public Class<?> getColumnClass()
			{
				return DataPath.class;
			}

			// Returns the path itself, so a renderer can read details such as whether the path is
			// identifying.
			public DataPath getValue(DataPath path)
			{
				return path;
			}
		},
		T_PORT
		{
			public String toString()
			{
				return "Target Port";
			}

			public Class<?> getColumnClass()
			{
				return Object.class;
			}

			// Shows the user alias when the path supports one and it is non-empty; an empty alias
			// falls back to the port name.
			public Object getValue(DataPath path)
			{
				if (path instanceof UserAliasable)
				{
					String name = ((UserAliasable)path).getAlias();
					if(!"".equals(name)){
						return name;
					}
				}
				return path.getPortName();
			}
		},
		T_NODE
		{
			public String toString()
			{
				return "Target Node";
			}

			public Class<?> getColumnClass()
			{
				return WWN.class;
			}

			public WWN getValue(DataPath path)
			{
				return path.getNodeName();
			}
		},
		C_PORT
		{
			public String toString()
			{
				return "Controller Port";
			}

			public Class<?> getColumnClass()
			{
				return Object.class;
			}

			// Same alias-first rule as T_PORT, applied to the path's controller instead of the
			// path.
			public Object getValue(DataPath path)
			{
				ControllerInfo ci = path.getControllerInfo();
				if (ci instanceof UserAliasable)
				{
					String name = ((UserAliasable)ci).getAlias();
					if(!"".equals(name)){
						return name;
					}
				}
				return path.getControllerInfo().getPortName();
			}
		},
		STATE
		{
			public String toString()
			{
				return "State";
			}

			public Class<?> getColumnClass()
			{
				return DataPath.State.class;
			}

			// Merges the read and write states into one value. Equal states pass through;
			// otherwise the first of FAILED, ACTIVE, STANDBY, MULTIPLE found on either side wins.
			// Example: read ACTIVE with write FAILED gives FAILED, and read STANDBY with write
			// DISABLED gives STANDBY. DISABLED with UNKNOWN matches none and gives UNKNOWN, so
			// DISABLED results only when both sides are DISABLED.
			public DataPath.State getValue(DataPath path)
			{
				DataPath.Attributes attrs = path.getAttributes();
				DataPath.State read = attrs.getReadState();
				DataPath.State write = attrs.getWriteState();
				if (read == write)
				{
					return read;
				}
				if (read == DataPath.State.FAILED || write == DataPath.State.FAILED)
				{
					return DataPath.State.FAILED;
				}
				if (read == DataPath.State.ACTIVE || write == DataPath.State.ACTIVE)
				{
					return DataPath.State.ACTIVE;
				}
				if (read == DataPath.State.STANDBY || write == DataPath.State.STANDBY)
				{
					return DataPath.State.STANDBY;
				}
				if (read == DataPath.State.MULTIPLE || write == DataPath.State.MULTIPLE)
				{
					return DataPath.State.MULTIPLE;
				}
				return DataPath.State.UNKNOWN;
			}
		},
		XFER_COUNT
		{
			public String toString()
			{
				return "Transferred";
			}

			public Class<?> getColumnClass()
			{
				return Number.class;
			}

			// Total traffic, bytes read plus bytes written; the capacity renderer draws it.
			public Number getValue(DataPath path)
			{
				DataPath.Attributes attrs = path.getAttributes();
				return attrs.getBytesRead().add(attrs.getBytesWritten());
			}
		},
		LINK_STATE
		{
			public String toString()
			{
				return "Link";
			}

			public Class<?> getColumnClass()
			{
				return Boolean.class;
			}

			// Returns the shared Boolean constants so that the icon renderer can compare by
			// identity.
			public Boolean getValue(DataPath path)
			{
				DataPath.Attributes attrs = path.getAttributes();
				return attrs.isLinkUp() ? Boolean.TRUE : Boolean.FALSE;
			}
		},
		READ_MODE
		{
			public String toString()
			{
				return "Read Mode";
			}

			public Class<?> getColumnClass()
			{
				return DataPath.Mode.class;
			}

			public DataPath.Mode getValue(DataPath path)
			{
				return path.getAttributes().getReadMode();
			}
		},
		WRITE_MODE
		{
			public String toString()
			{
				return "Write Mode";
			}

			public Class<?> getColumnClass()
			{
				return DataPath.Mode.class;
			}

			public DataPath.Mode getValue(DataPath path)
			{
				return path.getAttributes().getWriteMode();
			}
		};

		public abstract String toString();

		public abstract Class<?> getColumnClass();

		public abstract Object getValue(DataPath path);
	}

	/**
	 * values() returns a new array on every call, so one copy is kept for the per-cell lookups.
	 */
	private static final Column[] COLUMNS;
	static
	{
		COLUMNS = Column.values();
	}

	public PathSetTableModel(DataPathSet pathSet)
	{
		// The listener is registered before the initial load below.
		pathSet.addPathListener(EventQueueTrampoline.newInstance(new DataPathListener()
		{
			public void pathAdded(DataPathEvent pe)
			{
				// A path already in the list only has its row refreshed, so a repeated add event
				// does not create a duplicate row.
				DataPath path = pe.getPath();
				int index = indexOf(path);
				if (index != -1)
				{
					fireTableRowsUpdated(index, index);
				}
				else
				{
					add(path);
				}
			}

			public void pathRemoved(DataPathEvent pe)
			{
				remove(pe.getPath());
			}

			public void pathChanged(DataPathPropertyEvent pe)
			{
				// Refreshes the row of the changed path, found by its position in the current
				// list.
				int index = indexOf(pe.getPath());
				fireTableRowsUpdated(index, index);
			}
		}, DataPathListener.class));
		// Seeds the rows with the paths present at construction.
		for (DataPath path : pathSet.getPaths())
		{
			add(path);
		}
	}

	public Object getValueAt(int row, int col)
	{
		// col is a model column, that is a Column ordinal; row indexes the base class's item list.
		return COLUMNS[col].getValue(items.get(row));
	}

	public Class<?> getColumnClass(int col)
	{
		return COLUMNS[col].getColumnClass();
	}

	public int getColumnCount()
	{
		return COLUMNS.length;
	}

	public String getColumnName(int col)
	{
		return COLUMNS[col].toString();
	}
}
