// Stand-in for the host agent's SDK (the host can't be had here): only what the plugin calls.
// The configuration is read from system properties.
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {
  private static final ConfigurationFactory instance = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return instance;
  }

  // -Drebel.<id>=false disables a plugin
  public boolean isPluginEnabled(String id) {
    return !"false".equals(getProperty("rebel." + id));
  }

  public String getProperty(String name) {
    return System.getProperty(name);
  }
}
