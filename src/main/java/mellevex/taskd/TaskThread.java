package mellevex.taskd;

import mellevex.imsession.IMSession;
import mellevex.util.DrWatson;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;

/**
 * Runs task objects one after another on a single thread as long as Taskd hands out a next one,
 * calling the batch open and batch close hooks at batch boundaries.
 */
public class TaskThread implements Runnable {

  private TaskObject m_taskObj;
  private String m_oldBatchID;

  private String m_name;

  /**
   * Attaches a session for the system user only when IMSession.getSession() returns null, so a
   * session already present is kept.
   */
  private static void checkAndCreateStaticSession() {
    if (IMSession.getSession() == null) {
      IMSession imss = new IMSession("@system");
      imss.setRmiSessionInfo(IMSession.SYSTEM_SESSION);
      imss._sid = IMSession.SYSTEM_SESSION.m_sessionId;
    }
  }


  public TaskThread(TaskObject to) {
    m_taskObj = to;
    m_oldBatchID = null;
    m_name = "uninited";
  }

  public String getName() {
    return m_name;
  }

  public void setName(String name) {
    m_name = name;
  }

  public TaskObject getTaskObj() {
    return m_taskObj;
  }

  public void setTaskObj(TaskObject taskObj) {
    m_taskObj = taskObj;
  }

  public void run() {
    Helper.DEBUG("TaskThread.run", "Object ID: " + m_taskObj.getTaskID());
    try {
      checkAndCreateStaticSession();
      Thread.currentThread().setName(this.getName());

      // keep running as long as the daemon hands a new object to this thread
      while (m_taskObj != null) {
        // Leaves the loop without calling getNewObjectForTask, so this object gets no result and
        // no batch close runs.
        if (m_taskObj.getScriptClassName() == null) {
          Helper.ERRORLOG("TaskThread.run", "ERROR: getScriptClassName() == null");
          break;
        }
        Helper.DEBUG("NewTaskd, MAINLOG Thread " + Thread.currentThread().getName(), "Runs script, filename: " + m_taskObj.getActFileName());
        Helper.DEBUG("NewTaskd, THREAD NAME: " + this.getName());


        // Both trees are locked in this order, retry tree first; other code that takes both must
        // use the same order or the two threads can deadlock.
        synchronized (Taskd.m_retryTree) {
          synchronized (Taskd.m_scheduledTrees) {
            // If there are some duplicates with the same name, we can collapse them here, if they are waiting...
            m_taskObj.collectAndRemoveDuplicates();
          }
        }

        // -1 in case of java error, 0 in case of all OK, and > 0 in case of soft error
        int scriptResult = -1;
        // Stays 0 unless a soft error yields a retry delay; it is passed to getNewObjectForTask
        // with the result.
        int retrySec = 0;

        String batchID = m_taskObj.getBatchID();
        // true if this object continues the batch of the previous one
        boolean sameBatchAsPrevObj = batchID != null && m_oldBatchID != null && batchID.equals(m_oldBatchID);

        // Stays 0 when no batch open runs, which lets the script run.
        int batchOpenRes = 0;

        IMScript scriptObj = null;
        if ("class".equals(m_taskObj.getType())) {
          Helper.DEBUG("NewTaskd", "Java task");

          try {
            // may throw; the failure is logged below
            scriptObj = Taskd.getScript(m_taskObj.getScriptClassName());

            // Batch open runs only when there is a batch ID and it differs from the one the
            // previous object left open.
            if (!sameBatchAsPrevObj && batchID != null) {
              Helper.DEBUG("NewTaskd", "BATCHLOG Batch open runs for:" + m_taskObj.getActFileName());
              try {
                // Do something before running a script, e.g. copy files, do something in the database
                // batchOpen is only executed if the batches differ
                batchOpenRes = scriptObj.batchOpen(m_taskObj.getScriptArguments(), m_taskObj.getRetry());
                Helper.DEBUG("NewTaskd", "MAINLOG batchOpen ended for: " + m_taskObj.getActFileName() + "result: " + batchOpenRes);
              } catch (Throwable bodt) {
                // any failure counts as a failed batch open
                batchOpenRes = -1;
                Helper.ERRORLOG("NewTaskd - batchopen.run", "UNHANDLED EXCEPTION: " + Helper.toString(bodt));
              }
            }
            Helper.DEBUG("NewTaskd, MAINLOG Thread "
                    + Thread.currentThread().getName(),
                    " JAVA run starts for " + m_taskObj.getActFileName());

            // A failed batch open, including -1 from an exception, becomes this run's result and
            // the script is skipped.
            if (batchOpenRes != 0) {
              // we should use the batchopen's result as result for this run
              scriptResult = batchOpenRes;
              Helper.DEBUG("NewTaskd", "Run will not run, because of batchopen result");
            } else {
              try {
                scriptResult = scriptObj.run(m_taskObj.getScriptArguments(), m_taskObj.getRetry(), m_taskObj.getJobID(), m_taskObj.getSubjobID());
              } catch (Throwable t) {
                Helper.ERRORLOG("NewTaskd - IMScript.run", "UNHANDLED EXCEPTION: " + Helper.toString(t));
                scriptResult = -1;
              }
            }

            retrySec = 0;
            Helper.DEBUG("NewTaskd, MAINLOG Thread "
                    + Thread.currentThread().getName(), " JAVA run ends for "
                    + m_taskObj.getActFileName() + ", Result: " + scriptResult);
            // The message is built for every outcome; a failure here is logged and leaves
            // scriptResult unchanged.
            try {
              DrWatson dw = scriptObj.getWatsonMessage(m_taskObj.getScriptArguments(), m_taskObj.getRetry(), scriptResult);
              if (dw != null) {
                dw.CheckAndSend();
              }
            } catch (Throwable t) {
              Helper.ERRORLOG("NewTaskd - thread.run", "DRWATSON PROBLEM: " + Helper.toString(t));
            }

            if (scriptResult == 0) {
              try {
                scriptObj.cleanup(m_taskObj.getScriptArguments());
              } catch (Throwable t) {
                Helper.ERRORLOG("NewTaskd - thread.run", "UNHANDLED CLEANUP EXCEPTION: " + Helper.toString(t));
              }
            } else if (scriptResult > 0) {
              try {
                retrySec = scriptObj.getRetrySec(m_taskObj.getRetry());
                // A negative retry delay turns the soft error into a hard error, so no retry
                // follows.
                if (retrySec < 0) {
                  scriptResult = -1;
                }
              } catch (Throwable t) {
                Helper.ERRORLOG("NewTaskd - thread.run", "UNHANDLED GETRETRYSEC EXCEPTION: " + Helper.toString(t));
              }
            }

          } catch (Throwable t) {
            // If getScript throws, scriptObj stays null and scriptResult stays -1; a later batch
            // close for this class task is then skipped.
            Helper.ERRORLOG("NewTaskd - Thread.run", "COULDN'T GET SCRIPT EXCEPTION: " + Helper.toString(t));
          }
        } else if ("sh".equals(m_taskObj.getType())) {
          if (!sameBatchAsPrevObj && batchID != null) {
            Helper.DEBUG("NewTaskd", "BATCHLOG batchOpen runs for: " + m_taskObj.getActFileName());
            try {
              // The same shell script serves every step: "-O" batch open, "-R" run, "-C" cleanup,
              // "-L" batch close.
              batchOpenRes = m_taskObj.runShellscript("-O").getExitCode();
              Helper.DEBUG("NewTaskd", "MAINLOG batchOpen result: " + batchOpenRes);
            } catch (Throwable t) {
              batchOpenRes = -1;
              Helper.ERRORLOG("NewTaskd - Thread.run", "BATCHOPEN EXCEPTION: " + Helper.toString(t));
            }
          }
          if (batchOpenRes != 0) {
            scriptResult = batchOpenRes;
            Helper.DEBUG("NewTaskd", "Run will not run, because of batchopen result");
          } else {
            try {
              RunCommandResult rcr = m_taskObj.runShellscript("-R");
              // A null result leaves scriptResult at -1.
              if (rcr != null){
	              scriptResult = rcr.getExitCode();
                Helper.DEBUG("NewTaskd", "MAINLOG .sh task runs, result: " + scriptResult);
              }
              else
		Helper.ERRORLOG("NewTaskd", "MAINLOG .sh task runs, result is null! task name: "+m_taskObj.getActFileName());
            } catch (Throwable t) {
              Helper.ERRORLOG("NewTaskd - Shellscript.run", "EXCEPTION: " + Helper.toString(t));
            }
          }

          // exit codes above 255 are scaled down by 256
          if (scriptResult > 255) {
            // For example, 512 becomes 2 and 25600 becomes 100.
            scriptResult = scriptResult / 256;
          }

          // Results from 125 to 255 count as hard errors, the same as -1.
          if (scriptResult > 124) {
            scriptResult = -1;
            // no retry, serious errors
          }

          // no retry necessary, if scriptResult = 0

          // long retry
          if (scriptResult > 110) {
            // Examples: 112 waits 2 days (172800 s), 95 waits 5 hours (18000 s), 70 waits 20
            // minutes (1200 s), 30 waits 1800 s; the 61 to 90 band gives 2 minutes per step.
            retrySec = (scriptResult - 110) * 60 * 60 * 24;
          } else if (scriptResult > 90) {
            retrySec = (scriptResult - 90) * 60 * 60;
          } else if (scriptResult > 60) {
            retrySec = (scriptResult - 60) * 2 * 60;
          } else if (scriptResult > 0) {
            retrySec = scriptResult * 60;
          }

          if (scriptResult == 0) {
            try {
              m_taskObj.runShellscript("-C");
            } catch (Throwable t) {
              Helper.ERRORLOG("NewTaskd - Thread.run", "SHELLSCRIPT CLEANUP EXCEPTION: " + Helper.toString(t));
            }
          }
        } // if shellscript

        // save elements for next iteration
        TaskObject oldtaskObj = m_taskObj;
        // A batch ID is remembered only when no batch open ran or it succeeded, so each batch
        // close pairs with an open.
        if (batchOpenRes == 0) {
          m_oldBatchID = batchID;
        } else {
          // if batchOpen fails, batchClose is never called
          m_oldBatchID = null;
        }
        
        // Hands back this result and delay; null ends the loop.
        m_taskObj = Taskd.getNewObjectForTask(m_taskObj, scriptResult, retrySec);
        if (m_taskObj == null) {
          Helper.DEBUG("NewTaskd, MAINLOG Thread " + Thread.currentThread().getName(),
                  "No new object, thread is killed");
        } else {
          Helper.DEBUG("NewTaskd, MAINLOG Thread " + Thread.currentThread().getName(),
                  "Got new object: " + m_taskObj.getActFileName());
        }
        boolean newobj_batchID_equals_oldbatch = false;

        if (m_taskObj != null) {
          String newObjBatchID = m_taskObj.getBatchID();
          if (newObjBatchID != null && m_oldBatchID != null && newObjBatchID.equals(m_oldBatchID)) {
            newobj_batchID_equals_oldbatch = true;
          }
        }

        // now, if the new object is null or the old batch isn't null and the new object's batchID
        // isn't equal to the old one, the BATCHCLOSE is run
        if (!newobj_batchID_equals_oldbatch && m_oldBatchID != null) {
          // scriptObj is the instance from this iteration, so the batch close uses the script that
          // ran the last object of the batch.
          if ("class".equals(oldtaskObj.getType()) && scriptObj != null) {
            try {
              Helper.DEBUG("NewTaskd", "BATCHLOG batchClose runs for: " + oldtaskObj.getActFileName());
              scriptObj.batchClose(oldtaskObj.getScriptArguments(), oldtaskObj.getRetry());
              Helper.DEBUG("NewTaskd", "MAINLOG batchClose ended");
            } catch (Throwable t) {
              Helper.ERRORLOG("NewTaskd - Thread.run", "JAVA BATCHCLOSE EXCEPTION: " + Helper.toString(t));
            }
          } else if ("sh".equals(oldtaskObj.getType())) {
            Helper.DEBUG("NewTaskd", "BATCHLOG batchClose runs for: " + oldtaskObj.getActFileName());
            try {
              oldtaskObj.runShellscript("-L");
              Helper.DEBUG("NewTaskd", "MAINLOG batchClose ended");
            } catch (Throwable t) {
              Helper.ERRORLOG("NewTaskd - Thread.run", "SHELLSCRIPT BATCHCLOSE EXCEPTION: " + Helper.toString(t));
            }
          }
        }
      } // while there is a new object
      // Reached only after the loop ends normally; an error escaping the loop goes to the outer
      // catch instead.
      Taskd.removeThread(getName());
      Helper.DEBUG("NewTaskd, MAINLOG Thread " + getName(), " was removed");
    } catch (Throwable t) {
      Helper.ERRORLOG("TaskThread.run", "EXCEPTION: " + Helper.toString(t));
    }

  }
}
