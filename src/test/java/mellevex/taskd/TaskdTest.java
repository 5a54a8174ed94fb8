/*
 * Drives the task daemon through scan passes over a temporary spool directory of .task files. The
 * shell tasks run a script that logs each flag it is called with, and the Java task class records
 * its calls in CALLS. setUp clears the daemon's shared retry and schedule trees while holding both
 * of their locks, so no test starts with entries left by another. The tests check run, cleanup,
 * retry and batch handling.
 */
package mellevex.taskd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mellevex.util.DrWatson;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaskdTest {

  /** what the Java tasks did, in order */
  static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

  /** batchOpen fails for the argument "fail" */
  public static class Script implements IMScript {
    /**
     * Returning -1 for "fail" is what the last test expects to stop run and batchClose.
     */
    public int batchOpen(String[] args, int retry) {
      CALLS.add("open " + args[0]);
      return "fail".equals(args[0]) ? -1 : 0;
    }
    public int run(String[] args, int retry, String jobID, String subjobID) {
      CALLS.add("run " + args[0]);
      return 0;
    }
    public DrWatson getWatsonMessage(String[] args, int retry, int result) {
      return null;
    }
    public void cleanup(String[] args) {
    }
    public int getRetrySec(int retry) {
      return 0;
    }
    public void batchClose(String[] args, int retry) {
      CALLS.add("close " + args[0]);
    }
  }

  @TempDir
  Path m_spool;
  private Path m_log;
  private String m_script;

  @BeforeEach
  void setUp() throws Exception {
    synchronized (Taskd.m_retryTree) {
      synchronized (Taskd.m_scheduledTrees) {
        Taskd.m_retryTree.clear();
        Taskd.m_scheduledTrees.clear();
      }
    }
    CALLS.clear();
    m_log = m_spool.resolve("flags.log");
    // appends its flag to the log; -R exits with the code given as second argument
    File sh = Files.writeString(m_spool.resolve("t.sh"),
            "#!/bin/sh\necho \"$1\" >> \"$2\"\n[ \"$1\" = -R ] && exit \"$3\"\nexit 0\n").toFile();
    // The file is made executable so it can be started directly as the task's Script.
    sh.setExecutable(true);
    m_script = sh.getPath();
  }

  private Path task(String name, String text) throws Exception {
    return Files.writeString(m_spool.resolve(name + ".task"), text);
  }

  /** runs scan passes until cond holds, for at most 10 s */
  private void await(BooleanSupplier cond) throws Exception {
    // cond is checked before each pass and once more after the loop, so a condition reached on the
    // last pass still succeeds, while a timeout fails the assert.
    for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
      Taskd.scan(m_spool.toFile());
      Thread.sleep(100);
    }
    assertTrue(cond.getAsBoolean());
  }

  @Test
  void shellTaskRunsAndCleansUpOnceForDuplicates() throws Exception {
    // The two tasks have identical Script and Arguments, and the log must show -R and -C once
    // each, so the run and the cleanup happen only once for both.
    Path a = task("a", "Type=sh\nScript=" + m_script + "\nArguments=" + m_log + " 0\n");
    Path b = task("b", "Type=sh\nScript=" + m_script + "\nArguments=" + m_log + " 0\n");
    await(() -> !Files.exists(a) && !Files.exists(b));
    assertEquals("-R\n-C\n", Files.readString(m_log));
  }

  @Test
  void shellExitCodeGivesRetry() throws Exception {
    // 62 becomes the script's exit code for -R. This is expected to keep the task file, schedule a
    // retry with count 1 about 240 s later and skip the cleanup flag.
    Path a = task("a", "Type=sh\nScript=" + m_script + "\nArguments=" + m_log + " 62\n");
    long before = System.currentTimeMillis();
    await(() -> {
      synchronized (Taskd.m_retryTree) {
        return !Taskd.m_retryTree.isEmpty();
      }
    });
    long after = System.currentTimeMillis();
    synchronized (Taskd.m_retryTree) {
      long due = Taskd.m_retryTree.firstKey();
      // The tree key is an absolute time in milliseconds, so it is bounded by the clock before and
      // after the wait, each plus 240000.
      assertTrue(due >= before + 240000 && due <= after + 240000, "due " + (due - before));
      assertEquals(1, Taskd.m_retryTree.firstEntry().getValue().getRetry());
    }
    assertTrue(Files.exists(a));
    assertEquals("-R\n", Files.readString(m_log));
  }

  @Test
  void javaBatchOpensAndClosesOnce() throws Exception {
    // Both tasks share BatchID b1, so the batch is opened once with the first task's argument and
    // closed once with the last task's argument.
    Path a = task("a", "Type=class\nScript=" + Script.class.getName() + "\nArguments=x\nBatchID=b1\n");
    Path b = task("b", "Type=class\nScript=" + Script.class.getName() + "\nArguments=y\nBatchID=b1\n");
    await(() -> CALLS.contains("close y"));
    assertEquals(List.of("open x", "run x", "run y", "close y"), CALLS);
    assertFalse(Files.exists(a) || Files.exists(b));
  }

  @Test
  void failedBatchOpenSkipsRunAndClose() throws Exception {
    Path a = task("a", "Type=class\nScript=" + Script.class.getName() + "\nArguments=fail\nBatchID=b2\n");
    // A failed batchOpen is expected to leave a file with .failed appended in place of the task
    // file, and run and close are never called.
    await(() -> Files.exists(Path.of(a + ".failed")));
    assertFalse(Files.exists(a));
    assertEquals(List.of("open fail"), CALLS);
  }
}
