package mellevex.taskd;

import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

/**
 * One task, read from a *.task file: Type (class or sh), Script, Arguments (split by spaces) and
 * the optional BatchID, JobID and SubjobID.
 */
public class TaskObject {

  private final String m_actFileName;
  private final String m_taskID;
  private final String m_type;
  private final String m_script;
  private final String[] m_arguments;
  private final String m_batchID;
  private final String m_jobID;
  private final String m_subjobID;
  private int m_retry;

  public TaskObject(File file) throws IOException {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      props.load(in);
    }
    m_actFileName = file.getPath();
    m_taskID = file.getName().replaceFirst("\\.task$", "");
    m_type = props.getProperty("Type");
    m_script = props.getProperty("Script");
    String args = props.getProperty("Arguments", "").trim();
    m_arguments = args.isEmpty() ? new String[0] : args.split(" +");
    m_batchID = props.getProperty("BatchID");
    m_jobID = props.getProperty("JobID");
    m_subjobID = props.getProperty("SubjobID");
    m_retry = 0;
  }

  public String getTaskID() {
    return m_taskID;
  }

  public String getActFileName() {
    return m_actFileName;
  }

  public String getType() {
    return m_type;
  }

  public String getScriptClassName() {
    return m_script;
  }

  public String[] getScriptArguments() {
    return m_arguments;
  }

  public int getRetry() {
    return m_retry;
  }

  public void setRetry(int retry) {
    m_retry = retry;
  }

  public String getBatchID() {
    return m_batchID;
  }

  public String getJobID() {
    return m_jobID;
  }

  public String getSubjobID() {
    return m_subjobID;
  }

  /**
   * Runs "<script> <flag> <arguments>" through the shell.
   */
  public RunCommandResult runShellscript(String flag) {
    String[] words = new String[m_arguments.length + 2];
    words[0] = m_script;
    words[1] = flag;
    System.arraycopy(m_arguments, 0, words, 2, m_arguments.length);
    return Helper.runCommandEx(words, null);
  }

  /**
   * Drops the waiting tasks of the same script with the same arguments, and their files, as this
   * one does their work. The caller holds the locks of Taskd's trees.
   */
  public void collectAndRemoveDuplicates() {
    TreeMap<String, TaskObject> tree = Taskd.m_scheduledTrees.get(m_script);
    if (tree == null) {
      return;
    }
    for (Iterator<TaskObject> it = tree.values().iterator(); it.hasNext();) {
      TaskObject to = it.next();
      if (Arrays.equals(to.m_arguments, m_arguments)) {
        Helper.DEBUG("TaskObject.collectAndRemoveDuplicates", "Drops duplicate " + to.m_actFileName + " of " + m_actFileName);
        it.remove();
        new File(to.m_actFileName).delete();
        Taskd.m_knownFiles.remove(to.m_actFileName);
      }
    }
  }
}
