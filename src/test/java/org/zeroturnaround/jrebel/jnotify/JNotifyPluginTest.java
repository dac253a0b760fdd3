/*
 * Checks that constructing JNotifyPlugin adds one FSNotify to the process-wide monitor list unless
 * a system property disables it. It also checks that an open-file limit of 1000 makes the plugin
 * skip registration unless a property overrides the limit. The limit cases run in a child JVM
 * started through bash after ulimit. The child runs this class's main, which loads the plugin and
 * prints the resulting count last, so the test reads both the plugin's log lines and the count.
 */
package org.zeroturnaround.jrebel.jnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Scanner;

import org.junit.Test;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;

public class JNotifyPluginTest {

  /**
   * The list is shared by every test in this JVM, so the tests compare counts with an earlier
   * value rather than with zero.
   */
  private static int registered() {
    return ResourceIntegrationFactory.getInstance().getFileSystemMonitors().size();
  }

  @Test
  public void loadingRegistersMonitorUnlessDisabled() {
    int before = registered();
    new JNotifyPlugin();
    assertEquals(before + 1, registered());
    // The list appends, so the new monitor sits at index before.
    assertTrue(ResourceIntegrationFactory.getInstance().getFileSystemMonitors().get(before) instanceof FSNotify);

    System.setProperty("rebel.fsnotify_jnotify_plugin", "false");
    try {
      new JNotifyPlugin();
    } finally {
      // The property is cleared in finally so that later loads in this JVM are not disabled.
      System.clearProperty("rebel.fsnotify_jnotify_plugin");
    }
    assertEquals(before + 1, registered());
  }

  @Test
  public void fileHandleLimitSkipsUnlessOverridden() throws Exception {
    String skipped = loadUnderLimit();
    assertTrue(skipped, skipped.contains("WARN [JNotify] Skipping because of file handles limits"));
    assertTrue(skipped, skipped.endsWith("registered 0"));

    String overridden = loadUnderLimit("-Drebel.fsnotify.handlers=False");
    assertTrue(overridden, overridden.contains("INFO [JNotify] Registering JNotify"));
    assertFalse(overridden, overridden.contains("Skipping"));
    assertTrue(overridden, overridden.endsWith("registered 1"));
  }

  // Loads the plugin in a child JVM whose open-file limit is 1000, and gives what it printed.
  private static String loadUnderLimit(String... props) throws Exception {
    // Paths are single-quoted so that spaces survive bash. exec makes the child's exit code java's
    // own, and ulimit -n without -S or -H lowers both the soft and the hard limit.
    StringBuilder cmd = new StringBuilder("ulimit -n 1000 && exec '" + System.getProperty("java.home") + "/bin/java'");
    for (String p : props) {
      cmd.append(' ').append(p);
    }
    cmd.append(" -cp '").append(System.getProperty("java.class.path")).append("' ").append(JNotifyPluginTest.class.getName());
    Process p = new ProcessBuilder("bash", "-c", cmd.toString()).redirectErrorStream(true).start();
    // The \A delimiter reads the whole merged output as one token, and it does so before waitFor,
    // so the child cannot block on a full pipe. trim drops the final newline so that endsWith can
    // match.
    String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next().trim();
    assertEquals(out, 0, p.waitFor());
    return out;
  }

  public static void main(String[] args) {
    new JNotifyPlugin();
    // Flushing standard error first keeps the plugin's log lines ahead of the count that the test
    // matches with endsWith.
    System.err.flush();
    System.out.println("registered " + registered());
  }
}
