/*
 * Names each configuration setting with the preference key that toString returns and the boxed
 * default used when no value is stored.
 */
package com.pelravex.attonfcd.config;

public enum ConfigParams {
   ADAPTER_BUZZER_ENABLE("adapterbuzzer", true);
   
   private final String paramName;
   private final Object defaultValue;
   
   ConfigParams(String name, Object defaultValue) {
      paramName = name;
      this.defaultValue = defaultValue;
   }
   
   @Override
   public String toString() {
      return paramName;
   }
   
   public Object getDefaultValue() {
      return defaultValue;
   }
}
