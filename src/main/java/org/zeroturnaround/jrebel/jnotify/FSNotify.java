/*
 * Adapts the JNotify native file watcher to the FileSystemMonitor contract. register wraps each
 * listener in a ListenerBridge, which asks FileWatch for a shared watch on the root; FileWatch in
 * turn calls addWatch, where a dynamic proxy turns JNotify's create, delete and modify callbacks
 * into onFileAdd, onFileRemove and onFileChange on the given listener. The listeners map keeps
 * every bridge per listener so unregister and destroy can release their watch keys.
 */
package org.zeroturnaround.jrebel.jnotify;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyException;
import net.contentobjects.jnotify.JNotifyListener;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.FileSystemMonitor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class FSNotify implements FileSystemMonitor {
  private static Logger log = LoggerFactory.getLogger("JNotify");

  // file was created
  public static final int FILE_CREATED = 0x00000001;

  // file was deleted
  public static final int FILE_DELETED = 0x00000002;

  // file was modified
  public static final int FILE_MODIFIED = 0x00000004;

  // file was renamed
  public static final int FILE_RENAMED = 0x00000008;

  // some combination of all above
  public static final int FILE_ANY = FILE_CREATED | FILE_DELETED | FILE_MODIFIED | FILE_RENAMED;


  /**
   * Passes the listener's own recursion flag to JNotify and returns the native watch id, or -1
   * when JNotify throws; FileWatch treats any negative result as failure.
   */
  public static int addWatch(String path, int mask, FileEventListener listener) {
    try {
      return JNotify.addWatch(path, mask, listener.isRecursive(), ListenerProxy.create(listener));
    } catch (JNotifyException e) {
      log.error("Failed to add watch for '" + path + "'", e);
      return -1;
    }
  }

  /**
   * Returns false both when JNotify reports the id could not be removed and when it throws.
   */
  public static boolean removeWatch(int watchId) {
    try {
      return JNotify.removeWatch(watchId);
    } catch (JNotifyException e) {
      log.error("Failed to remove watch " + watchId, e);
      return false;
    }
  }

  // implementation details
  
  private static class ListenerProxy implements InvocationHandler {

    private final FileEventListener target;
    
    /**
     * Maps JNotify callback names to the FileEventListener methods that take one File; a callback
     * not in the map, such as fileRenamed, is dropped by invoke.
     */
    private static final Map<String, Method> methods = new HashMap<String, Method>();
    static {
      try {
        Class<?> params[] = new Class<?>[] { File.class };
        methods.put("fileCreated", FileEventListener.class.getDeclaredMethod("onFileAdd", params));
        methods.put("fileDeleted", FileEventListener.class.getDeclaredMethod("onFileRemove", params));
        methods.put("fileModified", FileEventListener.class.getDeclaredMethod("onFileChange", params));
      } catch (Exception e) {
        e.printStackTrace();
      }      
    }
    
    ListenerProxy(FileEventListener target) {
      this.target = target;
    }
    
    public static JNotifyListener create(FileEventListener listener) {
      return (JNotifyListener) Proxy.newProxyInstance(
          JNotifyListener.class.getClassLoader(),
          new Class[] { JNotifyListener.class }, new ListenerProxy(listener));      
    }

    /**
     * The second and third callback arguments are joined as parent path and name, so a root "/app"
     * with name "a/B.class" becomes the File /app/a/B.class; methods not in the map return null
     * without reaching the target.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      Method m = methods.get(method.getName());
      if (m != null) {
        return m.invoke(target, new File((String) args[1], (String) args[2]));
      }
      return null;
    }
  }

  public void init(File tempDir) {
  }
  
  public void destroy() {
    // Each bridge's key is removed from its FileWatch, which closes the native watch once no
    // listener is left on it.
    for (List<ListenerBridge> l : listeners.values()) {
      for (ListenerBridge lb : l) {
        lb.destroy();
      }
    }
  }
  
  private final Map<FileEventListener, List<ListenerBridge>> listeners = new HashMap<FileEventListener, List<ListenerBridge>>();

  /**
   * A failed watch leaves wk null and nothing is recorded, so the caller gets false. The same
   * listener may be registered for several roots, each with its own bridge in the listener's list.
   */
  public synchronized boolean register(File root, FileEventListener listener) {
    ListenerBridge lb = new ListenerBridge(root, listener);
    if (lb.wk == null) {
      return false;
    }
    List<ListenerBridge> list = listeners.get(listener);
    if (list == null) {
      list = new ArrayList<ListenerBridge>();
      listeners.put(listener, list);
    }
    list.add(lb);
    return true;
  }

  /**
   * Every bridge of the listener is released; the result is true only when the listener had been
   * registered.
   */
  public synchronized boolean unregister(FileEventListener listener) {
    List<ListenerBridge> c = listeners.get(listener);
    if (c != null) {
      for (ListenerBridge lb : c) {
        lb.destroy();
      }
    }
    if (listeners.remove(listener) != null) {
      if (log.isInfoEnabled()) {
        log.info("Removed file listener " + MiscUtil.dumpToString(listener));        
      }
      return true;
    }
    return false;
  }

  /**
   * Passed to FileWatch as the listener to call, and keeps the WatchKey returned for it so destroy
   * detaches exactly this registration; callbacks are forwarded unchanged to fel.
   */
  private static class ListenerBridge implements FileEventListener {

    private final FileEventListener fel;
    
    private final WatchKey wk;
    
    public ListenerBridge(File root, FileEventListener fel) {
      this.fel = fel;
      this.wk = FileWatch.watch(root, this);
    }

    public void destroy() {
      FileWatch.remove(wk);
    }

    public boolean isRecursive() {
      return fel.isRecursive();
    }

    public void onFileAdd(File file) {
      fel.onFileAdd(file);
    }

    public void onFileRemove(File file) {
      fel.onFileRemove(file);
    }

    public void onFileChange(File file) {
      fel.onFileChange(file);
    }

    public void onFileDirty(File file) {
      fel.onFileDirty(file);
    }
  }

  public int getPriority() {
    return 0;
  }

  public String getSystemParamterName() {
    return "rebel.fsnotify.jnotify";
  }
}
