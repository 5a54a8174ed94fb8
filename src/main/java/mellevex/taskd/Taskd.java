package mellevex.taskd;

import mellevex.util.Helper;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The task daemon: runs the *.task files of a spool folder, one TaskThread per script.
 * Usage: Taskd &lt;spool folder&gt;
 */
public class Taskd {

  private static final long SCAN_MILLIS = 2000;

  /** tasks waiting to retry, by due time (ms); locked before m_scheduledTrees */
  public static final TreeMap<Long, TaskObject> m_retryTree = new TreeMap<Long, TaskObject>();
  /** waiting tasks: a tree per script, by file name */
  public static final TreeMap<String, TreeMap<String, TaskObject>> m_scheduledTrees = new TreeMap<String, TreeMap<String, TaskObject>>();
  /** task files read and not yet finished; guarded by m_scheduledTrees */
  static final Set<String> m_knownFiles = new HashSet<String>();
  /** running threads by script; guarded by m_scheduledTrees */
  private static final Map<String, TaskThread> m_threads = new HashMap<String, TaskThread>();

  public static void main(String[] args) throws InterruptedException {
    if (args.length != 1 || !new File(args[0]).isDirectory()) {
      System.err.println("Usage: Taskd <spool folder>");
      System.exit(1);
    }
    File spool = new File(args[0]);
    while (true) {
      scan(spool);
      Thread.sleep(SCAN_MILLIS);
    }
  }

  /**
   * One pass: reads new task files, moves due retries back, and starts a thread for each script
   * that has waiting tasks and no thread running.
   */
  public static void scan(File spool) {
    synchronized (m_retryTree) {
      synchronized (m_scheduledTrees) {
        for (File f : spool.listFiles((dir, name) -> name.endsWith(".task"))) {
          if (m_knownFiles.add(f.getPath())) {
            try {
              schedule(new TaskObject(f));
              Helper.DEBUG("Taskd.scan", "New task: " + f.getPath());
            } catch (Exception e) {
              Helper.ERRORLOG("Taskd.scan", "Cannot read task " + f.getPath() + ": " + Helper.toString(e));
            }
          }
        }
        long now = System.currentTimeMillis();
        while (!m_retryTree.isEmpty() && m_retryTree.firstKey() <= now) {
          schedule(m_retryTree.pollFirstEntry().getValue());
        }
        for (Map.Entry<String, TreeMap<String, TaskObject>> e : m_scheduledTrees.entrySet()) {
          if (!e.getValue().isEmpty() && !m_threads.containsKey(e.getKey())) {
            TaskThread tt = new TaskThread(e.getValue().pollFirstEntry().getValue());
            tt.setName(e.getKey());
            m_threads.put(e.getKey(), tt);
            Helper.DEBUG("Taskd.scan", "Starts thread " + e.getKey());
            new Thread(tt).start();
          }
        }
      }
    }
  }

  private static void schedule(TaskObject to) {
    m_scheduledTrees.computeIfAbsent(to.getScriptClassName(), k -> new TreeMap<String, TaskObject>()).put(to.getActFileName(), to);
  }

  public static IMScript getScript(String className) throws Exception {
    return (IMScript) Class.forName(className).getDeclaredConstructor().newInstance();
  }

  /**
   * Takes the task's result (0: done, the file is deleted; above 0: retry after retrySec seconds;
   * below 0: the file is renamed to .failed) and hands back the script's next waiting task, or null.
   */
  public static TaskObject getNewObjectForTask(TaskObject task, int result, int retrySec) {
    synchronized (m_retryTree) {
      synchronized (m_scheduledTrees) {
        File f = new File(task.getActFileName());
        if (result == 0) {
          f.delete();
          m_knownFiles.remove(f.getPath());
        } else if (result > 0) {
          task.setRetry(task.getRetry() + 1);
          long due = System.currentTimeMillis() + retrySec * 1000L;
          while (m_retryTree.containsKey(due)) {
            due++;
          }
          m_retryTree.put(due, task);
          Helper.DEBUG("Taskd.getNewObjectForTask", "Retry " + task.getRetry() + " of " + f.getPath() + " in " + retrySec + " s");
        } else {
          if (f.renameTo(new File(f.getPath() + ".failed"))) {
            m_knownFiles.remove(f.getPath());
          } else {
            Helper.ERRORLOG("Taskd.getNewObjectForTask", "Cannot rename " + f.getPath() + " to .failed");
          }
        }
        TreeMap<String, TaskObject> tree = m_scheduledTrees.get(task.getScriptClassName());
        return tree == null || tree.isEmpty() ? null : tree.pollFirstEntry().getValue();
      }
    }
  }

  public static void removeThread(String name) {
    synchronized (m_scheduledTrees) {
      m_threads.remove(name);
    }
  }
}
