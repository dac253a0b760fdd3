/*
 * Registers an FSNotify file system monitor with JRebel, with all the work done in the
 * constructor. It registers only when the plugin is enabled, and then only if the
 * "rebel.fsnotify.handlers" property is "false" or the file handle limit is at least 5000.
 * Otherwise it logs a warning. The other plugin methods return fixed values.
 */
package org.zeroturnaround.jrebel.jnotify;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.ExecUtil;

/**
 * Integration of jnotify
 */
public class JNotifyPlugin implements Plugin
{
  public static final String PRODUCT_PREFIX = "JNotify";

  public JNotifyPlugin() {
    // Nothing is logged or registered when configuration disables this plugin's id.
    if (!ConfigurationFactory.getInstance().isPluginEnabled(getId())) return;
    
    // The property check ignores case, so "FALSE" registers whatever the limit is. With the
    // property unset and a limit of 4096, the monitor is skipped.
    if("false".equalsIgnoreCase(ConfigurationFactory.getInstance().getProperty("rebel.fsnotify.handlers")) || ExecUtil.getFileHandlersLimit() >= 5000) {
      LoggerFactory.getLogger(PRODUCT_PREFIX).info("Registering JNotify");
      ResourceIntegrationFactory.getInstance().registerFileSystemMonitor( new FSNotify() );
    } else {
      LoggerFactory.getLogger(PRODUCT_PREFIX).warn("Skipping because of file handles limits");
    }
  }

  public void preinit() {
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return false;
  }

  public String getId() {
    return "fsnotify_jnotify_plugin";
  }

  public String getName() {
    return null;
  }

  public String getDescription() {
    return null;
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

  public String getSupportedVersions() {
    return null;
  }

  public String getTestedVersions() {
    return null;
  }
}
