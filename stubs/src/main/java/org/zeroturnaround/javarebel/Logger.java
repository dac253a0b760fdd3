// Stand-in for the host agent's SDK (the host can't be had here): only what the plugin calls.
// Info, warn and error go to standard error; trace only with -Drebel.log.trace=true.
package org.zeroturnaround.javarebel;

public class Logger {
  private final String name;

  Logger(String name) {
    this.name = name;
  }

  public boolean isInfoEnabled() {
    return true;
  }

  public boolean isTraceEnabled() {
    return Boolean.getBoolean("rebel.log.trace");
  }

  public void info(String msg, Object... args) {
    print("INFO", msg, args);
  }

  public void warn(String msg, Object... args) {
    print("WARN", msg, args);
  }

  public void error(String msg, Throwable t) {
    print("ERROR", msg);
    if (t != null) {
      t.printStackTrace();
    }
  }

  public void trace(String msg, Object... args) {
    if (isTraceEnabled()) {
      print("TRACE", msg, args);
    }
  }

  // Fills each '{}' in msg with the next argument.
  private void print(String level, String msg, Object... args) {
    StringBuilder sb = new StringBuilder(level).append(" [").append(name).append("] ");
    int from = 0;
    for (Object arg : args) {
      int at = msg.indexOf("{}", from);
      if (at < 0) {
        break;
      }
      sb.append(msg, from, at).append(arg);
      from = at + 2;
    }
    System.err.println(sb.append(msg == null ? "" : msg.substring(from)));
  }
}
