// Stand-in for the host agent's SDK (the host can't be had here): only what the plugin calls,
// and the getter through which the host's part (HostExample) takes what was registered.
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.List;

public class ResourceIntegrationFactory {
  private static final ResourceIntegrationFactory instance = new ResourceIntegrationFactory();

  private final List<FileSystemMonitor> monitors = new ArrayList<FileSystemMonitor>();

  public static ResourceIntegrationFactory getInstance() {
    return instance;
  }

  public synchronized void registerFileSystemMonitor(FileSystemMonitor monitor) {
    monitors.add(monitor);
  }

  public synchronized List<FileSystemMonitor> getFileSystemMonitors() {
    return new ArrayList<FileSystemMonitor>(monitors);
  }
}
