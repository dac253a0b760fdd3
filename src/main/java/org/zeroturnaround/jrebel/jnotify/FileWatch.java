/*
 * Shares native watches between listeners: a static registry maps each directory and recursion
 * flag pair to one FileWatch that owns a JNotify watch id and fans its events out to every
 * attached listener. watch attaches a possibly wrapped listener and returns a WatchKey; remove
 * detaches it, and detaching the last listener drops the registry entry and the native watch.
 * Registry changes happen while holding the lock on watches, while event delivery iterates a
 * listener list that is replaced on every change instead of edited in place.
 */
package org.zeroturnaround.jrebel.jnotify;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Collects all file events that have to be monitored and creates correct
 * JNotify implementation for monitoring the events.
 */
final class FileWatch implements FileEventListener {

  private static Logger log = LoggerFactory.getLogger("JNotify");

  /**
   * Keyed by directory plus recursion flag, so one directory watched both recursively and
   * non-recursively gets two separate native watches.
   */
  private static final Map<FileWatchId, FileWatch> watches = Collections.synchronizedMap(new HashMap<FileWatchId, FileWatch>());
  
  private final FileWatchId watchId;
  private int nativeId;
  /**
   * addListener and removeListener always install a new list, so an event loop keeps iterating the
   * snapshot it started with.
   */
  private List<FileEventListener> listeners = Collections.emptyList();
  /**
   * Set once the last listener leaves; later removeListener calls return early so the native watch
   * is removed only once.
   */
  private boolean destroyed;
  
  private FileWatch(FileWatchId watchId) {
    this.watchId = watchId;
  }
  
  public static WatchKey watch(File dir, FileEventListener listener) {
    synchronized (watches) {
      FileWatchId id; 
      // On Windows the parent of dir is watched recursively instead, going up one more level when
      // that parent is named "target"; for example C:\p\target\classes is served by a watch on
      // C:\p. A recursive ancestor already in the registry is reused when one exists, and the
      // wrapper filters the broader event stream back to the original directory.
      if (MiscUtil.isWindows() && dir.getParentFile() != null) {
        File originalDir = dir;
        dir = dir.getParentFile(); // like WEB-INF/classes
        if ("target".equals(dir.getName())) {
          dir = dir.getParentFile(); // skip target dir
        }
        id = findMonitoredParent(dir);
        if (id == null) {
          id = new FileWatchId(dir, true);
        }
        listener = wrapListenerWin(id, originalDir, listener);
      } else {
        // The recursion flag is read from the caller's listener before wrapping, since this
        // wrapper always reports false.
        id = new FileWatchId(dir, listener.isRecursive());
        listener = wrapListener(id, dir, listener);
      }
      FileWatch w = watches.get(id);
      // The native watch is created only for the first key on an id; if JNotify fails, null is
      // returned and nothing is stored.
      if (w == null) {
        w = new FileWatch(id);     
        int nativeId = FSNotify.addWatch(dir.toString(), FSNotify.FILE_ANY, w);
        if (nativeId < 0) {
          return null;
        }
        w.nativeId = nativeId;
 
        log.trace("Add watch for '{}' '{}'.", dir.toString(), w.nativeId);
        watches.put(id, w);
      }
      // The wrapper, not the caller's listener, is stored, and the key records that same object so
      // remove can find it.
      w.addListener(listener);
      WatchKey key = new WatchKey(w, listener);      
      if (log.isTraceEnabled()) {
        log.trace("Add watch key '" + MiscUtil.identityToString(key) + "' '" + w.nativeId + "'.");
      }
      return key;
    }
  }

  /**
   * Walks from dir up to the file system root and returns the first directory already in the
   * registry as a recursive watch, or null.
   */
  private static FileWatchId findMonitoredParent(File dir) {
    synchronized (watches) {
      while (dir != null) {
        FileWatchId id = new FileWatchId(dir, true);
        if (watches.containsKey(id)) {
          return id;
        }
        dir = dir.getParentFile();
      }
      return null;
    }
  }

  /**
   * Forwards every event. When dir itself is removed, the wrapper detaches itself, which may drop
   * the whole native watch.
   */
  private static FileEventListener wrapListener(final FileWatchId watchId, final File dir, final FileEventListener listener) {
    return new FileEventListener() {
      public boolean isRecursive() {
        return false;
      }
      public void onFileAdd(File file) {
        listener.onFileAdd(file);
      }
      public void onFileChange(File file) {
        listener.onFileChange(file);
      }
      public void onFileRemove(File file) {
        listener.onFileRemove(file);
        if (dir.equals(file)) {
          log.info("Watched directory deleted '{}'.", file);
          // the watched directory is gone, so stop listening on it
          FileWatch watch = watches.get(watchId);
          if (watch != null) {
            // this is the wrapper itself, which is the object watch added to the list.
            watch.removeListener(this);
          }
        }
      }
      public void onFileDirty(File file) {
        listener.onFileDirty(file);
      }
    };
  }

  private static FileEventListener wrapListenerWin(final FileWatchId watchId, final File dir, final FileEventListener listener) {
    return new FileEventListener() {
      public boolean isRecursive() {
        // on Windows the parent directory is always watched recursively
        return true;
      }
      public void onFileAdd(File file) {
        if (accept(file)) {
          listener.onFileAdd(file);
        }
      }
      public void onFileRemove(File file) {
        if (accept(file)) {
          listener.onFileRemove(file);
          if (isWatchedDir(file)) {
            log.info("Watched directory deleted '{}'.", file);
            // the watched directory is gone, so stop listening on it
            FileWatch watch = watches.get(watchId);
            if (watch != null) {
              watch.removeListener(this);
            } else {
              log.info("Could not find watch for '{}'.", file);
            }
          }
        }
      }
      public void onFileChange(File file) {
        if (accept(file)) {
          listener.onFileChange(file);
        }
      }
      public void onFileDirty(File file) {
        // A null file is forwarded unfiltered because accept would dereference it.
        if (file == null || accept(file)) {
          listener.onFileDirty(file);
        }
      }
      
      // Non-recursive listeners accept only direct children of dir; recursive ones accept anything
      // below it. The separator is appended so that with dir C:\p\classes the file C:\p\classes2\A
      // is rejected.
      private boolean accept(File file) {
        if (dir.equals(file)) {
          return true; // our watched directory can be deleted
        }
        if (!listener.isRecursive()) {
          return dir.equals(file.getParentFile());
        }
        // be sure that we take directory with the separator at end
        return file.getAbsolutePath().startsWith(dir.getAbsolutePath() + File.separator);
      }
      
      private boolean isWatchedDir(File file) {
        return dir.equals(file);
      }
    };
  }

  /**
   * Detaches the listener the key was created with from its watch.
   */
  public static void remove(WatchKey key) {
    if (log.isTraceEnabled()) {
      log.trace("Remove watch key '" + MiscUtil.identityToString(key) + "' '" + key.getWatch().nativeId + "'.");
    }
    key.getWatch().removeListener(key.getListener());
  }
  
  private void addListener(FileEventListener listener) {
    if (log.isTraceEnabled()) {
      log.trace("Add listener for '" + nativeId + "' '" + MiscUtil.identityToString(listener) + "'.");
    }
    List<FileEventListener> newList = new ArrayList<FileEventListener>(listeners.size() + 1);
    newList.addAll(listeners);
    newList.add(listener);
    listeners = newList;
  }

  private void removeListener(FileEventListener listener) {
    synchronized (watches) {
      if (destroyed) {
        return;
      }
      if (log.isTraceEnabled()) {
        log.trace("Remove listener for '" + nativeId + "' '" + MiscUtil.identityToString(listener) + "'.");
      }
      List<FileEventListener> newList = new ArrayList<FileEventListener>(listeners);
      newList.remove(listener);
      listeners = newList;
      // When this was the last listener, the watch leaves the registry and its native id is
      // released through FSNotify.
      if (listeners.isEmpty()) {
        destroyed = true;
        watches.remove(watchId);

        log.trace("Remove watch '{}'.", nativeId);
        FSNotify.removeWatch(nativeId);
      }
    }
  }

  // events ----------------------------------------------------------- 
  
  public boolean isRecursive() {
    return watchId.watchSubtree;
  }

  public void onFileAdd(File file) {
    log.trace("File created '{}' '{}'.", nativeId, file);
    // Each listener is called in its own try block so one failing listener does not stop delivery
    // to the rest; the other event methods do the same.
    for (FileEventListener listener : listeners) {
      try {
        listener.onFileAdd(file);
      } catch (Throwable t) {
        log.error(null, t);
      }
    }
  }

  public void onFileRemove(File file) {
    log.trace("File deleted '{}' '{}'.", nativeId, file);
    for (FileEventListener listener : listeners) {
      try {
        listener.onFileRemove(file);
      } catch (Throwable t) {
        log.error(null, t);
      }
    }
  }

  public void onFileChange(File file) {
    log.trace("File modified '{}' '{}'.", nativeId, file);
    for (FileEventListener listener : listeners) {
      try {
        listener.onFileChange(file);
      } catch (Throwable t) {
        log.error(null, t);
      }
    }
  }

  public void onFileDirty(File file) {
    log.trace("File modified '{}' '{}'.", nativeId, file);
    for (FileEventListener listener : listeners) {
      try {
        listener.onFileDirty(file);
      } catch (Throwable t) {
        log.error(null, t);
      }
    }
  }

  /**
   * Registry key; two ids are equal only when both the directory and the recursion flag match.
   */
  private static class FileWatchId {
    
    private final File dir;
    private final boolean watchSubtree;

    public FileWatchId(File dir, boolean watchSubtree) {
      this.dir = dir;
      this.watchSubtree = watchSubtree;
    }

    @Override
    public int hashCode() {
      // Consistent with equals.
      return dir.hashCode() + 31 * Boolean.hashCode(watchSubtree);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o instanceof FileWatchId) {
        FileWatchId w = (FileWatchId) o;
        return dir.equals(w.dir) && watchSubtree == w.watchSubtree;
      }
      return false;
    }
  }
}
