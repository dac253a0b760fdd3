// Stand-in for the host agent's SDK (the host can't be had here): only what the plugin calls.
package org.zeroturnaround.javarebel.integration.util;

public class MiscUtil {
  // os.name is read at each call
  public static boolean isWindows() {
    return System.getProperty("os.name", "").startsWith("Windows");
  }

  public static String identityToString(Object o) {
    return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

  public static String dumpToString(Object o) {
    return String.valueOf(o);
  }
}
