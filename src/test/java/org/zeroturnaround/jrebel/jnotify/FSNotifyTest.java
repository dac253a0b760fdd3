/*
 * Runs FSNotify against the real JNotify native library on 64-bit x86. Each test registers
 * directories with recording listeners, creates, writes and deletes files, and waits for the
 * matching events. A second monitor watching its own settle folder acts as the barrier described
 * at settle(). Teardown settles before destroying both monitors, so no watch is removed while
 * events are still being delivered. On other architectures every test is skipped rather than
 * failed.
 */
package org.zeroturnaround.jrebel.jnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.FileEventListener;

/**
 * Runs the real JNotify, whose jar has native libraries for x86 only.
 */
public class FSNotifyTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final FSNotify fs = new FSNotify();

  /**
   * Kept apart from fs so that a test calling fs.destroy() still leaves the settle watch alive for
   * the settle() in teardown.
   */
  private final FSNotify settleFs = new FSNotify();
  private final Recorder settled = new Recorder(true);
  private File settleDir;

  @Before
  public void nativeLibraryForThisMachine() throws Exception {
    // Only these two os.arch values pass, so 32-bit x86 is skipped too; assumeTrue marks the test
    // skipped instead of failing it.
    assumeTrue(Arrays.asList("amd64", "x86_64").contains(System.getProperty("os.arch")));
    settleDir = tmp.newFolder("settle");
    assertTrue(settleFs.register(settleDir, settled));
  }

  @After
  public void destroy() throws Exception {
    // Settling comes first so that no event is still in flight when the watches are torn down.
    settle();
    fs.destroy();
    settleFs.destroy();
  }

  /**
   * Waits until JNotify's thread has handled every event so far. A watched directory's deletion
   * reaches the listener before its registration detaches; FileWatch and JNotify then take their
   * locks in opposite orders, so registering or removing a watch meanwhile can deadlock.
   */
  private void settle() throws Exception {
    File f = File.createTempFile("settle", "", settleDir);
    settled.await("add", f);
  }

  /**
   * Records events as "kind path"; JNotify calls it on its own thread.
   */
  static class Recorder implements FileEventListener {
    /**
     * Written on JNotify's thread and read on the test thread; the synchronized wrapper makes
     * contains, indexOf, equals and toString each atomic.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final boolean recursive;

    Recorder(boolean recursive) {
      this.recursive = recursive;
    }

    public boolean isRecursive() {
      return recursive;
    }

    public void onFileAdd(File file) {
      events.add("add " + file);
    }

    public void onFileRemove(File file) {
      events.add("remove " + file);
    }

    public void onFileChange(File file) {
      events.add("change " + file);
    }

    public void onFileDirty(File file) {
      events.add("dirty " + file);
    }

    /**
     * Polls up to 500 times, 20 ms apart, so it gives up after about 10 seconds. It returns the
     * index of the first matching event, so comparing two results checks order: for [add a, change
     * a], add gives 0 and change gives 1.
     */
    int await(String kind, File file) throws InterruptedException {
      String event = kind + " " + file;
      for (int i = 0; i < 500 && !events.contains(event); i++) {
        Thread.sleep(20);
      }
      assertTrue(event + " not in " + events, events.contains(event));
      return events.indexOf(event);
    }
  }

  @Test
  public void watchedDirectoriesReportAddChangeAndRemove() throws Exception {
    File dir = tmp.newFolder("one");
    File other = tmp.newFolder("two");
    Recorder r = new Recorder(true);
    assertTrue(fs.register(dir, r));
    assertTrue(fs.register(other, r));

    File a = new File(dir, "a.txt");
    Files.write(a.toPath(), "x".getBytes());
    // Writing a new file must first report its creation and then its modification, in that order.
    assertTrue(r.await("add", a) < r.await("change", a));
    a.delete();
    r.await("remove", a);
    File b = new File(other, "b.txt");
    // The same listener is registered on a second root, and it must hear that root as well.
    b.createNewFile();
    r.await("add", b);

    // sub exists before the non-recursive registration, so no event for it is expected.
    File sub = tmp.newFolder("three", "sub");
    Recorder flat = new Recorder(false);
    assertTrue(fs.register(sub.getParentFile(), flat));
    new File(sub, "deep").createNewFile();
    File top = new File(sub.getParentFile(), "top");
    top.createNewFile();
    flat.await("add", top);
    // deep is created before top, so the test relies on any event for deep having arrived by the
    // time top's has; the exact list shows that the flat listener heard nothing below its root.
    assertEquals("[add " + top + "]", flat.events.toString());
  }

  @Test
  public void refusedPathsAndUnknownWatchesFail() {
    File missing = new File(tmp.getRoot(), "missing");
    Recorder r = new Recorder(true);
    // A root that does not exist is refused. A listener that was never registered cannot be
    // unregistered, the static addWatch reports failure as -1, and removing an id that was never
    // handed out gives false.
    assertFalse(fs.register(missing, r));
    assertFalse(fs.unregister(r));
    assertEquals(-1, FSNotify.addWatch(missing.getPath(), FSNotify.FILE_ANY, r));
    assertFalse(FSNotify.removeWatch(12345));
  }

  @Test
  public void unregisterAndDestroyStopOnlyTheirOwnListeners() throws Exception {
    File dir = tmp.newFolder();
    Recorder gone = new Recorder(false);
    Recorder kept = new Recorder(false);
    Recorder probe = new Recorder(false);
    FSNotify other = new FSNotify();
    assertTrue(fs.register(dir, gone));
    assertTrue(fs.register(dir, kept));
    // other is a separate monitor on the same directory; it acts as a witness that its watch
    // survives when fs unregisters or is destroyed.
    assertTrue(other.register(dir, probe));

    assertTrue(fs.unregister(gone));
    // A second unregister of the same listener reports false.
    assertFalse(fs.unregister(gone));
    File a = new File(dir, "a");
    a.createNewFile();
    kept.await("add", a);
    probe.await("add", a);
    assertEquals(Collections.emptyList(), gone.events);

    fs.destroy();
    File b = new File(dir, "b");
    b.createNewFile();
    probe.await("add", b);
    // This is checked only after probe has heard b, so kept had the same chance to hear it.
    assertFalse(kept.events.contains("add " + b));
    // Teardown destroys only fs and settleFs, so this monitor has to be stopped here.
    other.destroy();
  }

  @Test
  public void deletedWatchedDirectoryDetaches() throws Exception {
    File dir = tmp.newFolder();
    Recorder r = new Recorder(true);
    assertTrue(fs.register(dir, r));
    dir.delete();
    r.await("remove", dir);
    // Re-registering before JNotify has finished with the deletion could deadlock, as settle()
    // explains.
    settle();

    // A stale watch would be reused for the same directory and hear nothing.
    dir.mkdir();
    Recorder again = new Recorder(true);
    assertTrue(fs.register(dir, again));
    File a = new File(dir, "a");
    a.createNewFile();
    again.await("add", a);
  }

  @Test
  public void windowsWatchesAncestorAndFiltersToDirectory() throws Exception {
    Class.forName("net.contentobjects.jnotify.JNotify"); // picks its Linux adapter first
    File classes = tmp.newFolder("p", "target", "classes");
    File sub = tmp.newFolder("p", "target", "classes", "sub");
    File sibling = tmp.newFolder("p", "target", "classes2");
    String os = System.getProperty("os.name");
    // The property is changed only after JNotify has loaded, so the native side keeps its Linux
    // adapter while FSNotify, which is asked afterwards, behaves as it does on Windows.
    System.setProperty("os.name", "Windows 10");
    try {
      Recorder r = new Recorder(false);
      Recorder deep = new Recorder(true);
      assertTrue(fs.register(classes, r));
      assertTrue(fs.register(classes, deep));
      File a = new File(classes, "a");
      File b = new File(sub, "b");
      a.createNewFile();
      b.createNewFile();
      // classes2 shares the prefix "classes", so a filter that compared path prefixes alone would
      // leak its events to both listeners.
      new File(sibling, "c").createNewFile();
      a.delete();
      b.delete();
      // sub and classes are deleted so that both listeners must also report the removal of a
      // directory and of the root itself.
      sub.delete();
      classes.delete();
      r.await("add", a);
      r.await("remove", sub);
      r.await("remove", classes);
      deep.await("add", b);
      deep.await("remove", classes);
      assertFalse(r.events.toString().contains(b.getPath()));
      assertFalse((r.events.toString() + deep.events).contains(sibling.getPath()));
    } finally {
      // The real os.name is restored even when an assertion fails, because later tests read it.
      System.setProperty("os.name", os);
    }
  }
}
