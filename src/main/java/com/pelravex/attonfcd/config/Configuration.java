package com.pelravex.attonfcd.config;

import java.util.prefs.Preferences;

public final class Configuration {
   private static final Configuration INSTANCE = new Configuration();
   
   private final Preferences preferences;
   
   private Configuration() {
      // A user-root node, so each OS user keeps separate settings.
      preferences = Preferences.userRoot().node("/com/pelravex/attonfcd");
   }
   
   public static Configuration getInstance() {
      return INSTANCE;
   }
   
   /**
    * Retrieves the value of the adapter buzzer enable setting
    * @return     true if the adapter buzzer is enabled or false if not
    */
   public final boolean isAdapterBuzzerEnabled() {
      // The cast relies on this parameter's default being a Boolean. Any other type throws
      // ClassCastException.
      boolean defaultValue = (Boolean) ConfigParams.ADAPTER_BUZZER_ENABLE.getDefaultValue();
      return preferences.getBoolean(ConfigParams.ADAPTER_BUZZER_ENABLE.toString(), defaultValue);
   }
   
   /**
    * Sets whether the adapter buzzer is enabled
    * @param enable     true to enable the buzzer and false if not
    */
   public final void setAdapterBuzzerEnabled(boolean enable) {
      preferences.putBoolean(ConfigParams.ADAPTER_BUZZER_ENABLE.toString(), enable);
   }
}
