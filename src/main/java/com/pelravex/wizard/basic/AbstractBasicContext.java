/*
 * Keeps wizard values under string keys, each in an item that also knows what value a reset
 * restores. Items live in a synchronized map. setValue updates an existing item in place, or
 * creates one whose default is that first value. setDefaultValue swaps in an item that keeps the
 * current value but resets to the given default, and setValueToDefault applies that reset. Every
 * method rejects a null or empty key.
 */
package com.pelravex.wizard.basic;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractBasicContext implements BasicWizardContext {
	/**
	 * Holds the current value; each anonymous subclass fixes what setValueToDefault writes back.
	 */
	private static abstract class DataItem {
		public DataItem(Object value) {
			m_value = value;
		}
		
		public Object getValue() {
			return m_value;
		}
		
		/**
		 * Returns the value being replaced.
		 */
		public Object setValue(Object value) {
			Object previousValue = m_value;
			m_value = value;
			return previousValue;
		}
		
		public abstract void setValueToDefault(); 
		
		protected Object m_value = null;
	}

	private final Map<String, DataItem> values = Collections.synchronizedMap(new HashMap<String, DataItem>());

	protected AbstractBasicContext() {}
	
	@Override
	public Object getValue(String key) {
		if ((key == null) || key.equals("")) {
			throw new IllegalArgumentException("The key value cannot be null.");
		}
		
		return values.get(key).getValue();
	}
	
	/**
	 * Example: if "size" holds 5 and the default is 10, the item keeps 5 until a reset sets 10; if
	 * "size" is absent, it starts at 10.
	 */
	protected void setDefaultValue(String key, final Object defaultValue) {
		if ((key == null) || key.equals("")) {
			throw new IllegalArgumentException("The key value cannot be null.");
		}
		
		DataItem oldItem = values.get(key);
		
		if (oldItem != null) {
			DataItem newItem = new DataItem(oldItem.getValue()) {
				@Override
				public void setValueToDefault() {
					setValue(defaultValue);
				}
			};
			
			// The old item is discarded, so any default it carried no longer applies.
			values.remove(key);
			values.put(key, newItem);
		}
		else {
			DataItem newItem = new DataItem(defaultValue) {
				@Override
				public void setValueToDefault() {
					setValue(defaultValue);
				}
			};
			
			values.put(key, newItem);
		}
	}
	
	@Override
	public void setValue(String key, final Object value) {
		if ((key == null) || key.equals("")) {
			throw new IllegalArgumentException("The key value cannot be null.");
		}
		
		DataItem item = values.get(key);
		
		if (item != null) {
			item.setValue(value);
		}
		else {
			// For a new key, the first value written also becomes its default; later setValue
			// calls on this item leave that default unchanged.
			item = new DataItem(value) {
				@Override
				public void setValueToDefault() {
					setValue(value);
				}
			};
			
			values.put(key, item);
		}
	}
	
	/**
	 * The key must already have an item, created by setValue or setDefaultValue.
	 */
	protected void setValueToDefault(String key) {
		if ((key == null) || key.equals("")) {
			throw new IllegalArgumentException("The key value cannot be null.");
		}
		values.get(key).setValueToDefault();
	}
}
