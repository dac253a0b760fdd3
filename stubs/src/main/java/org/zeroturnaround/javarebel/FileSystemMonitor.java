// Stand-in for the host agent's SDK (the host can't be had here): only what the plugin calls.
package org.zeroturnaround.javarebel;

import java.io.File;

public interface FileSystemMonitor {
  void init(File tempDir);

  void destroy();

  boolean register(File root, FileEventListener listener);

  boolean unregister(FileEventListener listener);

  int getPriority();

  String getSystemParamterName();
}
