// Stand-in for the host agent's SDK (the host can't be had here): only what the plugin calls.
package org.zeroturnaround.javarebel;

public class LoggerFactory {
  public static Logger getLogger(String name) {
    return new Logger(name);
  }
}
