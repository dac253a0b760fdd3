// Stand-in for the host agent's SDK (the host can't be had here): only what the plugin calls.
package org.zeroturnaround.javarebel.integration.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ExecUtil {
  /**
   * This process's soft limit on open files, from /proc/self/limits: Integer.MAX_VALUE when
   * unlimited, -1 when it can't be read.
   */
  public static int getFileHandlersLimit() {
    try {
      for (String line : Files.readAllLines(Paths.get("/proc/self/limits"))) {
        if (line.startsWith("Max open files")) {
          String soft = line.split("\\s+")[3];
          return "unlimited".equals(soft) ? Integer.MAX_VALUE : Integer.parseInt(soft);
        }
      }
    } catch (IOException e) {
      // no /proc here
    }
    return -1;
  }
}
