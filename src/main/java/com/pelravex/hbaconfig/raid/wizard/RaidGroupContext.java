package com.pelravex.hbaconfig.raid.wizard;

import com.pelravex.vda.RaidGeometry;
import com.pelravex.vda.RaidGeometryBuilder;
import com.pelravex.vda.RaidGeometryException;
import com.pelravex.vda.RaidManager;

import java.util.HashMap;
import java.util.Map;

public abstract class RaidGroupContext {
   
   /**
    * Holds the value of a data item together with the default value it can be
    * reset to.
    */
   private static final class DataItem {
      
      /**
       * The default is fixed at construction. Only m_value changes afterwards.
       */
      private final Object m_defaultValue;
      protected Object m_value;
      
      public DataItem(Object value) {
         m_value = value;
         m_defaultValue = value;
      }
      
      public Object getValue() {
         return m_value;
      }
      
      public Object setValue(Object value) {
         Object previousValue = m_value;
         m_value = value;
         return previousValue;
      }
      
      public void setValueToDefault() {
         m_value = m_defaultValue;
      }
      
   }
   
   /*
    * The data items of the context, keyed by name, so that wizard pages can
    * read and write them and subclasses can register the items they need.
    */
   private final Map<String, DataItem> m_dataItems = new HashMap<String, DataItem>();
   
   protected final RaidManager.Parameters m_parameters;
   protected final RaidManager m_raidManager;
   // Builder of the proposed RAID geometry.
   protected final RaidGeometryBuilder geometryBuilder;
   // The geometry last built by makeGeometry().
   private RaidGeometry geometry = null;
   protected final RaidManager.Defaults defaults;
   
   public RaidGroupContext(
      RaidManager raidManager,
      RaidGeometryBuilder builder
   ) {
      // Parameters and defaults are read once, here. raidManager must not be null.
      m_parameters = raidManager.getParameters();
      m_raidManager = raidManager;
      this.geometryBuilder = builder;
      defaults = m_parameters.getDefaults();
   }
   
   public RaidGeometryBuilder getGeometryBuilder() {
      return this.geometryBuilder;
   }
   
   public RaidGeometry makeGeometry() throws RaidGeometryException {
      // Returns null when there is no geometry builder.
      if ( null != geometryBuilder ) {
         RaidGeometry geo = geometryBuilder.toGeometry();
         this.geometry = geo;
         return geo;
      }
      return null;
   }
   
   public RaidGeometry getGeometry() {
      return this.geometry;
   }
   
   public Boolean getBooleanDataValue( String key ) {
      // The typed getters cast, so a value of another type throws ClassCastException, while a null
      // value comes back as null.
      return (Boolean) getDataValue(key);
   }
   
   public Object getDataValue( String key ) {
      return getDataItem(key).getValue();
   }
   
   public Number getNumberDataValue( String key ) {
      return (Number) getDataValue(key);
   }
   
   public RaidManager.Parameters getParameters() {
      return m_parameters;
   }
   
   public RaidManager.Defaults getDefaults() {
      return defaults;
   }
   
   public RaidManager getRaidManager() {
      return m_raidManager;
   }
   
   public String getStringDataValue( String key ) {
      return (String) getDataValue(key);
   }
   
   /**
    * Sets the value of a data item. The returned value is the previous value of
    * the data item. In case there was no item associated with the key, an
    * exception is thrown.
    *
    * @param key   The key to the data item.
    * @param value The value of the data item.
    * @return The previous value of the data item.
    */
   public Object setDataValue( String key, Object value ) {
      // Throws IllegalArgumentException for a key that was never registered with put().
      return getDataItem(key).setValue(value);
   }
   
   public void setDataValueToDefault( String key ) {
      getDataItem(key).setValueToDefault();
   }
   
   protected void put( String key, Object defaultValue ) {
      // Registering an existing key replaces the item, so both its value and its default are
      // reset.
      m_dataItems.put(key, new DataItem(defaultValue));
   }
   
   protected void remove( String key ) {
      m_dataItems.remove(key);
   }
   
   private DataItem getDataItem( String key ) {
      // A null key throws NullPointerException.
      DataItem dataItem = m_dataItems.get(key.toString());
      if ( null == dataItem ) {
         throw new IllegalArgumentException("The data item not found for \"" + key + "\".");
      }
      return dataItem;
   }
   
}
