package org.zeroturnaround.jrebel.jnotify;

import org.zeroturnaround.javarebel.FileEventListener;

/**
 * Pairs a file watch with the listener it notifies
 */
public class WatchKey {
  private FileWatch watch;
  private FileEventListener listener;

  /**
   * Only code in this package can create keys; neither field is reassigned after construction.
   */
  WatchKey(FileWatch watch, FileEventListener listener) {
    this.watch = watch;
    this.listener = listener;
  }

  FileWatch getWatch() {
    return watch;
  }

  FileEventListener getListener() {
    return listener;
  }
}
