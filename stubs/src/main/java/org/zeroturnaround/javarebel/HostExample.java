// Stand-in for the host agent (the host can't be had here): a short example that does its part.
// It creates the plugin named by the JavaRebel-Plugin manifest entry on the classpath, watches the
// directories given as arguments with the monitor the plugin registered, prints each event, and
// on Enter or the end of input unregisters and destroys. Not part of the plugin jar.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Manifest;

public class HostExample {
  public static void main(String[] args) throws Exception {
    String pluginClass = null;
    Enumeration<URL> manifests = HostExample.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
    while (pluginClass == null && manifests.hasMoreElements()) {
      InputStream in = manifests.nextElement().openStream();
      try {
        pluginClass = new Manifest(in).getMainAttributes().getValue("JavaRebel-Plugin");
      } finally {
        in.close();
      }
    }
    if (pluginClass == null) {
      System.out.println("No JavaRebel-Plugin manifest entry on the classpath");
      return;
    }
    Class.forName(pluginClass).getConstructor().newInstance();
    List<FileSystemMonitor> monitors = ResourceIntegrationFactory.getInstance().getFileSystemMonitors();
    if (monitors.isEmpty()) {
      System.out.println("The plugin registered no file system monitor");
      return;
    }
    FileSystemMonitor monitor = monitors.get(0);
    monitor.init(new File(System.getProperty("java.io.tmpdir")));
    FileEventListener listener = new FileEventListener() {
      public boolean isRecursive() {
        return true;
      }
      public void onFileAdd(File file) {
        System.out.println("add " + file);
      }
      public void onFileRemove(File file) {
        System.out.println("remove " + file);
      }
      public void onFileChange(File file) {
        System.out.println("change " + file);
      }
      public void onFileDirty(File file) {
        System.out.println("dirty " + file);
      }
    };
    for (String dir : args) {
      File root = new File(dir).getAbsoluteFile();
      System.out.println((monitor.register(root, listener) ? "watching " : "not watched: ") + root);
    }
    System.out.println("Press Enter to stop");
    System.in.read();
    monitor.unregister(listener);
    monitor.destroy();
  }
}
