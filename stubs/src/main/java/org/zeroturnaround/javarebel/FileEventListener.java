// Stand-in for the host agent's SDK (the host can't be had here): only what the plugin calls.
package org.zeroturnaround.javarebel;

import java.io.File;

public interface FileEventListener {
  boolean isRecursive();

  void onFileAdd(File file);

  void onFileRemove(File file);

  void onFileChange(File file);

  void onFileDirty(File file);
}
